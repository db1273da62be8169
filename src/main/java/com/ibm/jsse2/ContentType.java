/*
 * Maps a record's content-type byte to a name for trace output, with a generic label for unknown
 * bytes.
 */
package com.ibm.jsse2;

/**
 * The content types of TLS records.
 */
final class ContentType {

    private ContentType() {
    }

    static String nameOf(byte type) {
        switch (type) {
            case 20:
                return "change_cipher_spec";
            case 21:
                return "alert";
            case 22:
                return "handshake";
            case 23:
                return "application_data";
            default:
                // The byte prints signed, so 0x80 becomes "content type -128".
                return "content type " + type;
        }
    }
}
