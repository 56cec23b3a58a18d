/*
 * Stand-in for the class resolver of the maker's bytecode-injection library, which is not to be
 * had: it loads classes from the build's class path so that ASM can find common superclasses.
 */
package com.appdynamics.android.bci.util

class ClassUtil {
    private final ClassLoader loader

    private ClassUtil(URL[] classPath) {
        loader = new URLClassLoader(classPath, (ClassLoader) null)
    }

    /** Internal name of the nearest class that both internal names extend. */
    String getCommonSuperClass(String type1, String type2) {
        Class first = Class.forName(type1.replace('/', '.'), false, loader)
        Class second = Class.forName(type2.replace('/', '.'), false, loader)
        if (first.isAssignableFrom(second)) {
            return type1
        }
        if (second.isAssignableFrom(first)) {
            return type2
        }
        if (first.isInterface() || second.isInterface()) {
            return 'java/lang/Object'
        }
        while (!first.isAssignableFrom(second)) {
            first = first.superclass
        }
        return first.name.replace('.', '/')
    }

    static class Factory {
        static ClassUtil createClassUtil(URL[] classPath) {
            return new ClassUtil(classPath)
        }
    }
}
