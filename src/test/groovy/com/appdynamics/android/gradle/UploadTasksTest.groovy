/*
 * Checks the upload tasks that the plugin adds after evaluation: the per-variant proguard mapping
 * task and its place between package and assemble, and the NDK symbols zip and upload tasks. It
 * also covers how bad settings, missing files, a missing build id or rejected credentials are only
 * logged, or fail the build once failBuildOnUploadFailure is set. Each test starts a Collector on
 * a free port with uploads going to a temp folder. It points the example's url at that Collector
 * and writes build id build-7 into buildId.txt, which the tasks read. Stored uploads are looked up
 * by the file names the Collector makes from request paths.
 */
package com.appdynamics.android.gradle

import collector.Collector
import com.android.build.api.transform.Status
import com.sun.net.httpserver.HttpServer
import org.gradle.api.Project
import org.gradle.api.Task
import org.junit.After
import org.junit.Before
import org.junit.Test

import java.util.zip.ZipFile

import static org.junit.Assert.assertThrows

class UploadTasksTest {
    File uploads = File.createTempDir()
    /**
     * Port 0 lets the system pick a free port. The account name matches the one the example's
     * build script sets, so uploads are accepted unless a test changes the key.
     */
    HttpServer collector = Collector.start('127.0.0.1', 0, 'example-account', 'example-key', uploads)
    Project project = Runner.loadExample()
    File mapping = project.file('build/outputs/mapping/release/mapping.txt')

    @Before
    void pointTheExampleAtTheCollector() {
        project.adeum.url = "http://127.0.0.1:${collector.address.port}"
        // buildId.txt is read from the working directory by both the transform and the tasks, so
        // writing it here gives every test the same known id.
        new File('buildId.txt').text = 'build-7'
    }

    @After
    void stopTheCollector() {
        collector.stop(0)
    }

    Task task(String name) {
        project.tasks.getByName(name)
    }

    /**
     * Gathers every message down the cause chain, because the plugin's own message can sit inside
     * outer exceptions. Null messages are kept, which is why callers use it?.
     */
    static List<String> messages(Throwable failure) {
        List<String> messages = []
        for (Throwable cause = failure; cause != null; cause = cause.cause) { messages << cause.message }
        messages
    }

    @Test
    void eachVariantGetsAMappingTaskAfterItsPackageTaskAndBeforeItsAssembleTask() {
        Runner.evaluate(project)
        ['Debug', 'Release'].each { String variant ->
            Task processTask = task("appDynamicsProcessProguardMapping${variant}")
            assert processTask.dependsOn.contains(task("package${variant}"))
            assert task("assemble${variant}").dependsOn.contains(processTask)
            assert processTask.inputs.properties.account == 'example-account'
            assert processTask.outputs.files.singleFile == new File(project.buildDir, 'appdynamics_proguard_upload.txt')
        }
    }

    @Test
    void badSettingsLeaveTheMappingTaskOutOrFailTheBuildWhenAsked() {
        // Each closure spoils one setting on a fresh project. Without failBuildOnUploadFailure,
        // the bad setting only keeps the release mapping task from being created. With it set,
        // evaluation must fail and the given message must appear somewhere in the cause chain.
        [{ it._account = null }             : 'Account information is necessary to enabled proguard uploads',
         { it.url = ' ' }                   : 'url cannot be empty/null',
         { it._account.name = '' }          : 'account.name cannot be empty/null.',
         { it._account.licenseKey = null }  : 'account.licenseKey cannot be empty/null.',
         { it.url = 'collector.invalid' }   : 'url [collector.invalid] is not valid'].each { Closure spoil, String message ->
            Project goesOn = Runner.loadExample()
            spoil(goesOn.adeum)
            Runner.evaluate(goesOn)
            assert goesOn.tasks.findByName('appDynamicsProcessProguardMappingRelease') == null
            // A second fresh project is needed because the first one has already been evaluated.
            Project fails = Runner.loadExample()
            spoil(fails.adeum)
            fails.adeum._proguard.failBuildOnUploadFailure = true
            assert messages(assertThrows(Throwable) { Runner.evaluate(fails) }).contains(message)
        }
    }

    @Test
    void aDexGuardVariantGetsItsMappingTaskAfterDexGuardAndBeforeAssemble() {
        // A dexguardRelease task that exists before evaluation is expected to become the release
        // mapping task's proGuardTask and dependency, in place of the package task.
        Task dexguard = project.tasks.create('dexguardRelease')
        Runner.evaluate(project)
        Task processTask = task('appDynamicsProcessProguardMappingRelease')
        assert processTask.proGuardTask == dexguard && processTask.dependsOn.contains(dexguard)
        assert task('assembleRelease').dependsOn.contains(processTask)
    }

    @Test
    void theMappingTaskAppendsTheBuildIdUploadsTheFileAndWritesItsMarker() {
        Runner.evaluate(project)
        Runner.runActions(task('appDynamicsProcessProguardMappingRelease'))
        // The build id must be appended after the prefix as the file's last line, and the upload
        // must hold the file after that change. The stored name is the request path with each
        // slash turned into an underscore.
        assert mapping.text.endsWith("\n${ProcessProguardMappingFileTask.APPDYNAMICS_BUILD_ID_PREFIX}build-7")
        assert new File(uploads, '_v2_account_example-account_com.example.adeum_42_proguard-mapping').text == mapping.text
        assert new File(project.buildDir, 'appdynamics_proguard_upload.txt').exists()
    }

