/*
 * Android build Transform that takes compiled classes from the app, its subprojects and external
 * libraries, sorts each input into copy, instrument or delete work, and then either hands the
 * instrumentable inputs to InjectorAdapter or copies them through unchanged. The invocation entry
 * point unpacks its arguments into the five-argument transform, which calls prepareArtifactMap
 * first, then deletes stale outputs, then copies, then instruments. One ArtifactsMap carries the
 * state between these steps: input-to-output mappings, a class path gathered from every input, and
 * the output directory that receives generated build-info classes. Instrumentation happens only
 * when the constructor flag is true and the build variant is in enabledVariantNames.
 */
package com.appdynamics.android.gradle

import com.android.build.api.transform.Context
import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformException
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.appdynamics.android.bci.Injector
import com.appdynamics.android.bci.InjectorConfig
import com.appdynamics.android.bci.util.ClassUtil.Factory
import com.appdynamics.android.logging.BCILogger
import com.google.common.collect.ImmutableSet
import com.google.common.io.Files
import org.gradle.api.Project

import static com.appdynamics.android.gradle.Utils.throwUnsupported

class BaseTransform extends Transform {

    final Project project
    BCILogger logger
    /**
     * Global switch; isInstrumentationEnabled also requires the variant to be listed in
     * enabledVariantNames.
     */
    boolean instrumentationEnabled
    Set<String> enabledVariantNames

    BaseTransform(Project project, Set<String> enabledVariantNames, boolean instrumentationEnabled) {
        this.project = project
        this.instrumentationEnabled = instrumentationEnabled
        this.enabledVariantNames = enabledVariantNames
        this.logger = Utils.getBCILogger(project, BaseTransform.class)
    }

    /***************************************************************
      * Transform methods
     */

    @Override
    String getName() {
        // The Android build derives the transform task name from this value.
        return "AppDynamics"
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        return Collections.singleton(QualifiedContent.DefaultContentType.CLASSES)
    }

    @Override
    Set<QualifiedContent.Scope> getScopes() {
        // Consumed scopes must all be written back to the output provider, or those classes
        // disappear from the build.
        return ImmutableSet.of(QualifiedContent.Scope.EXTERNAL_LIBRARIES, QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS)
    }

    @Override
    Set<? super QualifiedContent.Scope> getReferencedScopes() {
        // Referenced inputs are read-only; the build passes them in but the transform is not
        // required to write them out.
        return ImmutableSet.of(QualifiedContent.Scope.EXTERNAL_LIBRARIES)
    }

    @Override
    boolean isIncremental() {
        // Declaring incremental support lets the build send per-file statuses, but each invocation
        // still reports whether the current run is actually incremental.
        return true
    }

    @Override
    void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        super.transform(transformInvocation)

        Context context = transformInvocation.getContext()
        Collection<TransformInput> inputs = transformInvocation.getInputs()
        Collection<TransformInput> referencedInputs = transformInvocation.getReferencedInputs()
        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider()
        boolean isIncremental = transformInvocation.isIncremental()

