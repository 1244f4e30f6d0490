/*
 * Reads single bytes and fixed-width big-endian numbers in sequence from a byte array. One stream
 * holds the position, so each call resumes where the last one stopped, and running out of bytes
 * raises IOException.
 */
package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Allows reading of integers from license payloads.
 */
public class ByteArrayParser {
  private final ByteArrayInputStream stream;

  public ByteArrayParser(byte[] payload) {
    stream = new ByteArrayInputStream(payload);
  }

  public Byte readByte() throws IOException {
    int value = stream.read();
    if (value == -1) {
      // end of stream.
      throw new IOException("No more bytes in payload.");
    }
    return (byte) value;
  }

  public Short readShort() throws IOException {
    return readNumber(2).shortValue();
  }

  public Integer readInteger() throws IOException {
    return readNumber(4).intValue();
  }

  public Integer readIntegerMidget() throws IOException {
    return readNumber(3).intValue();
  }

  public Long readLong() throws IOException {
    return readNumber(8).longValue();
  }

  private BigInteger readNumber(int length) throws IOException {
    byte[] bytes = new byte[length];
    // A short read, including -1 at end of stream, means fewer bytes remained than were asked for.
    int readLength = stream.read(bytes);
    if (readLength < length) {
      // end of stream.
      throw new IOException("No more bytes in payload");
    }
    // BigInteger reads the bytes as signed two's complement, so a set top bit gives a negative
    // value; for example, the three bytes FF FF FE read as -2.
    return new BigInteger(bytes);
  }

  public int bytesRemaining() throws IOException {
    return stream.available();
  }
}
