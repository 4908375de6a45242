/*
 * Gates logging: text messages reach the log only while debug is on, as set through setDebug, and
 * throwables are always logged at error level.
 */
package com.pribedex.fnc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Loader {
    private static final Logger log = LoggerFactory.getLogger(Loader.class);
    private static volatile boolean debug = false;

    static void setDebug(boolean on) {
        debug = on;
    }

    static void log(String msg) {
        if (debug) {
            log.info(msg);
        }
    }

    static void log(Throwable t) {
        log.error("", t);
    }
}
