/*
 * Static helpers shared by the plugin, its transform and its tasks: loggers, reflection checks,
 * stopping the build with a message, and uploading a file to the collector.
 */
package com.appdynamics.android.gradle

import com.appdynamics.android.logging.BCILogger
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class Utils {

    static BCILogger getBCILogger(Project project, Class owner) {
        return new BCILogger(project.logger, owner.simpleName)
    }

    static Logger getGradleLogger() {
        return Logging.getLogger('adeum')
    }

    static boolean hasMethod(String name, Class type) {
        return type.methods.any { it.name == name }
    }

    static String throwUnsupported(String message = 'This version of the Android Gradle plugin is not supported') {
        throw new GradleException(message)
    }

    static void stopWith(String message) {
        throw new GradleException(message)
    }

    static boolean isBlankOrEmpty(String value) {
        return value == null || value.trim().isEmpty()
    }

    /**
     * POSTs the file with Basic credentials and returns the response body; a failed connection
     * or an answer other than 2xx throws.
     */
    static String uploadFile(String url, String contentType, File file, String authHeader, BCILogger logger) {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection()
        connection.requestMethod = 'POST'
        connection.doOutput = true
        connection.setRequestProperty('Content-Type', contentType)
        connection.setRequestProperty('Authorization', "Basic ${authHeader}")
        connection.outputStream.withStream { it << file.bytes }
        int status = connection.responseCode
        String response = (status < 400 ? connection.inputStream : connection.errorStream)?.getText('UTF-8')
        logger.info("Upload of ${file.name} answered ${status}: ${response}")
        if (status < 200 || status >= 300) {
            throw new IOException("Upload of ${file.name} to ${url} failed with HTTP ${status}")
        }
        return response
    }
}
