/*
 * Native crash handling: for a variant with an NDK object folder in nativeCrashHandling { }, one
 * task zips the .so files of that folder, under their ABI folders, with the build id gathered by
 * InjectorAdapter, and another uploads the zip to the collector.
 */
package com.appdynamics.android.gradle

import com.appdynamics.android.logging.BCILogger
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.bundling.Zip

class NdkSymbolsUtils {

    static String getNdkObjPath(ADPluginExtension extension, String variantName) {
        return extension._nativeCrashHandling.ndkObjPath[variantName]
    }

    static Task createGenerateZipFileTask(Project project, String variantName) {
        return project.tasks.create("adeumGenerateNdkSymbolsZip${variantName.capitalize()}", Zip) { Zip zip ->
            zip.from(getNdkObjPath(project.adeum, variantName)) { include '**/*.so' }
            zip.from(InjectorAdapter.ndkSymbolsDir(project, variantName))
            zip.archiveFileName.set("ndk-symbols-${variantName}.zip".toString())
            zip.destinationDirectory.set(new File(project.buildDir, 'adeum'))
        }
    }

    /** A failed upload is logged, or fails the build when failBuildOnUploadFailure is set. */
    static Task createUploadZipFileTask(Project project, Task generateTask, String variantName) {
        return project.tasks.create("adeumUploadNdkSymbols${variantName.capitalize()}") { Task task ->
            task.dependsOn(generateTask)
            task.doLast {
                ADPluginExtension ext = project.adeum
                BCILogger bciLogger = Utils.getBCILogger(project, NdkSymbolsUtils)
                def url = "${ext.url}/v2/account/${ext._account.name}/ndk-symbols"
                def authHeader = ("${ext._account.name}:${ext._account.licenseKey}").toString().bytes.encodeBase64().toString()
                try {
                    Utils.uploadFile(url, 'application/zip', generateTask.archiveFile.get().asFile, authHeader, bciLogger)
                } catch (Throwable ex) {
                    bciLogger.error(ex, 'Error uploading NDK symbols zip file')
                    if (ext._proguard.failBuildOnUploadFailure) {
                        throw ex
                    }
                }
            }
        }
    }
}
