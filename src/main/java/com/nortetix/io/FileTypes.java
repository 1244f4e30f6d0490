/*
 * Guesses a file's type from fixed byte signatures at its start and, for zip archives, from the
 * first entry inside them. Both stream methods mark the stream, read one chunk, pass it to the
 * byte-array check and reset in a finally block, so the stream is back at its start afterward. The
 * byte-array check is the shared core. On zip, the buffered-stream variant throws, while the
 * contents variant opens the archive and looks for an Office part name.
 */
package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileTypes {
    /**
     * 516 is the offset 512 used by the doc check plus its 4 signature bytes, the farthest any
     * check reads; as the mark limit it keeps reset valid after one full read.
     */
    private final static int LONGEST_CHUNK_NEEDED = 516;

    // Each of the *_HEADER variables contains the leading bytes of
    // an object of that type as a file.
    private static final byte[] PNG_HEADER  = {(byte)0x89, 0x50, 0x4E, 0x47};
    private static final byte[] PDF_HEADER  = {0x25, 0x50, 0x44, 0x46};
    private static final byte[] JPEG_HEADER = {(byte)0xff, (byte)0xd8, (byte)0xff};
    private static final byte[] GIF_HEADER  = {0x47, 0x49, 0x46, 0x38};
    private static final byte[] TIFF_BIGENDIAN    = {0x4D, 0x4D, 0x00, 0x2A};
    private static final byte[] TIFF_LITTLEENDIAN = {0x49, 0x49, 0x00, 0x2A};

    private static final byte[] DOC_BIGENDIAN    = {(byte)0xec, (byte)0xa5, (byte)0xc1, (byte)0x00};
    private static final byte[] DOC_LITTLEENDIAN = {(byte)0xa5, (byte)0xec, (byte)0x00, (byte)0xc1};

    private static final byte[] ZIP_ARCHIVE = {0x50, 0x4b, 0x03, 0x04};

    public static FileType guessTypeFromHeader(BufferedInputStream content) throws IOException, FullScanNeededException {
        content.mark(FileTypes.LONGEST_CHUNK_NEEDED);

        // Allocate & read in enough bytes for all header types above.
        try {
            byte[] header = new byte[FileTypes.LONGEST_CHUNK_NEEDED];
            // One read may return fewer than 516 bytes, or -1 on an empty stream; the count is
            // passed on so checks needing more bytes are skipped, and -1 gives unknown.
            int read = content.read(header);
            FileType result = guessTypeFromHeader(header, read);
            if (result == FileType.zip) {
                // Telling docx, pptx and xlsx apart needs the archive's entries, so the caller
                // must rescan; the finally still resets the stream before the exception leaves.
                throw new FullScanNeededException(FileType.zip);
            } else {
                return result;
            }
        } finally {
            content.reset();
        }
    }

    public static FileType guessTypeFromHeader(byte[] header, int numBytes) {
        // Each check first needs enough bytes: jpeg 3, the other signatures 4, doc 516, so a short
        // input can never be classed as doc.
        if (numBytes >= 3 && Arrays.equals(Arrays.copyOf(header, 3), JPEG_HEADER)) {
            return FileType.jpeg;
        }
        if (numBytes >= 4) {
            byte[] header_4 = Arrays.copyOf(header, 4);
            if (Arrays.equals(header_4, PNG_HEADER)) {
                return FileType.png;
            } else if (Arrays.equals(header_4, PDF_HEADER)) {
                return FileType.pdf;
            } else if (Arrays.equals(header_4, GIF_HEADER)) {
                return FileType.gif;
            }
            if (Arrays.equals(header_4, TIFF_BIGENDIAN) || Arrays.equals(header_4, TIFF_LITTLEENDIAN)) {
                return FileType.tiff;
            }

            if (Arrays.equals(header_4, ZIP_ARCHIVE)) {
                return FileType.zip;
            }

        }
        if (numBytes >= 516) {
            byte[] header_4 = new byte[4];
            // Bytes 512 to 515 are copied out and compared in either byte order.
            System.arraycopy(header, 512, header_4, 0, 4);
            if (Arrays.equals(header_4, DOC_BIGENDIAN) || Arrays.equals(header_4, DOC_LITTLEENDIAN)) {
                return FileType.doc;
            }
        }

        return FileType.unknown;
    }

    public static FileType guessTypeFromContents(InputStream content) throws IOException {
        try {
            // Wrapping adds mark and reset support; the outer finally closes whichever stream
            // content ends up holding.
            if (!content.markSupported()) {
                content = new BufferedInputStream(content);
            }
            content.mark(FileTypes.LONGEST_CHUNK_NEEDED);

            // Allocate & read in enough bytes for all header types above.
            try {
                byte[] header = new byte[FileTypes.LONGEST_CHUNK_NEEDED];
                int read = content.read(header);
                FileType result = guessTypeFromHeader(header, read);
                if (result == FileType.zip) {
                    // Detect based on zip contents!
                } else {
                    return result;
                }
            } finally {
                content.reset();
            }

            return guessTypeFromZip(new ZipInputStream(content));
        } finally {
            content.close();
        }
    }

    private static FileType guessTypeFromZip(ZipInputStream zipInputStream) throws IOException {
        ZipEntry entry = zipInputStream.getNextEntry();
        // Only the first entry is examined; another name first, or a listing naming none of the
        // three parts, gives unknown.
        if (entry != null && "[Content_Types].xml".equals(entry.getName())) {
            String textContents = IOUtils.inputStreamAsString(zipInputStream);
            // The parts are searched for in the order word, presentation, workbook, so the first
            // match decides.
            if (textContents.contains("PartName=\"/word/document.xml\"")) {
                return FileType.docx;
            } else if (textContents.contains("PartName=\"/ppt/presentation.xml\"")) {
                return FileType.pptx;
            } else if (textContents.contains("PartName=\"/xl/workbook.xml\"")) {
                return FileType.xlsx;
            }
        }

        return FileType.unknown;
    }
}
