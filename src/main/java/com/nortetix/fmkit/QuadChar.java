/*
 * Models four-character type codes for stored content, keeping each code's UTF-16LE bytes and, for
 * most predefined constants, a MIME type. forFilename maps a name's ending onto one of the
 * constants, and forMimeType reuses that mapping by turning the slash into a dot. Equality and
 * hashing rest only on the four characters, while isImage compares against the constants by
 * identity.
 */
package com.nortetix.fmkit;

import com.nortetix.Platform;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;

public final class QuadChar {

    public static final QuadChar FileName = new QuadChar('F', 'N', 'A', 'M');

    public static final QuadChar ImageJPEG = new QuadChar('J', 'P', 'E', 'G', "image/jpg");
    public static final QuadChar ImageTIFF = new QuadChar('T', 'I', 'F', 'F');
    public static final QuadChar ImageGIF = new QuadChar('G', 'I', 'F', 'f', "image/gif");
    public static final QuadChar ImagePng = new QuadChar('P', 'N', 'G', 'f', "image/png");
    public static final QuadChar ImageEPS = new QuadChar('E', 'P', 'S', ' ', "image/eps");
    public static final QuadChar ImagePICT = new QuadChar('P', 'I', 'C', 'T', "image/pict");
    public static final QuadChar ImageMETA = new QuadChar('M', 'E', 'T', 'A', "image/meta");
    public static final QuadChar ImageBMP = new QuadChar('B', 'M', 'P', ' ', "image/bmp");
    public static final QuadChar ImagePDF = new QuadChar('P', 'D', 'F', ' ', "application/pdf");
    public static final QuadChar ImageSize = new QuadChar('S', 'I', 'Z', 'E');

    public static final QuadChar FileData = new QuadChar('F', 'I', 'L', 'E');
    public static final QuadChar Unknown = new QuadChar('?', '?', '?', '?');
    public static final QuadChar ResourceFork = new QuadChar('F', 'O', 'R', 'K');
    public static final QuadChar Sound = new QuadChar('s', 'n', 'd', ' ');


    private final String typeString;
    /**
     * For the constants this holds eight bytes, two per character with the low byte first, so 'F'
     * becomes 0x46 then 0x00.
     */
    private final byte[] quadCharBytes;

    private String mimeType; //not used in hashCode or equals

    public QuadChar(char one, char two, char three, char four) {
        this(one, two, three, four, null);
    }

    public QuadChar(char one, char two, char three, char four, String mimeType) {
        typeString = new String(new char[] { one, two, three, four });
        try {
            // UTF-16LE is a standard charset every Java runtime must support, so the catch only
            // wraps a checked exception.
            quadCharBytes = typeString.getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Constants created without a MIME type, such as FileName or ImageTIFF, report
        // application/unknown.
        if (mimeType == null) {
            mimeType = "application/unknown";
        }
        this.mimeType = mimeType;
    }

    public QuadChar(String typeString) {
        // Only a length of exactly four is accepted, so "JPG" throws.
        if (typeString.length() != 4) {
            throw new IllegalArgumentException("You tried to create a "
                    + "QuadChar with a string of length: " + typeString.length());
        }
        this.typeString = typeString;
        try {
            quadCharBytes = typeString.getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String toString() {
        return typeString;
    }

    @NotNull
    public byte[] getQuadCharBytesUTF16LE() {
        return quadCharBytes;
    }

    /**
     * Matches equals: both use only the four characters, so two equal codes with different MIME
     * types hash alike.
     */
    public int hashCode() {
        return typeString.hashCode();
    }

    public boolean equals(Object obj) {
        return typeString.equals(((QuadChar)obj).typeString);
    }

    /**
     * Compares references, so new QuadChar("JPEG") is not an image even though it equals
     * ImageJPEG. TIFF, PDF and META never count, and EPS counts only when Platform.isMac() is
     * true.
     */
    public boolean isImage() {
        return this == QuadChar.ImageJPEG
            || this == QuadChar.ImageGIF
            || this == QuadChar.ImagePng
            || this == QuadChar.ImagePICT
            || (this == QuadChar.ImageEPS && Platform.isMac())
            || this == QuadChar.ImageBMP
            ;
    }

    public static QuadChar forFilename (String filename) {
        if (filename == null) throw new IllegalArgumentException("filename must not be null.");

        // Lowercasing makes the suffix checks case-insensitive, so "Photo.JPG" yields ImageJPEG.
        String low = filename.toLowerCase();

        if (low.endsWith("jpg") || low.endsWith("jpeg")) {
            return QuadChar.ImageJPEG;
        } else {
            if (low.endsWith("gif")) {
                return QuadChar.ImageGIF;
            } else if (low.endsWith("pdf")) {
                return QuadChar.ImagePDF;
            } else if (low.endsWith("png")) {
                return QuadChar.ImagePng;
            } else if (low.endsWith("bmp")) {
                return QuadChar.ImageBMP;
            } else if (low.endsWith("pict")) {
                return QuadChar.ImagePICT;
            } else if (low.endsWith("ps")) {
                return QuadChar.ImageEPS;
            } else {
                // Names with none of the listed endings fall back to FileData rather than Unknown.
                return QuadChar.FileData;
            }
        }
    }

    public String getMimeType() {
        return mimeType;
    }


    /**
     * @param mimeType like image/jpeg or application/pdf.
     *
     * @return the corresponding QuadChar
     */
    public static QuadChar forMimeType(String mimeType) {
        // Null or slashless input returns null rather than FileData. Otherwise "image/jpeg"
        // becomes "image.jpeg", which ends with jpeg and maps to ImageJPEG, while "text/plain"
        // maps to FileData.
        if (mimeType == null || mimeType.indexOf('/') == -1) return null;
        return QuadChar.forFilename(mimeType.replace('/','.'));
    }
}
