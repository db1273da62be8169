/*
 * Treats a slice of a ByteBuffer array as one sequence paired with a single other buffer, copying
 * between them and allowing the copy to be undone. Construction records the position and limit of
 * the single buffer and of each array buffer in the slice, plus their total remaining bytes.
 * fillTarget copies from the slice into the single buffer; writeFrom copies a source into the
 * slice. getBytesWritten and getBytesConsumed measure progress against the recorded starts, and
 * restorePositions and restoreLimits roll buffers back. Both copy methods shrink limits, so
 * restoreLimits is needed afterwards.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class MultiBufferView
{
  ByteBuffer target;
  ByteBuffer[] targets;
  private int startIndex;
  private int count;
  private int initialPosition;
  private int initialLimit;
  private int[] startPositions;
  private int[] startLimits;
  private int remaining = 0;
  /**
   * Stays true for the first constructor, where the single buffer must be writable; the second
   * constructor clears it, and then each array buffer in the slice must be writable instead.
   */
  private boolean readOnly = true;
  private static String[] strings = { decode(""), decode(""), decode("") };

  MultiBufferView(ByteBuffer[] buffers, int offset, int length, ByteBuffer buffer)
  {
    initialize(buffer, buffers, offset, length);
  }

  MultiBufferView(ByteBuffer buffer, ByteBuffer[] buffers, int offset, int length)
  {
    this.readOnly = false;

    initialize(buffer, buffers, offset, length);
  }

  private void initialize(ByteBuffer buffer, ByteBuffer[] buffers, int offset, int length)
  {
    if ((buffer == null) || (buffers == null))
      throw new IllegalArgumentException(strings[1]);
    // Comparing against buffers.length - length avoids overflow in offset + length; e.g. an array
    // of 5 with length 3 rejects offset 3 since 3 > 2.
    if ((offset < 0) || 
      (length < 0) || 
      (offset > buffers.length - length)) {
      throw new IndexOutOfBoundsException();
    }
    if ((this.readOnly) && (buffer.isReadOnly())) {
      throw new ReadOnlyBufferException();
    }
    this.initialPosition = buffer.position();
    this.initialLimit = buffer.limit();
    // Sized to the whole array, but only indexes from offset to offset + length - 1 are filled and
    // read.
    this.startPositions = new int[buffers.length];
    this.startLimits = new int[buffers.length];

    for (int i = offset; i < offset + length; i++) {
      if (buffers[i] == null) {
        throw new IllegalArgumentException(strings[0] + i + strings[2]);
      }if ((!this.readOnly) && (buffers[i].isReadOnly())) {
        throw new ReadOnlyBufferException();
      }
      this.remaining += buffers[i].remaining();

      this.startPositions[i] = buffers[i].position();
      this.startLimits[i] = buffers[i].limit();
    }
    this.target = buffer;
    this.targets = buffers;
    this.startIndex = offset;
    this.count = length;
  }

  void fillTarget(int amount)
  {
    for (int i = this.startIndex; (i < this.startIndex + this.count) && 
      (amount > 0); i++)
    {
      int j = Math.min(this.targets[i].remaining(), amount);
      // Clamping the limit makes put copy exactly j bytes; e.g. amount 10 over buffers with 4 and
      // 8 remaining copies 4, then 6 with the second limit cut to position + 6.
      this.targets[i].limit(this.targets[i].position() + j);
      this.target.put(this.targets[i]);
      amount -= j;
    }
  }

  void writeFrom(ByteBuffer source)
  {
    int i = source.remaining();

    int j = this.startIndex;
    while ((j < this.startIndex + this.count) && (i > 0))
    {
      int k = Math.min(this.targets[j].remaining(), i);
      // The same clamping on the source; e.g. 7 source bytes over slots with 3 and 9 free copy 3,
      // then 4.
      source.limit(source.position() + k);
      this.targets[j].put(source);
      i -= k;
      j++;
    }
    assert source.remaining() == 0;
  }

  /**
   * Set once at construction and not updated as bytes are copied.
   */
  int getRemaining() {
    return this.remaining;
  }

  int getBytesWritten() {
    return this.target.position() - this.initialPosition;
  }

  int getBytesConsumed() {
    int i = 0;
    for (int j = this.startIndex; j < this.startIndex + this.count; j++) {
      // Sums how far each slice buffer advanced from its recorded start position.
      i += this.targets[j].position() - this.startPositions[j];
    }
    return i;
  }

  /**
   * Limits are left as they are, so a full rollback also needs restoreLimits.
   */
  void restorePositions() {
    this.target.position(this.initialPosition);
    for (int i = this.startIndex; i < this.startIndex + this.count; i++)
      this.targets[i].position(this.startPositions[i]);
  }

  void restoreLimits()
  {
    this.target.limit(this.initialLimit);
    for (int i = this.startIndex; i < this.startIndex + this.count; i++)
      this.targets[i].limit(this.startLimits[i]);
  }

  // Unmasks every character with a repeating five-value key.
  private static String decode(String value)
  {
    char[] chars = value.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 72;
        break;
      case 1:
        key = 41;
        break;
      case 2:
        key = 19;
        break;
      case 3:
        key = 102;
        break;
      default:
        key = 102;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    return new String(chars).intern();
  }
}