    @Test
    void withUploadsDisabledOrNoMappingFileTheTaskEndsWithoutUploading() {
        // With uploads disabled the build id is still appended. After re-enabling and deleting the
        // mapping file, the task must end without uploading, so the collector folder stays empty
        // across both runs.
        project.adeum._proguard.enabled = false
        Runner.evaluate(project)
        Runner.runActions(task('appDynamicsProcessProguardMappingRelease'))
        assert mapping.text.endsWith('build-7')
        project.adeum._proguard.enabled = true
        mapping.delete()
        Runner.runActions(task('appDynamicsProcessProguardMappingRelease'))
        assert uploads.list().length == 0
    }

    @Test
    void withoutAMappingFileAtItsDefaultPathTheTaskTakesTheNewestOneFound() {
        File newest = project.file('build/outputs/mapping/staging/mapping.txt')
        newest.parentFile.mkdirs()
        newest.text = 'staging mapping\n'
        // Setting the release mapping 60000 ms (one minute) older makes the staging file the
        // newest. The debug task, which has no debug mapping file, is then expected to pick the
        // staging one.
        mapping.lastModified = newest.lastModified() - 60000
        Runner.evaluate(project)
        Runner.runActions(task('appDynamicsProcessProguardMappingDebug'))
        assert newest.text.endsWith('build-7') && !mapping.text.contains('build-7')
    }

    @Test
    void aMissingBuildIdIsLoggedOrFailsTheBuildWhenAsked() {
        // Without buildId.txt the task is first expected only to log and upload nothing. Once
        // failBuildOnUploadFailure is set, it must fail with a message naming the file.
        new File('buildId.txt').delete()
        Runner.evaluate(project)
        Runner.runActions(task('appDynamicsProcessProguardMappingRelease'))
        assert uploads.list().length == 0
        project.adeum._proguard.failBuildOnUploadFailure = true
        assert messages(assertThrows(Throwable) { Runner.runActions(task('appDynamicsProcessProguardMappingRelease')) }).any { it?.contains('buildId.txt') }
    }

    @Test
    void aRejectedUploadIsLoggedOrFailsTheBuildWhenAsked() {
        // With a wrong key the Collector answers 401, which Utils.uploadFile turns into an
        // IOException mentioning HTTP 401. Both upload tasks just log this until
        // failBuildOnUploadFailure is set.
        project.adeum._account.licenseKey = 'wrong-key'
        Runner.evaluate(project)
        // The zip has to exist before the NDK upload runs, because runActions runs only the task's
        // own actions and ignores dependsOn.
        Runner.runActions(task('adeumGenerateNdkSymbolsZipRelease'))
        List<Task> uploadTasks = [task('appDynamicsProcessProguardMappingRelease'), task('adeumUploadNdkSymbolsRelease')]
        uploadTasks.each { Runner.runActions(it) }
        assert uploads.list().length == 0
        project.adeum._proguard.failBuildOnUploadFailure = true
        uploadTasks.each { Task uploadTask ->
            assert messages(assertThrows(Throwable) { Runner.runActions(uploadTask) }).any { it?.contains('HTTP 401') }
        }
    }

    @Test
    void ndkSymbolTasksAreMadeOnlyForVariantsWithAnObjectPathAndOnlyWhenEnabled() {
        Runner.evaluate(project)
        assert task('adeumUploadNdkSymbolsRelease').dependsOn.contains(task('adeumGenerateNdkSymbolsZipRelease'))
        // The test expects the example to give an NDK object path for release only, so debug gets
        // neither task.
        assert project.tasks.findByName('adeumGenerateNdkSymbolsZipDebug') == null
        Project disabled = Runner.loadExample()
        // Switching native crash handling off before evaluation must leave no task whose name
        // starts with adeum.
        disabled.adeum._nativeCrashHandling.enabled = false
        Runner.evaluate(disabled)
        assert !disabled.tasks.any { it.name.startsWith('adeum') }
    }

    @Test
    void theNdkZipHoldsTheObjectsUnderTheirAbiFoldersWithTheBuildIdAndIsUploaded() {
        Runner.evaluate(project)
        // A full release transform runs first so the build id is copied into the ndkSymbols folder
        // that the zip task packs.
        project.android.transforms.find { it.name == 'AppDynamics' }.transform(Runner.invocation('release',
                project.file('build/out'), false, project.file('classes'), [:], project.file('libs/helper.jar'), Status.NOTCHANGED))
        Runner.runActions(task('adeumGenerateNdkSymbolsZipRelease'))
        Runner.runActions(task('adeumUploadNdkSymbolsRelease'))
        File zip = new File(project.buildDir, 'adeum/ndk-symbols-release.zip')
        new ZipFile(zip).withCloseable { ZipFile symbols ->
            assert symbols.entries().findAll { !it.directory }*.name.sort() == ['arm64-v8a/libexample.so', 'armeabi-v7a/libexample.so', 'buildId.txt']
            assert symbols.getInputStream(symbols.getEntry('buildId.txt')).text == new File('buildId.txt').text
        }
        // The stored upload must match the zip byte for byte.
        assert new File(uploads, '_v2_account_example-account_ndk-symbols').bytes == zip.bytes
    }
}
