package com.appdynamics.android.gradle

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

class PluginTest {
    static Project loadExample() {
        File dir = File.createTempDir()
        new AntBuilder().copy(todir: dir, quiet: true) { fileset(dir: 'example') }
        new File(dir, 'local.properties').text = "sdk.dir=${new File('stubs/android-sdk').absolutePath.replace('\\', '/')}\n"
        Project project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.gradle.startParameter.offline = true
        project.apply(from: 'build.gradle')
        project
    }

    static void evaluate(Project project) {
        project.state.toBeforeEvaluate()
        project.state.toEvaluate()
        project.state.toAfterEvaluate()
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        project.state.configured()
    }

    @Test
    void applyingCreatesTheExtensionAndRegistersTheTransformForTheAppVariants() {
        Project project = loadExample()
        assert project.adeum instanceof ADPluginExtension
        assert project.adeum._account.name == 'example-account'
        BaseTransform transform = project.android.transforms.find { it.name == 'AppDynamics' }
        assert transform != null
        evaluate(project)
        assert project.android.applicationVariants*.name.sort() == ['debug', 'release']
        assert transform.enabledVariantNames.sort() == ['debug', 'release']
        assert project.tasks.findByName('appDynamicsProcessProguardMappingRelease') != null
    }

    @Test
    void aJackTaskStopsTheBuild() {
        Project project = loadExample()
        project.tasks.register('transformJackWithJackForDebug')
        Throwable failure = null
        try { evaluate(project) } catch (Throwable e) { failure = e }
        while (failure != null && !(failure instanceof org.gradle.api.tasks.StopExecutionException)) { failure = failure.cause }
        assert failure?.message?.contains('Jack compiler')
    }
}
