/*
 * Checks that loading the example applies the plugin, with the adeum extension holding the build
 * script's account and the AppDynamics transform registered before evaluation. After evaluation
 * the transform is enabled for both debug and release, and a task named like a Jack transform
 * makes evaluation fail.
 */
package com.appdynamics.android.gradle

import org.gradle.api.Project
import org.junit.Test

class PluginTest {
    @Test
    void applyingCreatesTheExtensionAndRegistersTheTransformForTheAppVariants() {
        Project project = Runner.loadExample()
        assert project.adeum instanceof ADPluginExtension
        assert project.adeum._account.name == 'example-account'
        BaseTransform transform = project.android.transforms.find { it.name == 'AppDynamics' }
        assert transform != null
        Runner.evaluate(project)
        assert project.android.applicationVariants*.name.sort() == ['debug', 'release']
        assert transform.enabledVariantNames.sort() == ['debug', 'release']
    }

    @Test
    void aJackTaskStopsTheBuild() {
        Project project = Runner.loadExample()
        project.tasks.register('transformJackWithJackForDebug')
        Throwable failure = null
        try { Runner.evaluate(project) } catch (Throwable e) { failure = e }
        // The StopExecutionException can arrive wrapped in other exceptions, so the cause chain is
        // walked down to it. A chain without one leaves failure null, and the assert fails.
        while (failure != null && !(failure instanceof org.gradle.api.tasks.StopExecutionException)) { failure = failure.cause }
        assert failure?.message?.contains('Jack compiler')
    }
}
