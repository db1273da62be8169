/*
 * Reads a strictness flag from system properties.
 */
package com.ibm.jsse2;

/**
 * Security settings from system properties.
 */
final class SecurityFlags {

    private SecurityFlags() {
    }

    /** Strict mode (property jsse2.strict=true): only the suites allowed in it are enabled. */
    static boolean isStrict() {
        // True only when the property is "true" in any case; it is read on every call.
        return Boolean.getBoolean("jsse2.strict");
    }
}
