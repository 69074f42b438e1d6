// Stand-in for the Chromium renderer's org.chromium.base.CommandLine; the renderer is not rebuilt here.
package org.chromium.base;

/**
 * The process-wide renderer command line, set once. The arguments are kept as given, the first
 * one being the program name.
 */
public class CommandLine {

    private static boolean initialized;
    private static String[] args;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(String[] args) {
        CommandLine.args = args;
        initialized = true;
    }
}
