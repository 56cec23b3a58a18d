/*
 * The adeum { } settings of a build script: the collector url, the account block that uploads need,
 * and the proguard and nativeCrashHandling blocks. The account stays null until the build script
 * gives one.
 */
package com.appdynamics.android.gradle

import com.appdynamics.android.bci.InjectorConfig

class ADPluginExtension {
    String url
    Account _account
    Proguard _proguard = new Proguard()
    NativeCrashHandling _nativeCrashHandling = new NativeCrashHandling()

    static class Account {
        String name
        String licenseKey
    }

    static class Proguard {
        boolean enabled = true
        boolean failBuildOnUploadFailure = false
    }

    static class NativeCrashHandling {
        boolean enabled = false
        /** NDK object folder of each variant, keyed by variant name, e.g. [release: 'obj/local'] */
        Map<String, String> ndkObjPath = [:]
    }

    void account(Closure closure) {
        _account = _account ?: new Account()
        _account.with(closure)
    }

    void proguard(Closure closure) {
        _proguard.with(closure)
    }

    void nativeCrashHandling(Closure closure) {
        _nativeCrashHandling.with(closure)
    }

    InjectorConfig toInstrumentationConfig() {
        return new InjectorConfig()
    }
}
