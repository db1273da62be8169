/*
 * Names the protocol versions as shared constants. The int value orders them, which RecordMac's
 * comparison with TLS10 relies on, and major and minor are its two bytes.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version: the two bytes sent in records and hellos.
 */
final class ProtocolVersion {

    /** The SSLv2-format ClientHello that older servers understand. */
    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");

    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");

    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");

    /** The first version with AES suites. */
    static final ProtocolVersion MIN_VERSION = TLS10;

    static final ProtocolVersion DEFAULT_VERSION = TLS10;

    static final ProtocolVersion DEFAULT = TLS10;

    static final ProtocolVersion DEFAULT_HELLO = TLS10;

    final int value;

    final byte major;

    final byte minor;

    private final String name;

    /**
     * The constructor is private and only the constants above use it, so versions can be compared
     * by reference.
     */
    private ProtocolVersion(int value, String name) {
        this.value = value;
        // 0x0301 splits into major 3 and minor 1; 0x0002 splits into 0 and 2.
        this.major = (byte) (value >>> 8);
        this.minor = (byte) value;
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
