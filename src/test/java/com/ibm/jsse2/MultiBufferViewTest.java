/*
 * Tests MultiBufferView in both directions: gathering several source buffers into one target, and
 * scattering one source across several destinations. It also tests the refusal of null and
 * read-only buffers. Expected contents are checked directly on the backing arrays.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

import org.junit.Test;

public class MultiBufferViewTest {

    @Test
    public void gathersIntoOneBufferAndRestores() {
        ByteBuffer first = ByteBuffer.wrap(new byte[] { 1, 2, 3 });
        ByteBuffer second = ByteBuffer.wrap(new byte[] { 4, 5, 6, 7 });
        ByteBuffer target = ByteBuffer.allocate(10);
        MultiBufferView view = new MultiBufferView(new ByteBuffer[] { first, second }, 0, 2, target);
        // 3 + 4 bytes remain across the two sources.
        assertEquals(7, view.getRemaining());

        // Asking for 5 takes all 3 bytes of the first buffer and 2 of the second, so both the
        // consumed and the written counts read 5.
        view.fillTarget(5);
        assertEquals(5, view.getBytesWritten());
        assertEquals(5, view.getBytesConsumed());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Arrays.copyOf(target.array(), 5));

        // After restoring, the target and the second source are back at their original positions
        // and limits: position 0, and limit 10 or 4.
        view.restoreLimits();
        view.restorePositions();
        assertEquals(0, target.position());
        assertEquals(10, target.limit());
        assertEquals(0, second.position());
        assertEquals(4, second.limit());
    }

    @Test
    public void scattersFromOneBuffer() {
        ByteBuffer first = ByteBuffer.allocate(2);
        ByteBuffer second = ByteBuffer.allocate(5);
        ByteBuffer source = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5, 6 });
        MultiBufferView view = new MultiBufferView(source, new ByteBuffer[] { first, second }, 0, 2);

        // The 6 source bytes fill the first buffer's 2 and then 4 of the second's 5; its last byte
        // stays 0.
        view.writeFrom(source);
        assertEquals(6, view.getBytesConsumed());
        assertArrayEquals(new byte[] { 1, 2 }, first.array());
        assertArrayEquals(new byte[] { 3, 4, 5, 6, 0 }, second.array());
    }

    @Test
    public void refusesNullAndReadOnlyBuffers() {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // A null entry among the sources gives IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new MultiBufferView(new ByteBuffer[] { buffer, null }, 0, 2, ByteBuffer.allocate(4)));
        // Read-only buffers are refused where bytes would be written, here the gather target.
        assertThrows(ReadOnlyBufferException.class,
                () -> new MultiBufferView(new ByteBuffer[] { buffer }, 0, 1, buffer.asReadOnlyBuffer()));
        // The same holds for each scatter destination.
        assertThrows(ReadOnlyBufferException.class,
                () -> new MultiBufferView(buffer, new ByteBuffer[] { buffer.asReadOnlyBuffer() }, 0, 1));
    }
}
