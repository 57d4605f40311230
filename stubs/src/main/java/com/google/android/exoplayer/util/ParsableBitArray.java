// Stand-in for ExoPlayer r1 (not served here): reads big-endian bit fields from a byte array.
package com.google.android.exoplayer.util;

public final class ParsableBitArray {

  public byte[] data;
  private int bitPosition;

  public ParsableBitArray(byte[] data) {
    this.data = data;
  }

  public void setPosition(int position) {
    bitPosition = position;
  }

  public void skipBits(int numBits) {
    bitPosition += numBits;
  }

  public boolean readBit() {
    return readBits(1) == 1;
  }

  /** Reads up to 32 bits, most significant first. */
  public int readBits(int numBits) {
    int value = 0;
    for (int i = 0; i < numBits; i++, bitPosition++) {
      value = (value << 1) | ((data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1);
    }
    return value;
  }
}
