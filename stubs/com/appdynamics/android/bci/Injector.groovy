/*
 * Stand-in for the injector of the maker's bytecode-injection library, which is not to be had. It
 * reads and rewrites each class with ASM, recomputing its stack map frames against the build's
 * class path, and writes one generated build-info class that carries a fresh build id.
 */
package com.appdynamics.android.bci

import com.appdynamics.android.bci.util.ClassUtil
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

class Injector {
    static final String BUILD_INFO_CLASS = 'com/appdynamics/android/bci/BuildInfo'

    private final ClassUtil classUtil
    private final InjectorConfig config

    Injector(ClassUtil classUtil, InjectorConfig config) {
        this.classUtil = classUtil
        this.config = config
    }

    byte[] instrumentClass(byte[] classBytes) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return classUtil.getCommonSuperClass(type1, type2)
            }
        }
        new ClassReader(classBytes).accept(writer, ClassReader.SKIP_FRAMES)
        return writer.toByteArray()
    }

    /** Writes the build-info class into the folder and its build id to buildId.txt. */
    void writeExtraClassesIntoDirectory(File directory) {
        String buildId = UUID.randomUUID().toString()
        ClassWriter writer = new ClassWriter(0)
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, BUILD_INFO_CLASS, null, 'java/lang/Object', null)
        writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, 'BUILD_ID', 'Ljava/lang/String;', null, buildId).visitEnd()
        writer.visitEnd()
        File classFile = new File(directory, BUILD_INFO_CLASS + '.class')
        classFile.parentFile.mkdirs()
        classFile.bytes = writer.toByteArray()
        new File('buildId.txt').setText(buildId, 'UTF-8')
    }
}
