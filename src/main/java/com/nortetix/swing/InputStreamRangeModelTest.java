/*
 * Demonstrates an InputStreamRangeModel driving a JProgressBar. The button handler wraps a
 * synthetic stream of about 4.5 billion bytes in a model, installs that model on the bar, and
 * starts a background thread that drains it through a 64 KB buffer. When reading ends, the model
 * is closed and a task on the event thread shows a completion dialog and re-enables the button.
 * The handler and the background Runnable share the static fields model and button, so model must
 * be assigned before the thread starts.
 */
package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class InputStreamRangeModelTest
{
    static InputStreamRangeModel model;
    static private JButton button;

    public static void main(String[] args)
    {
        JFrame frame = new JFrame();

        frame.getContentPane().setLayout(new BorderLayout());

        final JProgressBar progressBar = new JProgressBar();

        button = new JButton("Download something big");

        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Disabling stops a second click from replacing the shared model while a read is
                // still running; the completion task turns it back on.
                button.setEnabled(false);

                // The size is larger than Integer.MAX_VALUE, so it only fits in a long.
                long bigsize = 4509715658l;
                model = new InputStreamRangeModel(new FakeInputStream(5000, bigsize), bigsize);

                progressBar.setModel(model);

                new Thread(readUrl).start();
            }
        });

        frame.getContentPane().add(button, BorderLayout.NORTH);
        frame.getContentPane().add(progressBar, BorderLayout.SOUTH);

        frame.pack();

        frame.setVisible(true);
    }

    static Runnable readUrl = new Runnable()
    {
        @Override
        public void run()
        {
            byte[] buffer = new byte[1024 * 64];

            try
            {
                try
                {
                    // The loop has no body because the reads are its only work; it stops when read
                    // returns -1 at end of stream.
                    while (model.read(buffer) != -1)
                    {
                    }
                }
                finally
                {
                    // The finally block closes the model even when a read throws, before the
                    // exception reaches the outer catch.
                    model.close();
                }

                // The dialog and the button change touch Swing components, so they are queued onto
                // the event dispatch thread instead of running on this worker thread.
                EventQueue.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JOptionPane.showMessageDialog(null, "Finished downloading");
                        button.setEnabled(true);
                    }
                });
            }
            catch (IOException e)
            {
                // Runnable.run cannot throw IOException, so the exception is wrapped and ends the
                // worker thread.
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Yields size bytes, all with the value 42, and sleeps 1 ms once per chunk of size /
     * milliseconds bytes, so about milliseconds pauses spread over the stream. With 4,509,715,658
     * bytes and 5000 ms, the chunk is 901,943 bytes, which gives roughly 5000 one-millisecond
     * sleeps.
     */
    static class FakeInputStream extends InputStream
    {
        int duration;
        long bytesRemaining;
        long chunksize;

        long nextPause;

        public FakeInputStream(int milliseconds, long size)
        {
            duration = milliseconds;
            bytesRemaining = size;
            chunksize = (bytesRemaining / duration);

            nextPause = bytesRemaining - chunksize;
        }

        @Override
        public int read() throws IOException
        {
            if (bytesRemaining <= 0)
                return -1;

            // A pause happens only once more than a chunk has been consumed since the previous
            // threshold. The threshold then moves one chunk further down.
            if (bytesRemaining < nextPause)
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    throw new RuntimeException(e);
                }
                nextPause = bytesRemaining - chunksize;
            }

            bytesRemaining--;
            return 42;
        }

        @Override
        public int read(byte[] bytes) throws IOException
        {
            // InputStream's bulk read calls read() once per byte, so the pause logic still applies
            // inside each buffer fill.
            return super.read(bytes);
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException
        {
            return super.read(bytes, offset, length);
        }

        @Override
        public int available() throws IOException
        {
            // available() must return an int, so a remaining count above Integer.MAX_VALUE is
            // clamped before the cast.
            long longResult = Math.min(bytesRemaining, Integer.MAX_VALUE);
            int result = (int) longResult;
            return result;
        }
    }
}
