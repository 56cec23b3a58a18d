/*
 * Finds the ProGuard or DexGuard task for an Android application variant, locates the mapping file
 * it produced, and creates a per-variant ProcessProguardMappingFileTask that depends on that task.
 * The mapping-file lookup tries broader sources in turn: the task's transform, its other file
 * outputs, the build type's default output path, and finally a recursive search of the project
 * directory. Task creation first checks the account, URL and license key on the project's adeum
 * extension. It then copies the variant's application id and version code onto the task and
 * registers inputs and a marker output so Gradle can skip runs whose inputs have not changed.
 */
package com.appdynamics.android.gradle

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Project
import org.gradle.api.Task

class ProguardUtils {
    static Task findProguardTaskPre150(ApplicationVariant variant) {
        // Both getters are probed on the variant's runtime class, and when both exist the proguard
        // getter wins.
        boolean hasProguardMethod = Utils.hasMethod('getProguard', variant.class)
        boolean hasObfuscateMethod = Utils.hasMethod('getObfuscation', variant.class)

        if (!hasProguardMethod && !hasObfuscateMethod) {
            Utils.gradleLogger.debug('Unable to determine proguard task. Stopping builds.')
            Utils.throwUnsupported()
        }

        return hasProguardMethod ? variant.proguard : variant.obfuscation
    }

    static Task findProguardTransformTask(Project project, ApplicationVariant variant) {
        // The lookup uses a fixed task name, not one derived from the variant, and findByName
        // yields null when no such task exists.
        return project.tasks.findByName('extractProguardFiles')
    }

    /**
     * Helper method to find DexGuard tasks
     *
     * @param project
     * @param variant
     * @return DexGuard task or null if missing
     */
    static Task findDexguardTask(Project project, ApplicationVariant variant) {
        // The path is built from the capitalized variant name, so a variant named freeRelease
        // gives dexguardFreeRelease; findByPath returns null when it is absent.
        return project.tasks.findByPath("dexguard${variant.name.capitalize()}")
    }

    /**
     * Returns the first match from the strategies below, in order, or null when none succeeds, so
     * callers must handle a missing mapping file.
     */
    static File findMappingFile(Project project, Task proGuardTask, ApplicationVariant applicationVariant) {
        // Try to get ahold of mappingFile from the ProGuardTransform object
        if (proGuardTask.hasProperty('transform')) {
            def proGuardTransform = proGuardTask.transform
            if (proGuardTransform.hasProperty('mappingFile')) {
                def mappingFile = proGuardTransform.mappingFile
                // The value is returned only when it is an actual File; anything else is logged
                // and the search falls through to the next strategy.
                if (mappingFile instanceof File) {
                    Utils.gradleLogger.info("Found mappingFile in ProGuardTransform's mappingFile")
                    return mappingFile
                } else {
                    Utils.gradleLogger.warn("ProGuardTransform's mappingFile is not a File!")
                }
            } else {
                Utils.gradleLogger.warn("ProGuardTransform does not have mappingFile field. Cannot determine location of mappingFile")
            }
        }

        if (proGuardTask.hasProperty('otherFileOutputs')) {
            // File names are compared exactly, so only an output named mapping.txt matches, and
            // the first one in array order is returned.
            File[] otherFileOutputs = proGuardTask.otherFileOutputs
            for (File file : otherFileOutputs) {
                if ('mapping.txt'.equals(file.name)) {
                    Utils.gradleLogger.info("Found 'mapping.txt' in 'otherFileOutputs'")
                    return file
                }
            }
            Utils.gradleLogger.warn("Did not find mapping.txt file in 'otherFileOutputs'")
        }

        // As last option, let's try brute force searching the best we can.

        // First let's see if we can find it in the default path
        File defaultMappingFileLocation = project.file("build/outputs/mapping/" + applicationVariant.buildType.name + "/mapping.txt")
        // The path uses the build type name rather than the full variant name, so for the release
        // build type it is build/outputs/mapping/release/mapping.txt under the project directory.
        if (defaultMappingFileLocation.exists() && defaultMappingFileLocation.isFile()) {
            return defaultMappingFileLocation
        }

        // Otherwise search through project directory for mapping.txt
        File projectDir = project.file('.')
        // The Ant-style pattern matches mapping.txt files at least one directory below the project
        // directory, at any depth.
        List<String> filePaths = new FileNameFinder().getFileNames(projectDir.absolutePath, '**/*/mapping.txt')
        List<File> files = new ArrayList<>()
        filePaths.each {
            File newFile = new File(it)
            newFile.createNewFile()
            files.add(newFile)
        }
        // With the newest file first, the most recently written mapping.txt is picked when several
        // variants have left one behind.
        Collections.sort(files, new MostRecentlyModifiedFirst())
        if (files.size() > 0) {
            Utils.gradleLogger.info("Found 'mapping.txt' by searching path ${projectDir.absolutePath}")
            return files.get(0)
        }

        // If we get here, this implies we did NOT find the mapping.txt file.
        // Let's not crash the build here.
        return null
    }

