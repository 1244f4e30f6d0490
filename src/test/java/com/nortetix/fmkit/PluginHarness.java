package com.nortetix.fmkit;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hosts the plug-in inside the test JVM: one PipeChild per JVM, driven by a {@link PipeParent} over in-memory
 * pipes. Tests call e.g. {@code PluginHarness.plugin().call("FTPeek_Version")}.
 *
 * <p>PipeChild binds System.in/System.out when its class loads, and calls System.exit in places (end of input,
 * shutdown), so the harness never sends shutdown and never closes the pipes; the child ends with the JVM.</p>
 */
public final class PluginHarness {
    private static PipeParent plugin;
    private static RuntimeException failure;

    private PluginHarness() {
    }

    /** text as a FileMaker calculation literal, in quotes */
    public static String q(Object text) {
        return "\"" + text.toString().replace("\"", "\"\"") + "\"";
    }

    /** a call's result is ERROR, and FTPeek_LastError holds the message part */
    public static void assertError(String result, String messagePart) throws IOException {
        assertEquals("ERROR", result);
        String lastError = plugin().call("FTPeek_LastError");
        assertTrue(lastError.contains(messagePart), lastError);
    }

    public static synchronized PipeParent plugin() {
        if (failure != null) {
            throw failure;
        }
        if (plugin == null) {
            try {
                Pipe toChild = new Pipe();
                Pipe fromChild = new Pipe();
                InputStream systemIn = System.in;
                PrintStream systemOut = System.out;
                System.setIn(toChild.input);
                System.setOut(new PrintStream(new BufferedOutputStream(fromChild.output), false));
                try {
                    // Loads PipeChild, which binds the pipes and writes its handshake.
                    Class.forName(PipeChild.class.getName());
                } finally {
                    System.setIn(systemIn);
                    System.setOut(systemOut);
                }
                Thread child = new Thread(() -> {
                    try {
                        PipeChild.main(new String[0]);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }, "PipeChild main");
                child.setDaemon(true); // its dispatch thread inherits this
                child.start();
                PipeParent parent = new PipeParent(fromChild.input, toChild.output);
                parent.init();
                plugin = parent;
            } catch (IOException e) {
                failure = new UncheckedIOException(e);
                throw failure;
            } catch (ClassNotFoundException | RuntimeException | Error e) {
                failure = new IllegalStateException("PipeChild did not start", e);
                throw failure;
            }
        }
        return plugin;
    }

    /**
     * An in-memory pipe. Unlike PipedInputStream it does not care which threads write and read (PipeChild writes
     * from its worker threads, tests from theirs), and it never blocks a writer.
     */
    private static final class Pipe {
        private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) {
                chunks.add(new byte[]{(byte) b});
            }

            @Override
            public void write(byte[] b, int off, int len) {
                if (len > 0) {
                    chunks.add(Arrays.copyOfRange(b, off, off + len));
                }
            }
        };

        final InputStream input = new InputStream() {
            private byte[] chunk = new byte[0];
            private int position;

            @Override
            public synchronized int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (position == chunk.length) {
                    try {
                        chunk = chunks.take();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while reading the pipe", e);
                    }
                    position = 0;
                }
                int count = Math.min(len, chunk.length - position);
                System.arraycopy(chunk, position, b, off, count);
                position += count;
                return count;
            }

            @Override
            public synchronized int available() {
                return chunk.length - position;
            }
        };
    }
}
