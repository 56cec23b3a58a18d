/*
 * Finds the ProGuard mapping file for an application variant, appends a build id line read from a
 * text file, and, when ProGuard handling is enabled in the project's adeum extension, uploads the
 * file to a versioned endpoint. The four fields must be set before the action runs. Every failure
 * path checks failBuildOnUploadFailure to decide between throwing, or logging and returning.
 */
package com.appdynamics.android.gradle

import com.android.build.gradle.api.ApplicationVariant
import com.appdynamics.android.logging.BCILogger

import org.gradle.api.DefaultTask
import org.gradle.api.Task
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

public class ProcessProguardMappingFileTask extends DefaultTask {

    @Internal
    Task proGuardTask

    @Input
    int versionCode

    @Input
    String applicationName

    @Internal
    ADPluginExtension ext

    @Internal
    ApplicationVariant applicationVariant

    /**
     * The build id follows this prefix directly on the appended line.
     */
    public static final String APPDYNAMICS_BUILD_ID_PREFIX = "# AppDynamicsBuildID: "

    @TaskAction
    def injectAndUploadMappingTxt() {
        ADPluginExtension config = project.adeum
        BCILogger bciLogger = Utils.getBCILogger(project, getClass())

        // the build id is read from buildId.txt in the working directory
        String buildID
        File buildIdTxtFile = new File("buildId.txt")
        try {
            buildID = buildIdTxtFile.getText("UTF-8")
        } catch (Throwable e) {
            if( ext._proguard.failBuildOnUploadFailure ){
                throw e
            }
            bciLogger.error("Failed to read build id, but continuing because 'failBuildOnUploadFailure' is false: " + e.toString())
            return
        }

        File mappingFile = null
        try {
            mappingFile = ProguardUtils.findMappingFile(getProject(), proGuardTask, applicationVariant)
            if (mappingFile == null) {
                bciLogger.error("Proguard is enabled but mapping file was not generated. " +
                        "Please check your build configuration.")
                return
            }
        } catch (Throwable e) {
            if( ext._proguard.failBuildOnUploadFailure ){
                throw e
            }
            bciLogger.error("Failed to find ProGuard mapping file, but continuing because 'failBuildOnUploadFailure' is false: " + e.toString())
            return
        }

        // The build id is injected before the enabled check, so the mapping file gets the line
        // even when the upload is skipped; a failed append is only logged.
        if (mappingFile != null) {
            try {
                mappingFile.append(APPDYNAMICS_BUILD_ID_PREFIX + buildID)
            } catch (Throwable e) {
                bciLogger.error("Failed to inject build id into mapping file")
            }
        }

        if (config._proguard.enabled) {
            if( applicationName == null || applicationName.isEmpty() ){
                if( ext._proguard.failBuildOnUploadFailure ){
                    throw new RuntimeException("Application name should not be null")
                }
                bciLogger.error("Did not upload ProGuard mapping file because application name is null, but continuing because 'failBuildOnUploadFailure' is false")
                return
            }
            // For versionCode 42 and applicationName "app", the path ends in /v2/account/<account
            // name>/app/42/proguard-mapping.
            def url = "${ext.url}/v2/account/${ext._account.name}/${applicationName}/${versionCode}/proguard-mapping"
            // Groovy division gives a decimal here, so a 1536-byte file logs as 1.5 kb.
            bciLogger.info("Starting to upload proguard mapping file: ${mappingFile} to: ${url}. Size of file = ${mappingFile.length() / 1024} kb")

            // The credential is the base64 of the account name and license key joined by a colon.
            def authHeader = ("${ext._account.name}:${ext._account.licenseKey}").toString().bytes.encodeBase64().toString()
            try {
                return Utils.uploadFile(url, "text/plain", mappingFile, authHeader, bciLogger)
            }catch (Throwable ex){
                bciLogger.error( ex, "Error uploading proguard mapping file" )
                if( ext._proguard.failBuildOnUploadFailure ) {
                    throw ex
                }
                return null
            }
        } else {
            println 'Skipping automatic mapping file upload as it is disabled'
        }
    }

}