    static boolean isProguardUploadEnabled(Project project) {
        ADPluginExtension extension = project.adeum

        // Uploads are gated only by the enabled flag of the extension's _proguard block.
        if (!extension._proguard.enabled) {
            Utils.gradleLogger.info('Not enabling proguard mapping file uploads because its disabled.')
            return false
        }
        return true
    }

    /**
     * Creates a proguard mapping file processing task, after validating the account settings.
     *
     * @param project used for creating the task
     * @param variant used for various properties
     * @param foundObfuscationTask the proguard task which produces a mapping file
     *
     * @return the created task
     */
    static Task createMappingFileProcessTask(Project project,
                                             ApplicationVariant variant,
                                             Task foundObfuscationTask) {

        ADPluginExtension extension = project.adeum

        // The checks run in a fixed order and report the first failure through stopWith; the URL
        // is parsed only after the name and key are known to be non-blank.
        if (!extension._account) {
            Utils.stopWith('Account information is necessary to enabled proguard uploads')
        } else {
            if (Utils.isBlankOrEmpty(extension.url)) {
                Utils.stopWith('url cannot be empty/null')
            } else if (Utils.isBlankOrEmpty(extension._account.name)) {
                Utils.stopWith('account.name cannot be empty/null.')
            } else if (Utils.isBlankOrEmpty(extension._account.licenseKey)) {
                Utils.stopWith('account.licenseKey cannot be empty/null.')
            } else {
                try {
                    // Constructing the URL checks only its syntax and protocol and opens no
                    // connection.
                    new URL(extension.url)
                } catch (final MalformedURLException e) {
                    Utils.stopWith("url [${extension.url}] is not valid")
                }
            }
        }

        // Putting the capitalized variant name into the task name gives each variant its own task,
        // for example appDynamicsProcessProguardMappingDebug for a debug variant.
        Task processTask = project.tasks.create("appDynamicsProcessProguardMapping${variant.name.capitalize()}", ProcessProguardMappingFileTask)

        // Inside this closure, bare names resolve against processTask, so proGuardTask below
        // refers to the value assigned on the next line.
        processTask.with {
            proGuardTask = foundObfuscationTask
            applicationName = findApplicationName(variant)
            versionCode = findVersionCode(variant)
            ext = extension
            applicationVariant = variant

            // Not truly an "output", but rather a file we generate at the end to signal we've run before. It
            // contains the time of the last run.
            File proguardUploadLog = new File(project.buildDir, 'appdynamics_proguard_upload.txt')

            // Add the files we are to process as inputs so we can figure out if any of the files we operate on change
            inputs.files proGuardTask.outputs.files

            // Get the accounts named and key just so they also factor into incremental builds
            inputs.property('account', extension._account.name)
            // Declaring the account name and key as inputs means changing either one reruns the
            // task even when the mapping files are unchanged.
            inputs.property('licenseKey', extension._account.licenseKey)

            outputs.files(proguardUploadLog)

            // depends on the Proguard (obfuscate) task
            dependsOn proGuardTask

            // The marker is written only after the task's other actions have finished, so together
            // with the declared output it lets Gradle treat a later run with the same inputs as up
            // to date.
            doLast {
                // If we got here, and we were able to at least write this log file, then it
                // should be all good.
                try {
                    // The marker holds the current epoch time in milliseconds, written as text.
                    proguardUploadLog.write('' + System.currentTimeMillis())
                } catch (final IOException e) {
                    logger.warn('Failed to write proguard upload log, this may result ' +
                            'in an extra upload next build')
                }
            }
        }

        return processTask
    }

    static String findApplicationName(ApplicationVariant variant) {
        // Which branch is taken depends on whether the property exists, not on its value;
        // applicationId is checked before packageName.
        if (variant.hasProperty('applicationId')) {
            return variant.applicationId
        } else if (variant.hasProperty('packageName')) {
            return variant.packageName
        } else {
            return Utils.throwUnsupported()
        }
    }

    static int findVersionCode(ApplicationVariant variant) {
        // The value -1 stays in place only if no version code is read, and any negative result
        // stops the build with the manifest hint.
        int foundVersionCode = -1

        if (variant.hasProperty('versionCode')) {
            foundVersionCode = variant.versionCode
        } else {
            Utils.throwUnsupported()
        }

        if (foundVersionCode < 0) {
            Utils.stopWith('Unable to determine versionCode. Have you defined versionCode in ' +
                    'your AndroidManifest.xml file?')
        }
        return foundVersionCode
    }

    private static class MostRecentlyModifiedFirst implements Comparator<File> {
        @Override
        int compare(File o1, File o2) {
            // The arguments are reversed so that larger timestamps sort first, and Long.compare
            // avoids the overflow that subtracting two longs could cause.
            return Long.compare(o2.lastModified(), o1.lastModified())
        }
    }
}
