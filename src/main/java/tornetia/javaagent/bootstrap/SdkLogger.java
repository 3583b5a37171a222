/*
 * Writes prefixed console log lines and flushes standard output after each. info and warn always
 * print; err and debug print only when StringConstantsUtils.debugMode() returns true.
 */
package tornetia.javaagent.bootstrap;

import tornetia.javaagent.bootstrap.util.StringConstantsUtils;

public class SdkLogger {
    public static void info(String msg) {
        System.out.println("HT_INFO: " + msg);
        System.out.flush();
    }
    public static void err(String msg) {
        if(StringConstantsUtils.debugMode()) {
            System.err.println("HT_ERROR: " + msg);
            System.out.flush();
        }
    }

    public static void debug(String msg) {
        if(StringConstantsUtils.debugMode()) {
            System.out.println("HT_DEBUG: " + msg);
            System.out.flush();
        }
    }

    public static void warn(String msg) {
        System.out.println("HT_WARN: " + msg);
        System.out.flush();
    }
}
