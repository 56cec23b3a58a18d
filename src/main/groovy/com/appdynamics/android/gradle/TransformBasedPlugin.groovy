/*
 * Registers a bytecode transform with the Android build, then, once the project is evaluated,
 * hooks mapping-file processing and native symbol tasks into each enabled application variant. The
 * transform gets a set of variant names that stays empty until the afterEvaluate block fills it.
 * The build stops if a Jack task exists for any enabled variant. Mapping-file tasks are wired only
 * when the release build type has minification on, and native symbol tasks only when native crash
 * handling is enabled.
 */
package com.appdynamics.android.gradle

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.internal.dsl.BaseAppModuleExtension
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.StopExecutionException

class TransformBasedPlugin extends BasePlugin {
    /**
     * Prefixes tried in order, each with the capitalized variant name appended, e.g. 'package'
     * plus 'Release' gives 'packageRelease'; index 1 is also looked up directly below as the task
     * handed to mapping processing.
     */
    private static String[] hookableTasksWithProguard = ['assemble', 'package', 'transformClassesWithDexFor', 'transformClassesWithDexBuilderFor']
    private static String[] hookableTasksWithDexGuard = ['assemble']

    /**
     * getByName throws when a task is absent, so the catch moves on to the next prefix; null means
     * no prefix matched.
     */
    private Task findFirstMatchingTask(Project project, ApplicationVariant variant, String... taskList) {
        for (String taskName : taskList) {
            try {
                Task t = project.tasks.getByName(taskName + variant.name.capitalize())
                if (t != null) {
                    return t
                }
            } catch (Exception e) {
                // task not present for this variant, try the next name
            }
        }
        return null
    }

    @Override
    void apply(Project project) {
        project.extensions.create('adeum', ADPluginExtension)
        Set enabledVariantNames = new HashSet()

        project.android.registerTransform(new BaseTransform(project, enabledVariantNames, true))

        project.afterEvaluate {
            ADPluginExtension config = project.adeum
            BaseAppModuleExtension baseConfig = project.android

            // Fills the set that was passed to the transform at registration, before any task
            // wiring happens.
            enabledAppVariants(project).each { ApplicationVariant variant -> enabledVariantNames.add(variant.name) }

            enabledAppVariants(project).each { ApplicationVariant variant ->
                Task jackTask = project.tasks.findByPath("transformJackWithJackFor${variant.name.capitalize()}")

                if (jackTask != null) {
                    throw new StopExecutionException('AppDynamics Android EUM plugin does not support the Jack compiler.')
                }
            }

            // Only the release build type is checked, yet the hooks below are applied to every
            // enabled variant.
            if (baseConfig.buildTypes.release.minifyEnabled) {
                try {
                    enabledAppVariants(project).each { ApplicationVariant variant ->
                        Task proGuardTask = ProguardUtils.findProguardTransformTask(project, variant)
                        Task dexGuardTask = ProguardUtils.findDexguardTask(project, variant)
                        // A DexGuard variant gets its one processing task from the DexGuard branch.
                        if (proGuardTask != null && dexGuardTask == null) {
                            Task dexTask = findFirstMatchingTask(project, variant, hookableTasksWithProguard)
                            if (dexTask == null) {
                                Utils.throwUnsupported("None of the following tasks were found: ${hookableTasksWithProguard.join(',')}")
                            }

                            Task injectAndUploadTask = ProguardUtils.createMappingFileProcessTask(project,
                                    variant, project.tasks.getByName(hookableTasksWithProguard[1] + variant.name.capitalize()))

                            // Making the found task depend on the new task runs mapping processing
                            // before that task.
                            dexTask.dependsOn(injectAndUploadTask)
                        }

                        if (dexGuardTask != null) {
                            Task task = findFirstMatchingTask(project, variant, hookableTasksWithDexGuard)
                            Task uploadTask = ProguardUtils.createMappingFileProcessTask(project, variant, dexGuardTask)
                            task.dependsOn(uploadTask)
                        }
                    }
                } catch (Throwable e) {
                    // Wiring failures are swallowed unless the proguard settings ask for the build
                    // to fail, in which case the original error is rethrown.
                    if (config._proguard.failBuildOnUploadFailure) {
                        throw e
                    }
                }
            }

            // Returning here skips only the native symbol steps; the wiring above has already run.
            if (!config._nativeCrashHandling.enabled) {
                return
            }

            enabledAppVariants(project).each { ApplicationVariant variant ->
                if (NdkSymbolsUtils.getNdkObjPath(
                        project.adeum, variant.name) != null) {
                    // Created only for variants with a configured NDK object path; the upload task
                    // receives this generate task.
                    def symbolsGenerateTask = NdkSymbolsUtils.createGenerateZipFileTask(
                            project, variant.name)
                    NdkSymbolsUtils.createUploadZipFileTask(project, symbolsGenerateTask, variant.name)
                }
            }
        }
    }
}
