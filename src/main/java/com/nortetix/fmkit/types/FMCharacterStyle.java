/*
 * Models a text character style made of face bits, font id, size and an RGBA color. In plugin
 * deployments it is mirrored by a host-side object whose handle is cToken. Each setter caches its
 * value in a field. Unless FMType.ENVIRONMENT is WebService, the setter then sends the value to
 * the host with a PluginContext callback keyed by a CodeToParent code, writing the token before
 * the value. Face, font id and size getters read back from the host in plugin mode and from the
 * cached fields in web service mode.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FMCharacterStyle {
    /**
     * Flags from 0x100 upward hold the classic styles, and those below 0x100 hold the extended
     * text styles, so both sets can be combined into one int.
     */
    public static final int Face_Plain = 0;
    public static final int Face_Bold = 0x100;
    public static final int Face_Italic = 0x200;
    public static final int Face_Underline = 0x400;
    public static final int Face_Outline = 0x800;
    public static final int Face_Shadow = 0x1000;
    public static final int Face_Condense = 0x2000;
    public static final int Face_Extend = 0x4000;

    public static final int Face_Strikethrough = 0x1;
    public static final int Face_SmallCaps = 0x2;
    public static final int Face_Superscript = 0x4;
    public static final int Face_Subscript = 0x8;
    public static final int Face_Uppercase = 0x10;
    public static final int Face_Lowercase = 0x20;
    /**
     * 0x30 equals Uppercase plus Lowercase (0x10 + 0x20), so Titlecase has the same bits as both
     * of those set together.
     */
    public static final int Face_Titlecase = 0x30;
    public static final int Face_WordUnderline = 0x40;
    public static final int Face_DoubleUnderline = 0x80;
    /**
     * Covers every bit from 0x1 through 0x4000, which is the union of all the flags above.
     */
    public static final int Face_AllStyles = 0x7FFF;

    /**
     * Maps lower-case names to flags for parseStyles; "highlight" shares the Shadow bit, and
     * "plain" adds zero.
     */
    private static HashMap<String, Integer> textStylesByName = new HashMap<String, Integer>();
    static {
        textStylesByName.put("plain", Face_Plain);
        textStylesByName.put("strikethrough", Face_Strikethrough);
        textStylesByName.put("smallcaps", Face_SmallCaps);
        textStylesByName.put("superscript", Face_Superscript);
        textStylesByName.put("subscript", Face_Subscript);
        textStylesByName.put("uppercase", Face_Uppercase);
        textStylesByName.put("lowercase", Face_Lowercase);
        textStylesByName.put("titlecase", Face_Titlecase);
        textStylesByName.put("wordunderline", Face_WordUnderline);
        textStylesByName.put("doubleunderline", Face_DoubleUnderline);
        textStylesByName.put("bold", Face_Bold);
        textStylesByName.put("italic", Face_Italic);
        textStylesByName.put("underline", Face_Underline);
        textStylesByName.put("condense", Face_Condense);
        textStylesByName.put("extend", Face_Extend);
        textStylesByName.put("outline", Face_Outline);
        textStylesByName.put("shadow", Face_Shadow);
        textStylesByName.put("highlight", Face_Shadow);
    }

    /* Ivars */
    private int face, fontID, fontSize, red, green, blue, alpha;
    /**
     * Handle of the host-side style; it stays 0 when built in web service mode, and it is
     * package-private.
     */
    long cToken;
    private static final Logger log = Logger.getLogger(FMCharacterStyle.class.getName());

    /**
     * In web service mode no host object is created and cToken stays 0; otherwise the host returns
     * a new token.
     */
    public FMCharacterStyle( PluginContext p) {
        if( FMType.ENVIRONMENT == Environment.WebService) {
            return;
        }
        cToken = _createCharacterStyle(p);
    }

    /**
     * Delegates to this(p) first so that cToken exists before the three setters send it.
     */
    public FMCharacterStyle(int fontID, int face, int fontSize, PluginContext p) {
        this( p );
        setFontID(fontID, p );
        setFace(face, p);
        setFontSize(fontSize, p);
    }

    /**
     * Wraps an existing host style without a callback; the cached face, font, size and color
     * fields stay 0 until set.
     */
    public FMCharacterStyle(long cToken) {
        this.cToken = cToken;
    }

    private long _createCharacterStyle(PluginContext pluginContext) {
        return (long) pluginContext.callback(CodeToParent.createCharStyle, null, d -> d.readLong());
    }

    /**
     * Caches the face and then forwards it; the private overload is where the web service check
     * happens.
     */
    public void setFace(int face, PluginContext p) {
        this.face = face;
        setFace(cToken, face, p);
    }

    /**
     * A null string is treated as empty, which parses to 0, the Plain value.
     */
    public void setFaces(String faces, PluginContext p) {
        if (faces == null)
            faces = "";
        setFace(parseStyles(faces), p);
    }

    /**
     * Caches the size and sends it with the token through the same host call that setFontSize
     * uses.
     */
    public void setSize(int size, PluginContext p) {
        this.fontSize = size;
        setFontSize(cToken, size, p);
    }

    /**
     * Writes the token as a long and then the face as an int; no reply is read, so the result
     * reader is null.
     */
    private void setFace(long cToken, int face, PluginContext p) {
        if( FMType.ENVIRONMENT == Environment.WebService) {
            return;
        }

        p.callback(CodeToParent.setFace,
                o -> {
                    o.writeLong(cToken);
                    o.writeInt(face);
                },
                null);
    }

    public void setFontID(int fID, PluginContext p) {
        fontID = fID;
        if( FMType.ENVIRONMENT == Environment.WebService) {
            return;
        }
        setFontID(cToken, fontID, p);
    }

    /**
     * Sends the token and font id; this overload does no environment check itself, because its
     * public caller does.
     */
    private void setFontID(long cToken, int fontID, PluginContext p) {
        p.callback(CodeToParent.setFontID,
                o -> {
                    o.writeLong(cToken);
                    o.writeInt(fontID);
                },
                null);
    }

    public void setFontSize(int size, PluginContext p) {
        fontSize = size;
        if( FMType.ENVIRONMENT == Environment.WebService) {
            return;
        }
        setFontSize(cToken, size, p);
    }

    private void setFontSize(long cToken, int size, PluginContext p) {
        p.callback(CodeToParent.setFontSize,
                o -> {
                    o.writeLong(cToken);
                    o.writeInt(size);
                },
                null);
    }

    /**
     * Caches all four channels in every mode; the private overload returns before calling the host
     * when running as a web service.
     */
    public void setColor(int r, int g, int b, int alpha, PluginContext p) {
        this.red = r;
        this.green = g;
        this.blue = b;
        this.alpha = alpha;
        setColor(cToken, r, g, b, alpha, p);
    }

    private void setColor(long cToken, int r, int g, int b, int alpha, PluginContext p) {
        if( FMType.ENVIRONMENT == Environment.WebService) {
            return;
        }
        p.callback(CodeToParent.setColor,
                o -> {
                    o.writeLong(cToken);
                    o.writeInt(r);
                    o.writeInt(g);
                    o.writeInt(b);
                    o.writeInt(alpha);
                },
                null);
    }

    public int getFace( PluginContext p ) {
        return getFace(cToken, p);
    }

    private int getFontID(long cToken, PluginContext p) {
        return (int) p.callback(CodeToParent.getFontID, o -> o.writeLong(cToken), d -> d.readInt());
    }

    public int getFontID(PluginContext p) {
        if( FMType.ENVIRONMENT == Environment.WebService) {
            return fontID;
        }
        return getFontID( cToken, p);
    }

    /**
     * Web service mode answers from the cached field; plugin mode reads the host's current face,
     * which is the only source for a style built from a bare token.
     */
    private int getFace(long cToken, PluginContext p ) {
        if( FMType.ENVIRONMENT == Environment.WebService) {
            return face;
        }

        return (int) p.callback(CodeToParent.getFace,
                o -> o.writeLong(cToken),
                d -> d.readInt());
    }

    public int getFontSize(PluginContext p) {
        if( FMType.ENVIRONMENT == Environment.WebService) {
            return fontSize;
        }
        return getFontSize(cToken, p);
    }

    private int getFontSize(long cToken, PluginContext p) {
        return (int) p.callback(CodeToParent.getFontSize,
                o -> o.writeLong(cToken),
                d -> d.readInt());
    }

    /**
     * Splits on runs of plus signs and spaces and adds up each part's value. Known names map
     * through textStylesByName, and any other part is parsed as a decimal integer. For example,
     * "Bold+Italic" gives 0x100 + 0x200 = 0x300, and "bold 4" gives 0x104. Parts that fail both
     * checks are logged and skipped, including the empty part that a leading separator produces.
     * Values are added rather than OR-ed, so "bold bold" yields 0x200, which is the Italic bit.
     */
    private int parseStyles(String styles) {
        int styleCode = 0;
        if( styles != null && styles.length() > 0 ) {
            String[] bits = styles.split("[\\+ ]+");
            for (String b : bits) {
                // Lower-casing makes style names case-insensitive.
                Integer v = textStylesByName.get(b.toLowerCase());
                try {
                    if (v == null) {
                        styleCode += Integer.valueOf(b);
                    } else {
                        styleCode += v;
                    }
                }
                catch( NumberFormatException nfe ) {
                    log.log(Level.WARNING, "Invalid style: " + b);
                    // Ignore
                }

            }
        }
        return styleCode;
    }

    /**
     * Reports only the cached fields and never queries the host.
     */
    @Override
    public String toString() {
        return "FMCharacterStyle{" +
                "face=" + face +
                ", fontID=" + fontID +
                ", fontSize=" + fontSize +
                ", red=" + red +
                ", green=" + green +
                ", blue=" + blue +
                ", alpha=" + alpha +
                ", cToken=" + cToken +
                '}';
    }

    /**
     * Packs the cached channels as 0xRRGGBB and drops alpha; for example, red 255, green 128, blue
     * 0 gives 0xFF8000. It reads only cached fields, so a style built from a token alone reports
     * 0.
     */
    public int getColor() {
        return (red << 16) + (green << 8) + blue;
    }
}
