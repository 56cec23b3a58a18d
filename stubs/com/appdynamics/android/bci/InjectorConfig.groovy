/*
 * Stand-in for the settings object of the maker's bytecode-injection library, which is not to be
 * had. The plugin's settings carry nothing that the stand-in injector reads.
 */
package com.appdynamics.android.bci

class InjectorConfig {
}
