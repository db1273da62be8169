/*
 * Decides from the javax.net.debug system property whether a trace option is on, and dumps byte
 * arrays as hex.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/**
 * Tracing, switched on by the system property javax.net.debug: a list of
 * option names (separated by commas, colons or blanks), or "all".
 */
public final class Debug {

    private Debug() {
    }

    public static Debug getInstance(String option) {
        // Callers get null when tracing is off and must test for it before use.
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        String property = System.getProperty("javax.net.debug");
        if (property == null) {
            return false;
        }
        // The property is read and split on every call, so a change takes effect at once; "SSL,
        // Handshake" gives [ssl, handshake], which matches the option "handshake" in any case.
        List options = Arrays.asList(property.toLowerCase().split("[\\s,:]+"));
        return options.contains("all") || options.contains(option.toLowerCase());
    }

    public static void printHex(PrintStream output, String label, byte[] bytes) {
        // Each byte becomes two lowercase hex digits separated by spaces, so {0x16, 0x03} prints
        // as "16 03".
        output.println(label + (bytes == null ? "null" : HexFormat.ofDelimiter(" ").formatHex(bytes)));
    }
}
