/*
 * Base of the adeum plugin: a Gradle plugin for Android application projects that knows which
 * variants it works on.
 */
package com.appdynamics.android.gradle

import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Plugin
import org.gradle.api.Project

abstract class BasePlugin implements Plugin<Project> {

    /**
     * The application variants of the project's android extension; they exist once the Android
     * plugin has created them after evaluation.
     */
    Collection<ApplicationVariant> enabledAppVariants(Project project) {
        return project.android.applicationVariants
    }
}
