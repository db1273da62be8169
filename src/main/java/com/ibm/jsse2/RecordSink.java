/*
 * Receives the handshake bytes that a handshake RecordOutputStream writes; HandshakeHash
 * implements it.
 */
package com.ibm.jsse2;

/**
 * Takes the handshake bytes that a handshake RecordOutputStream writes.
 */
interface RecordSink {

    void update(byte[] buf, int off, int len);

    void reset();
}
