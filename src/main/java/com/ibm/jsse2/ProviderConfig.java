/*
 * Reads a provider-choice flag from system properties.
 */
package com.ibm.jsse2;

/**
 * Provider settings from system properties.
 */
final class ProviderConfig {

    private ProviderConfig() {
    }

    /** Whether to ask a named JCE provider (property jsse2.specificProvider=true) or the default ones. */
    static boolean useSpecificProvider() {
        // Boolean.getBoolean is true only for "true" in any case; an unset property gives false.
        return Boolean.getBoolean("jsse2.specificProvider");
    }
}
