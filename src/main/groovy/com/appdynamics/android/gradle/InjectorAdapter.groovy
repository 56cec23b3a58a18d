/*
 * Runs the injector over the artifacts that BaseTransform hands over, each a class folder, a single
 * class file or a jar, writing the result to its output, and writes the injector's build-info
 * classes. Also gathers the build id into a variant's native symbols folder.
 */
package com.appdynamics.android.gradle

import com.appdynamics.android.bci.Injector
import com.appdynamics.android.bci.util.ClassUtil.Factory
import com.appdynamics.android.logging.BCILogger
import groovy.io.FileType
import org.gradle.api.Project

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class InjectorAdapter {
    final Project project
    final Map<File, File> artifactsToInstrument
    final File directoryForBuildInfo
    final Set classPath
    private final BCILogger logger

    InjectorAdapter(Project project, Map artifactsToInstrument, File directoryForBuildInfo, Set classPath) {
        this.project = project
        this.artifactsToInstrument = artifactsToInstrument
        this.directoryForBuildInfo = directoryForBuildInfo
        this.classPath = classPath
        this.logger = Utils.getBCILogger(project, InjectorAdapter)
    }

    /** The folder where the native symbols of a variant are gathered with its build id. */
    static File ndkSymbolsDir(Project project, String variantName) {
        return new File(project.buildDir, "adeum/ndkSymbols/${variantName}")
    }

    void instrumentArtifacts() {
        // The class path holds files and the boot classpath's list of files.
        URL[] classPathAsURLs = classPath.flatten().collect { it.toURI().toURL() } as URL[]
        Injector injector = new Injector(Factory.createClassUtil(classPathAsURLs), project.adeum.toInstrumentationConfig())

        artifactsToInstrument.each { File input, File output ->
            logger.info("Instrumenting ${input} to ${output}")
            if (input.isDirectory()) {
                input.eachFileRecurse(FileType.FILES) { File file ->
                    instrumentFile(injector, file, new File(output, input.toPath().relativize(file.toPath()).toString()))
                }
            } else if (input.name.endsWith('.jar')) {
                instrumentJar(injector, input, output)
            } else {
                instrumentFile(injector, input, output)
            }
        }
        injector.writeExtraClassesIntoDirectory(directoryForBuildInfo)
    }

    private static void instrumentFile(Injector injector, File input, File output) {
        output.parentFile.mkdirs()
        output.bytes = input.name.endsWith('.class') ? injector.instrumentClass(input.bytes) : input.bytes
    }

    /** Class entries are instrumented; every other entry is carried over as it is. */
    private static void instrumentJar(Injector injector, File input, File output) {
        output.parentFile.mkdirs()
        new ZipFile(input).withCloseable { ZipFile jar ->
            new ZipOutputStream(output.newOutputStream()).withStream { ZipOutputStream out ->
                jar.entries().each { ZipEntry entry ->
                    byte[] bytes = jar.getInputStream(entry).bytes
                    out.putNextEntry(new ZipEntry(entry.name))
                    out.write(entry.name.endsWith('.class') ? injector.instrumentClass(bytes) : bytes)
                    out.closeEntry()
                }
            }
        }
    }

    /** Makes the variant's native symbols folder and copies the current build id into it. */
    void createNdkSymbolsDir(String variantName) {
        File symbolsDir = ndkSymbolsDir(project, variantName)
        symbolsDir.mkdirs()
        new File(symbolsDir, 'buildId.txt').text = new File('buildId.txt').getText('UTF-8')
    }
}
