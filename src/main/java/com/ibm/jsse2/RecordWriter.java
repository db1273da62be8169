package com.ibm.jsse2;

/**
 * What writes TLS records (RecordOutputStream). Nothing calls through it yet,
 * so it declares nothing.
 */
interface RecordWriter {
}
