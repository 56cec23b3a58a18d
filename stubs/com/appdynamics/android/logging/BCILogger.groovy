/*
 * Stand-in for the logger of the maker's bytecode-injection library, which is not to be had: only
 * the calls the plugin makes, written through the project's Gradle logger.
 */
package com.appdynamics.android.logging

import org.gradle.api.logging.Logger

class BCILogger {
    private final Logger logger
    private final String tag

    BCILogger(Logger logger, String tag) {
        this.logger = logger
        this.tag = tag
    }

    void debug(String message) {
        logger.debug("[${tag}] ${message}")
    }

    void info(String message) {
        logger.info("[${tag}] ${message}")
    }

    void info(String format, Object... args) {
        info(String.format(format, args))
    }

    void error(String message) {
        logger.error("[${tag}] ${message}")
    }

    void error(Throwable throwable, String message) {
        logger.error("[${tag}] ${message}", throwable)
    }
}
