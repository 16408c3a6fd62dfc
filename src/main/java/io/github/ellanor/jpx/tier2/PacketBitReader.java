/*
 * Supplies packet-header parsing with bits taken most-significant first from a bounded byte range,
 * dropping the stuffed top bit of any byte that follows 0xFF. init sets the range and must come
 * before any read. readBit and read pull bits through a two-byte window, alignToByte closes a
 * header, and bytesRead tells the caller where the header ended.
 */
package io.github.ellanor.jpx.tier2;

/**
 * Packet-header bit-stage: reads MSB-first bits, but after any 0xFF byte the next byte contributes
 * only 7 bits (its MSB is a stuffed 0). No EOF marker appears and an exhausted stream just yields
 * more 0-bits, so running past the end flags an overrun instead of throwing.
 */
public final class PacketBitReader {
  private byte[] data;
  private int start;
  private int end; // exclusive end of the header region
  /**
   * bp is the next byte to fetch. buf keeps the previous and current byte in its low 16 bits, so
   * byteIn can test whether the previous byte was 0xFF. ct counts the unread bits of the current
   * byte.
   */
  private int bp;
  private int buf;
  private int ct;
  private boolean overrun;

  /** Reads {@code length} bytes of {@code data} starting at {@code offset}; never reads past it. */
  public void init(byte[] data, int offset, int length) {
    if (offset < 0 || length < 0 || offset + length > data.length) {
      throw new IllegalArgumentException(
          "header " + offset + "+" + length + " outside " + data.length);
    }
    this.data = data;
    this.start = offset;
    this.end = offset + length;
    bp = offset;
    buf = 0;
    ct = 0;
    overrun = false;
  }

  private boolean byteIn() {
    // The shift leaves only the previous byte in the high half, so after an 0xFF the window reads
    // 0xFF00 and the new byte yields 7 bits. ct is set before the bounds test, so once the range
    // is exhausted later reads return zeros from the empty low byte.
    buf = (buf << 8) & 0xFFFF;
    ct = buf == 0xFF00 ? 7 : 8;
    if (bp >= end) {
      overrun = true;
      return false;
    }
    buf |= data[bp++] & 0xFF;
    return true;
  }

  /** Reads one bit (0/1); past the end it yields 0s and {@link #overrun} becomes true. */
  public int readBit() {
    if (ct == 0) {
      byteIn();
    }
    ct--;
    return (buf >>> ct) & 1;
  }

  /** Reads {@code n} bits MSB-first as an unsigned value (1..32); fully consumes 32-bit values. */
  public int read(int n) {
    if (n <= 0 || n > 32) {
      throw new IllegalArgumentException("bit count " + n);
    }
    int v = 0;
    // The first bit read lands highest. For n = 32 it lands in the int's sign bit, so the result
    // must be treated as unsigned.
    for (int i = n - 1; i >= 0; i--) {
      v |= readBit() << i;
    }
    return v;
  }

  /**
   * Aligns to a byte boundary at the end of a packet header, consuming the stuffed byte that
   * follows a trailing 0xFF. Returns false if that byte runs past the header region (truncated
   * header).
   */
  public boolean alignToByte() {
    // A trailing 0xFF means the next byte carries the stuffed bit and still belongs to the header,
    // so it is fetched and counted by bytesRead.
    if ((buf & 0xFF) == 0xFF) {
      if (!byteIn()) {
        return false;
      }
    }
    // Discards the rest of the current byte, so the next readBit starts on a fresh byte.
    ct = 0;
    return true;
  }

  /** Bytes consumed from {@code start} through the fetch cursor (the aligned header total). */
  public int bytesRead() {
    // bp already points past the last fetched byte, so after alignToByte this equals the header's
    // length.
    return bp - start;
  }

  public boolean overrun() {
    return overrun;
  }
}