        // All the work happens in the five-argument overload.
        transform(context, inputs, referencedInputs, outputProvider, isIncremental)
    }

    @Override
    void transform(Context context,
                   Collection<TransformInput> inputs,
                   Collection<TransformInput> referencedInputs,
                   TransformOutputProvider outputProvider,
                   boolean isIncremental) throws IOException, TransformException, InterruptedException {

        logger.debug("== Starting AppDynamics TransformBasedPlugin ==")
        logger.info("isIncremental: " + isIncremental)

        def instrumentationActive = isInstrumentationEnabled(context)
        logger.info("instrumentationEnabled: %s", instrumentationActive)

        def artifactMap = prepareArtifactMap(inputs, outputProvider, isIncremental)

        if(!isIncremental){
            // A full run wipes every earlier output so no stale classes survive; an incremental
            // run removes only the outputs whose inputs were REMOVED.
            outputProvider.deleteAll()
        }else{
            deleteArtifacts(artifactMap.artifactsToDelete)
        }

        if (!instrumentationActive) {
            // When instrumentation is disabled, we still need to copy the files in order to fulfill
            // the contract of the Transform API. So we put the files that we intended to instrument
            // into the artifactsToCopy Map and clear the artifactsToInstrument Map.
            artifactMap.artifactsToCopy.putAll(artifactMap.artifactsToInstrument)
            artifactMap.artifactsToInstrument.clear()
            logger.info "Instrumentation is disabled for this build variant. Just copying the input files to fulfill Transform contract"
        }

        // Copying runs before instrumentation; when instrumentation is off, this step writes every
        // changed input to its destination.
        copyArtifacts(artifactMap.artifactsToCopy)

        if(!artifactMap.artifactsToInstrument.isEmpty()) {

            // The boot classpath is added so the injector can resolve Android framework classes
            // that the app's classes refer to.
            def androidJar = project.extensions.getByType(AppExtension).getBootClasspath()
            artifactMap.classPath.add(androidJar)

            def injectorAdapter = new InjectorAdapter(
                    project,
                    artifactMap.artifactsToInstrument,
                    artifactMap.directoryForBuildInfo,
                    artifactMap.classPath
            )

            injectorAdapter.instrumentArtifacts()

            // The native crash handling setting is read from the project's adeum extension.
            if (project.adeum._nativeCrashHandling.enabled) {
                injectorAdapter.createNdkSymbolsDir(context.variantName)
            }
        }
        else{
            // Nothing to instrument: still let the Injector write its extra classes into the build info directory.
            def classPathsAsURLs = artifactMap.classPath.flatten().collect{ it.toURI().toURL() } as URL[]
            def classUtil = Factory.createClassUtil(classPathsAsURLs)
            Injector injector = new Injector(classUtil, instrumentationConfig())
            // Even with nothing to instrument, the generated classes are still written into the
            // build-info directory.
            injector.writeExtraClassesIntoDirectory(artifactMap.directoryForBuildInfo)
        }
    }

    /**
     * Per-run holder: each map is keyed by input file or directory, with its output location as
     * the value.
     */
    class ArtifactsMap{
        public def  artifactsToCopy = [:]
        public def  artifactsToInstrument = [:]
        public def  artifactsToDelete = [:]

        public File directoryForBuildInfo
        public Set classPath = []
    }

    /*
        artifactsTocopy         [ file : destination]
        artifactsToInstrument   [ file : destination]
        artifactsToDelete       [ file : destination]
        classPath               [ path ]
     */
    def prepareArtifactMap(Collection<TransformInput> inputs, TransformOutputProvider outputProvider, boolean isIncremental){
        def artifactsMap = new ArtifactsMap()

        for (TransformInput input : inputs) {

            // The counter restarts for each TransformInput and makes output names distinct, e.g.
            // "lib.jar" becomes "lib-0" and the next "x.jar" becomes "x-1"; a name without ".jar"
            // stays unchanged.
            int jarCount = 0
            for (inDir in input.directoryInputs) {

                // Every directory joins the class path whatever its status, so classes in
                // unchanged files can still be resolved during instrumentation.
                artifactsMap.classPath.add(inDir.getFile())
                // set output directory
                def outDir = outputProvider.getContentLocation(inDir.getName(),
                        inDir.getContentTypes(),
                        inDir.getScopes(),
                        Format.DIRECTORY)

                //put files in appropriate location
                if (isIncremental) {
                    for (changedFile in inDir.changedFiles) {

                        String inDirPath = inDir.getFile().getAbsolutePath()
                        String inFilePath = changedFile.key.getAbsolutePath()
                        // With inDir /b/classes and file /b/classes/com/A.class this gives
                        // "/com/A.class", which is appended to the output directory path.
                        String relativeInFilePath = inFilePath.substring(inDirPath.length())

                        String outDirPath = outDir.getAbsolutePath()
                        File outFile = new File(outDirPath + relativeInFilePath)

                        switch (changedFile.value) {
                            case Status.CHANGED:
                            case Status.ADDED:
                                // Incremental directory work is tracked per file, so only changed
                                // class files are reinstrumented.
                                artifactsMap.artifactsToInstrument[changedFile.key] = outFile
                                break
                            case Status.REMOVED:
                                // Delete the outFile
                                artifactsMap.artifactsToDelete[changedFile.key] = outFile
                                break
                            case Status.NOTCHANGED:
                                //do not do anything
                                break
                            default:
                                logger.info("Unrecognized Status: ${changedFile.value}")
                        }
                    }
                } else {
                    // A full run maps the whole input directory onto its output directory.
                    artifactsMap.artifactsToInstrument[inDir.getFile()] = outDir
                }

                // The first directory input's output location is kept for build-info classes; it
                // stays null if there are no directory inputs.
                if (artifactsMap.directoryForBuildInfo == null) {
                    artifactsMap.directoryForBuildInfo = outDir
                }
            }

            for (inJar in input.jarInputs) {
                artifactsMap.classPath.add(inJar.getFile())
                // set output directory
                def outJar = outputProvider.getContentLocation(inJar.getName().replace(".jar", "-" + jarCount++),
                        inJar.getContentTypes(),
                        inJar.getScopes(),
                        Format.JAR)

                //put files in appropriate location
                if (isIncremental) {
                    // Jars carry a single status, so a changed jar is reinstrumented as a whole.
                    switch (inJar.status) {
                        case Status.CHANGED:
                        case Status.ADDED:
                            artifactsMap.artifactsToInstrument[inJar.getFile()] = outJar
                            break
                        case Status.REMOVED:
                            artifactsMap.artifactsToDelete[inJar.getFile()] = outJar
                            break
                        case Status.NOTCHANGED:
                            break
                        default:
                            logger.info("Unrecognized Status: ${inJar.status}")
                    }

                } else {
                    // A full run instruments every jar.
                    artifactsMap.artifactsToInstrument[inJar.getFile()] = outJar
                }
            }
        }

        return artifactsMap
    }

    /**
     * Take a map of {original file/dir -> copy file/dir}
     *
     * @param artifactMap Map of files/dirs to copy
     */
    def copyArtifacts(Map<File, File> artifactMap) {
        // Returns null for an empty map, otherwise the map itself, since each returns its
        // receiver. Parent directories are created first so nested destinations can be written.
        // Directories are copied through Gradle's copy, and files through Guava's Files.copy.
        return artifactMap.isEmpty() ? null : artifactMap.each{ original, destination ->
            logger.info "Copying ${original} to ${destination}"
            destination.parentFile.mkdirs()
            if (original.isDirectory()) {
                return project.copy {
                    from original
                    into destination
                }
            } else {
                return Files.copy(original, destination)
            }
        }
    }

    def deleteArtifacts(Map<File, File> artifactMap){
        return artifactMap.isEmpty() ? null : artifactMap.each{ original, destination ->
            logger.info "Deleting ${destination}"
            // Only the output side is deleted. File.delete returns false instead of throwing when
            // the file is missing or is a non-empty directory.
            return destination.delete()
        }
    }

    def isInstrumentationEnabled(Context context) {
        String variant = context.variantName
        logger.info("context.variantName: %s", variant)
        // Without a variant name the enabled-variant lookup cannot be made, so this case goes to
        // throwUnsupported.
        if (variant == null){
            logger.error("context.variantName is null")
            throwUnsupported()
        }
        // Both conditions must hold: with the flag on but "debug" absent from enabledVariantNames,
        // the result is false and inputs are only copied.
        return instrumentationEnabled && enabledVariantNames.contains(variant)
    }

    def instrumentationConfig() {
        // Groovy truth on the adeum extension; when it is missing or falsy, a default
        // InjectorConfig is used.
        return project.adeum ? project.adeum.toInstrumentationConfig() : new InjectorConfig()
    }
}
