/*
 * Does Gradle's and the Android build's part for the example, in-process: builds example/ with
 * ProjectBuilder, applies build.gradle, fires afterEvaluate, calls the registered transform over
 * the example's class folder and jar (full, then incremental), and runs the actions of the plugin's
 * tasks in dependency order, printing what comes out. Unless the adeum.url system property is set,
 * it starts the collector stand-in on a free port of this machine and points the example at it.
 */
import collector.Collector
import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

class Runner {

    /** A temporary copy of example/ with build.gradle applied and sdk.dir on the SDK stand-in. */
    static Project loadExample() {
        File dir = File.createTempDir()
        new AntBuilder().copy(todir: dir, quiet: true) { fileset(dir: 'example') }
        new File(dir, 'local.properties').text = "sdk.dir=${new File('stubs/android-sdk').absolutePath.replace('\\', '/')}\n"
        Project project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.gradle.startParameter.offline = true
        project.apply(from: 'build.gradle')
        project
    }

    /** Fires the project's evaluation listeners in order, as Gradle does after build.gradle. */
    static void evaluate(Project project) {
        project.state.toBeforeEvaluate()
        project.state.toEvaluate()
        project.state.toAfterEvaluate()
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        project.state.configured()
    }

    /** What the Android build hands a transform; outputs go to outputs/<name> or outputs/<name>.jar. */
    static TransformInvocation invocation(String variantName, File outputs, boolean incremental,
                                          File classes, Map<File, Status> changedFiles, File jar, Status jarStatus) {
        Set types = [QualifiedContent.DefaultContentType.CLASSES] as Set
        Set scopes = [QualifiedContent.Scope.PROJECT] as Set
        DirectoryInput directory = [getFile: { classes }, getName: { 'classes' }, getContentTypes: { types },
                                    getScopes: { scopes }, getChangedFiles: { changedFiles }] as DirectoryInput
        JarInput jarInput = [getFile: { jar }, getName: { jar.name }, getContentTypes: { types },
                             getScopes: { scopes }, getStatus: { jarStatus }] as JarInput
        TransformInput input = [getDirectoryInputs: { [directory] }, getJarInputs: { [jarInput] }] as TransformInput
        TransformOutputProvider provider = [
                getContentLocation: { String name, Set t, Set s, Format format -> new File(outputs, format == Format.JAR ? "${name}.jar" : name) },
                deleteAll         : { outputs.deleteDir(); outputs.mkdirs() }] as TransformOutputProvider
        Context context = [getVariantName: { variantName }] as Context
        [getContext: { context }, getInputs: { [input] }, getReferencedInputs: { [] },
         getOutputProvider: { provider }, isIncremental: { incremental }] as TransformInvocation
    }

    /** The plugin's tasks of a variant, each after the plugin's tasks it depends on. */
    static List<Task> pluginTasks(Project project, String variantName) {
        List<Task> tasks = project.tasks.findAll { (it.name.startsWith('appDynamics') || it.name.startsWith('adeum')) && it.name.endsWith(variantName.capitalize()) } as List
        tasks.sort { Task a, Task b -> a.dependsOn.contains(b) ? 1 : b.dependsOn.contains(a) ? -1 : a.name <=> b.name }
    }

    /** Like Gradle's task executer: makes the folders of the declared outputs, then runs the actions. */
    static void runActions(Task task) {
        task.outputs.files.each { it.parentFile.mkdirs() }
        task.actions.each { it.execute(task) }
    }

    static void main(String[] args) {
        try { run() } catch (Throwable e) { e.printStackTrace(); System.exit(1) }
        System.exit(0)
    }

    static void run() {
        File uploads = File.createTempDir()
        if (System.getProperty('adeum.url') == null) {
            def server = Collector.start('127.0.0.1', 0, 'example-account', 'example-key', uploads)
            System.setProperty('adeum.url', "http://127.0.0.1:${server.address.port}")
            println "Collector stand-in on ${System.getProperty('adeum.url')}, storing uploads in ${uploads}"
        }
        Project project = loadExample()
        def adeum = project.adeum
        println "adeum: url=${adeum.url} account=${adeum._account?.name} proguard.enabled=${adeum._proguard.enabled} " +
                "failBuildOnUploadFailure=${adeum._proguard.failBuildOnUploadFailure} " +
                "nativeCrashHandling.enabled=${adeum._nativeCrashHandling.enabled} ndkObjPath=${adeum._nativeCrashHandling.ndkObjPath}"
        println "transforms: ${project.android.transforms*.name}"
        evaluate(project)
        def transform = project.android.transforms.find { it.name == 'AppDynamics' }
        project.android.applicationVariants.each { variant ->
            println "variant ${variant.name}:"
            pluginTasks(project, variant.name).each { println "  ${it.name} dependsOn ${it.dependsOn.collect { d -> d instanceof Task ? d.name : d }}" }
            ['assemble', 'package'].each { println "  ${it}${variant.name.capitalize()} dependsOn ${project.tasks.getByName(it + variant.name.capitalize()).dependsOn.findAll { d -> d instanceof Task }*.name}" }
        }

        File classes = project.file('classes')
        File jar = project.file('libs/helper.jar')
        File outputs = project.file('build/intermediates/adeum')
        project.android.applicationVariants*.name.sort().each { String variantName ->
            File variantOutputs = new File(outputs, variantName)
            transform.transform(invocation(variantName, variantOutputs, false, classes, [:], jar, Status.NOTCHANGED))
            println "full transform ${variantName}: ${variantOutputs.listFiles()*.name.sort()}, build id ${new File('buildId.txt').text}"
        }

        File releaseOutputs = new File(outputs, 'release')
        File farewell = new File(classes, 'com/example/adeum/Farewell.class')
        farewell.delete()
        Map changed = [(new File(classes, 'com/example/adeum/Greeter.class')): Status.CHANGED, (farewell): Status.REMOVED,
                       (new File(classes, 'com/example/adeum/Main.class')): Status.NOTCHANGED]
        transform.transform(invocation('release', releaseOutputs, true, classes, changed, jar, Status.ADDED))
        println "incremental transform release: ${changed}, helper.jar ADDED"
        releaseOutputs.eachFileRecurse { if (it.file) println "  ${releaseOutputs.toPath().relativize(it.toPath())} ${it.length()} bytes" }

        project.android.applicationVariants*.name.sort().each { String variantName ->
            pluginTasks(project, variantName).each { Task task ->
                println "running ${task.name}"
                runActions(task)
                task.outputs.files.each { println "  output ${it} ${it.exists() ? it.length() + ' bytes' : 'missing'}" }
            }
        }
        uploads.eachFile { println "collector stored ${it.name} (${it.length()} bytes)" }
    }
}
