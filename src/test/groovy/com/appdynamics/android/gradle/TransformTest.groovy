/*
 * Drives the AppDynamics transform directly, with invocations built by Runner over the example's
 * class folder and helper.jar, then checks what lands in build/out. It covers a full run, an
 * incremental run, a variant the transform does not instrument, and a null variant name. JUnit
 * makes a new instance for each test method, so each test gets its own temporary copy of the
 * example.
 */
package com.appdynamics.android.gradle

import com.android.build.api.transform.Status
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.Test

import java.util.zip.ZipFile

import static org.junit.Assert.assertThrows

class TransformTest {
    Project project = Runner.loadExample()
    File classes = project.file('classes')
    File jar = project.file('libs/helper.jar')
    File outputs = project.file('build/out')

    /**
     * Evaluation comes first because the transform's enabled variant names are only filled after
     * evaluation, as PluginTest checks.
     */
    BaseTransform transform() {
        Runner.evaluate(project)
        project.android.transforms.find { it.name == 'AppDynamics' }
    }

    /**
     * The run is not incremental, has no changed files and marks the jar NOTCHANGED, so the
     * transform is expected to clear the outputs and process every input.
     */
    void runFull(String variantName) {
        transform().transform(Runner.invocation(variantName, outputs, false, classes, [:], jar, Status.NOTCHANGED))
    }

    File output(String path) {
        new File(outputs, path)
    }

    @Test
    void aFullRunWipesTheOutputsInstrumentsFolderAndJarAndWritesTheBuildIdWithTheNdkSymbolsFolder() {
        // This file was never produced by the transform, so a full run must remove it when it
        // wipes the outputs.
        output('stale.class').with { parentFile.mkdirs(); text = 'stale' }
        runFull('release')
        assert !output('stale.class').exists()
        assert output('classes/com/example/adeum/Greeter.class').bytes != new File(classes, 'com/example/adeum/Greeter.class').bytes
        // The jar output is named after the input jar with a -0 suffix. Non-class entries such as
        // helper.properties must come through with the same text.
        new ZipFile(output('helper-0.jar')).withCloseable { ZipFile out ->
            assert out.getEntry('com/example/helper/Helper.class') != null
            assert out.getInputStream(out.getEntry('helper.properties')).text == 'greeting=hello\n'
        }
        String buildId = new File('buildId.txt').text
        // Reading the bytes as ISO-8859-1 maps each byte to one char, so a plain contains can find
        // the build id string inside the class file.
        assert new String(output('classes/com/appdynamics/android/bci/BuildInfo.class').bytes, 'ISO-8859-1').contains(buildId)
        assert new File(project.buildDir, 'adeum/ndkSymbols/release/buildId.txt').text == buildId
    }

    @Test
    void anIncrementalRunInstrumentsAddedAndChangedInputsDeletesRemovedOnesAndLeavesTheRest() {
        BaseTransform transform = transform()
        // These outputs are seeded by hand. Main is NOTCHANGED, so its fake content must survive,
        // and Farewell is REMOVED, so its output must be deleted.
        output('classes/com/example/adeum/Main.class').with { parentFile.mkdirs(); text = 'untouched' }
        output('classes/com/example/adeum/Farewell.class').text = 'removed'
        new File(classes, 'com/example/adeum/Farewell.class').delete()
        Map changed = [(new File(classes, 'com/example/adeum/Greeter.class')) : Status.CHANGED,
                       (new File(classes, 'com/example/adeum/Farewell.class')): Status.REMOVED,
                       (new File(classes, 'com/example/adeum/Main.class'))    : Status.NOTCHANGED]
        transform.transform(Runner.invocation('release', outputs, true, classes, changed, jar, Status.ADDED))
        assert output('classes/com/example/adeum/Greeter.class').exists()
        assert !output('classes/com/example/adeum/Farewell.class').exists()
        assert output('classes/com/example/adeum/Main.class').text == 'untouched'
        assert output('helper-0.jar').exists()
        // A second incremental run with the jar marked REMOVED must delete the jar output the
        // first run wrote.
        transform.transform(Runner.invocation('release', outputs, true, classes, [:], jar, Status.REMOVED))
        assert !output('helper-0.jar').exists()
    }

    @Test
    void aVariantThatIsNotEnabledIsCopiedByteForByteAndStillGetsTheBuildInfo() {
        // staging is not one of the example's variants (debug, release). Inputs are therefore
        // expected to be copied unchanged, BuildInfo is still written, and no ndkSymbols folder is
        // made.
        runFull('staging')
        assert output('classes/com/example/adeum/Greeter.class').bytes == new File(classes, 'com/example/adeum/Greeter.class').bytes
        assert output('helper-0.jar').bytes == jar.bytes
        assert output('classes/com/appdynamics/android/bci/BuildInfo.class').exists()
        assert !new File(project.buildDir, 'adeum/ndkSymbols/staging').exists()
    }

    @Test
    void aMissingVariantNameStopsTheBuild() {
        // A null variant name is expected to end in a GradleException carrying the default "not
        // supported" message of Utils.throwUnsupported.
        assert assertThrows(GradleException) { runFull(null) }.message.contains('not supported')
    }
}
