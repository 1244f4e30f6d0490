/*
 * Pulls characters from the Reader into a char buffer, encodes them into a byte buffer, and serves
 * reads from that byte buffer. Malformed or unmappable characters are replaced instead of raising
 * an error.
 */
package com.nortetix.ftpeek;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * The bytes of a Reader's text in a given encoding (the platform's default if none), encoded as they are read.
 */
public class ReaderInputStream extends InputStream
{
    private final Reader reader;
    private final CharsetEncoder encoder;
    /**
     * 1024 chars are read per round; the 4096-byte buffer holds their encoding in common charsets.
     */
    private final CharBuffer chars = CharBuffer.allocate(1024);
    private final ByteBuffer bytes = ByteBuffer.allocate(4096);
    private boolean done;

    public ReaderInputStream(Reader reader)
    {
        this(reader, Charset.defaultCharset());
    }

    public ReaderInputStream(Reader reader, String encoding)
        throws UnsupportedEncodingException
    {
        this(reader, charsetForName(encoding));
    }

    private ReaderInputStream(Reader reader, Charset charset)
    {
        this.reader = reader;
        encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Flipped so that both buffers start with nothing remaining, which makes the first read
        // fill them.
        chars.flip();
        bytes.flip();
    }

    private static Charset charsetForName(String encoding)
        throws UnsupportedEncodingException
    {
        try
        {
            return Charset.forName(encoding);
        }
        catch (IllegalArgumentException e)
        {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    @Override
    public int read()
        throws IOException
    {
        byte[] b = new byte[1];
        // Masking maps a byte of -1 to 255, so data is never confused with end of stream.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len)
        throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        // Loops because a round can yield no bytes, for example when only a lone high surrogate
        // was read.
        while (!bytes.hasRemaining())
        {
            if (done)
            {
                return -1;
            }
            // encode the next chars; a high surrogate at the end stays in the buffer for the next round
            bytes.clear();
            chars.compact();
            boolean eof = reader.read(chars) == -1;
            chars.flip();
            // Passing eof lets the encoder treat leftover input as final, so a trailing lone
            // surrogate is replaced rather than kept.
            encoder.encode(chars, bytes, eof);
            if (eof)
            {
                // flush writes any bytes the encoder still holds; done then ends the stream once
                // those bytes are read.
                encoder.flush(bytes);
                done = true;
            }
            bytes.flip();
        }
        int n = Math.min(len, bytes.remaining());
        bytes.get(b, off, n);
        return n;
    }

    @Override
    public void close()
        throws IOException
    {
        reader.close();
    }
}
