/*
 * Converts wiki-style plain text into HTML by passing every input line through a chain of Wikifier
 * objects, and through parseObject strips HTML back to rough plain text. format reads the input
 * line by line and runs each wikifier on the line in ascending priority order, each one receiving
 * the previous one's output. It then appends the result to the buffer with "\n" between lines.
 * Wikifiers keep state across lines (open paragraph, list stack, pre block, heading tree) and may
 * write closing markup straight into the buffer before the current line lands. cleanup is called
 * on each wikifier before the first line to reset that state and after the last line to close
 * whatever is still open.
 */
package com.nortetix.format;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A general-purpose conversion utility that uses the Format interface.
 * You can initialize an instance of this class with a number of Wikifiers
 * that will parse / convert particular elements of the processing session.
 *
 * The way to create an instance of this class is to create an instance of
 * Wikifier for each type of element that you'd like to wikify and instantiate
 * this class with an array of these instances.  Order does not matter, the
 * Wikifiers are sorted by their priority.
 *
 * Text between lines starting with &lt;pre&gt; and &lt;/pre&gt; is only
 * HTML-escaped and not wikified.
 */

public class WikiFormat extends Format {
    /**
     * Kept in ascending priority order by sortWikifiers; the default constructors fill it through
     * addWikifier, while the collection constructor replaces it with a copy.
     */
    private List<Wikifier> wikifiers = new LinkedList<Wikifier>();

    /**
     * Only ampersands and double quotes match; angle brackets are left for EscapeHtml's tag
     * handling.
     */
    public static final Pattern HTML_SPECIAL_CHARS = Pattern.compile("[&\"]");

    /** The HTML tags that are not escaped by default */
    public static final String[] ALLOWED_TAGS_DEFAULT = new String[]{
            "img", "a", "b", "br", "code", "div", "em", "i", "span", "strong", "h1", "h2", "h3", "h4", "h5", "h6", "address"};

    /**
     * Set by addWikifier; sortWikifiers sorts only while it is true.
     */
    private boolean needsSort;

    public WikiFormat() {
        this(ALLOWED_TAGS_DEFAULT, true);
    }

    /**
     * Sorted by priority, the default chain is PreWikifier (0), EscapeHtml and TrimWikifier (1),
     * ListWikifier and DefinitionListWikifier (5), BracketImageWikifier (7),
     * BracketHyperlinkWikifier (8), HeadingWikifier and HorizontalRuleWikifier (9),
     * ParagraphWikifier (10), Linkifier (11) and the bold PatternWikifier (15). Ties keep the
     * order added here because Collections.sort is stable.
     */
    public WikiFormat(String[] allowedTags, boolean generateTOC)
    {
        addWikifier(new HeadingWikifier(generateTOC));
        addWikifier(new ParagraphWikifier());
        addWikifier(new HorizontalRuleWikifier());
        addWikifier(new ListWikifier());
        addWikifier(new DefinitionListWikifier());
        addWikifier(new Linkifier());
        addWikifier(new PatternWikifier("**", "**", "<strong>", "</strong>"));
        // EscapeHtml lower-cases each tag before looking it up, so upper-case names in allowedTags
        // never match.
        Set<String> allowedTagsSet = new HashSet<String>(Arrays.asList(allowedTags));
        addWikifier(new EscapeHtml(allowedTagsSet));
        addWikifier(new TrimWikifier());
        addWikifier(new BracketImageWikifier());
        addWikifier(new BracketHyperlinkWikifier());
        addWikifier(new PreWikifier());
    }

    /**
     * needsSort stays false here, so these wikifiers run in the collection's own order unless
     * addWikifier is called later.
     */
    public WikiFormat(Collection<Wikifier> wikifiers) {
        this.wikifiers = new ArrayList<Wikifier>(wikifiers);
    }

    /**
     * Get a new instance that only leaves the code, div and span
     * HTML tags unescaped.
     *
     * @param generateTOC Tells whether the table of contents should be
     *  generated for each document.
     * @return a new instance
     */
    public static  WikiFormat getCreoleInstance(boolean generateTOC)
    {
        return new WikiFormat(new String[]{"code", "div", "span"}, generateTOC);
    }

    /**
     * The array is copied by the collection constructor, so later changes to the array are not
     * seen.
     */
    public WikiFormat(Wikifier... wikifiers) {
        this(Arrays.asList(wikifiers));
    }

    /**
     * Returns the internal list itself; entries added through it bypass addWikifier and so do not
     * set needsSort.
     */
    public List getWikifiers() {
        return wikifiers;
    }


    /**
     * A null object appends nothing. An InputStream is decoded with the platform default charset,
     * a Reader is used directly, and any other object is read from its toString(). pos is ignored.
     * readLine strips line terminators, so the output always uses "\n" between lines, and a
     * trailing newline in the input is dropped.
     */
    public StringBuffer format(Object obj, StringBuffer toAppendTo,
                               FieldPosition pos) {
        if (obj == null) {
            return toAppendTo;
        }

        Reader otherReader = obj instanceof InputStream
                ? new InputStreamReader(((InputStream) obj))
                : (obj instanceof Reader
                   ? ((Reader) obj)
                   : new StringReader(obj.toString()));

        BufferedReader reader = new BufferedReader(otherReader);

        // Reset the state of every wikifier without keeping any output
        int oldLength = toAppendTo.length();
        sortWikifiers();
        for (Wikifier wikifier : wikifiers) {
            // HeadingWikifier also depends on this first call, because it creates the root
            // table-of-contents entry that its wikify uses.
            wikifier.cleanup(toAppendTo);
            toAppendTo.setLength(oldLength);
        }

        try {
            String line;
            String lineSeparator = "";
            while ((line = reader.readLine()) != null) {

                sortWikifiers();
                for (Wikifier wikifier : wikifiers) {
                    // Some wikifiers also append to toAppendTo directly; that text lands before
                    // the current line and its separator, ending the previous line.
                    line = wikifier.wikify(line, toAppendTo);
                }
                toAppendTo.append(lineSeparator).append(line);
                // The separator precedes every line but the first, so n input lines give n-1
                // newlines.
                lineSeparator = "\n";
            }

            // Closes open paragraphs, lists, definition lists and pre blocks, and lets
            // HeadingWikifier insert the table of contents into the finished output.
            for (Wikifier wikifier : wikifiers) {
                wikifier.cleanup(toAppendTo);
            }
        } catch (IOException e) {
            // Reader failures surface as an unchecked RuntimeException wrapping the IOException.
            throw new RuntimeException(e);
        }
        return toAppendTo;
    }

    private void sortWikifiers() {
        // Collections.sort relies on compareTo, which orders by ascending getPriority.
        if (needsSort) Collections.sort(wikifiers);
    }

    /**
     * Returns a String built with regular expressions; pos is neither read nor updated. Everything
     * before <body> is dropped, and list items become "* text" lines. Style blocks and comments
     * are removed only when they sit on one line, since '.' does not match a line break. All
     * remaining tags are stripped, and runs of three or more newlines shrink to one blank line.
     */
    public Object parseObject(String source, ParsePosition pos) {
        int bodyIndex = source.indexOf("<body>");
        if (bodyIndex != -1) {
            source = source.substring(bodyIndex);
        }
        source = source.replaceAll("\\s*<li>(.*)</li>\\s*", "* $1\n");
        source = source.replaceAll("<style>.*</style>", "");
        source = source.replaceAll("<!--.*-->", "");
        // Runs before tag stripping so the blank line survives: "</h2>" becomes "</h2>\n\n" and
        // then loses the tag.
        source = source.replaceAll("</h([0-6])>", "</h$1>\n\n");
        source = source.replaceAll("<[^>]*>", "");
        source = source.replaceAll("\n\n\n+", "\n\n");
        return source;
    }

    public Object parseObject(String source) throws ParseException {
        // Overrides Format's version, which checks the parse position; this one forwards null and
        // never throws ParseException.
        return parseObject(source, null);
    }

    /**
     * Shared by EscapeHtml and PreWikifier. Example: a "b" & c becomes a &quot;b&quot; &amp; c.
     * The buffer starts at 110% of the input length to leave room for the longer entities.
     */
    private static String escapeHtml(String line)
    {
        Matcher m = HTML_SPECIAL_CHARS.matcher(line);
        StringBuffer buffer = new StringBuffer((int) (line.length() * 1.1));
        while (m.find()) {
            char c = m.group().charAt(0);
            String replacement = "&#" + ((int) c) + ";";
            if (c == '"') {
                replacement = "&quot;";
            }
            else if (c == '&') {
                replacement = "&amp;";
            }
            m.appendReplacement(buffer, replacement);

        }
        m.appendTail(buffer);

        line = buffer.toString();
        return line;
    }

    /**
     * Base class for {@link Wikifier} classes.
     */
    private static abstract class DefaultWikifier implements Wikifier
    {
        /**
         * No state by default; the stateful subclasses override this.
         */
        public void cleanup(StringBuffer toAppendTo)
        {
        }

        public int compareTo(Object o)
        {
            // Lower priorities sort first; for the priorities defined here (0 to 15) the
            // subtraction cannot overflow.
            return getPriority() - ((Wikifier) o).getPriority();
        }

    }

    /**
     * Wraps the text between a start and an end template in
     * the given start and end tags, replacing the templates.
     */
    public static class PatternWikifier extends DefaultWikifier {

        private String startTemplate;
        private String endTemplate;
        private String startTag;
        private String endTag;

        /**
         * @param startTemplate Start pattern
         * @param endTemplate End pattern
         * @param startTag Replaces the start pattern
         * @param endTag Replaces the end pattern
         */
        public PatternWikifier(String startTemplate, String endTemplate,
                               String startTag, String endTag)
        {
            super();
            this.startTemplate = startTemplate;
            this.endTemplate = endTemplate;
            this.startTag = startTag;
            this.endTag = endTag;

        }

        public String wikify(String line, StringBuffer toAppendTo)
        {
            return _wikifyFromIndex(line, 0);
        }

        /**
         * Replaces each complete start/end pair from left to right, recursing on the rest of the
         * line after every end template. A start without a matching end stays as text: a **b** c
         * **d becomes a <strong>b</strong> c **d. The text between the templates is not scanned
         * again, so pairs do not nest.
         */
        private String _wikifyFromIndex(String line, int fromIndex)
        {
            int startIndex = line.indexOf(startTemplate, fromIndex);
            if (startIndex != -1) {
                int endIndex = line.indexOf(endTemplate, startIndex + startTemplate.length());
                if (endIndex != -1) {
                    return line.substring(fromIndex, startIndex) +
                            startTag +
                            line.substring(startIndex + startTemplate.length(), endIndex) +
                            endTag + _wikifyFromIndex(line, endIndex + endTemplate.length());
                }
            }
            // At the top level the untouched line is returned without copying; recursive calls
            // return only the tail after the last pair.
            return fromIndex == 0 ? line : line.substring(fromIndex);
        }


        public int getPriority()
        {
            // Last in the default chain, so bold markers are converted on the otherwise finished
            // line.
            return 15;
        }
    }

    /**
     * Convert lines beginning with {@code "=..."} to heading (H1...H6) markup
     */
    public static class HeadingWikifier extends DefaultWikifier {
        /**
         * Group 1 is the run of leading equals signs giving the level. Group 2 is the text, which
         * must end in a non-'=' character and keeps the space before the closing run, so "== Intro
         * ==" gives level 2 and text "Intro ".
         */
        private static Pattern headingMatch = Pattern.compile("^(=+)\\s*(.*[^=])\\s*=+$");

        /**
         * Node of the heading tree behind the table of contents; the root has no parent and depth
         * 0, and each child sits one deeper than its parent.
         */
        public static class TOCEntry
        {
            /**
             * Shared by every instance and document: each non-filler entry takes the current value
             * as its id and increments it. HeadingWikifier.cleanup resets it to 0 only when
             * generating a table of contents.
             */
            private static int nextId;
            private int depth;
            private int id;
            private TOCEntry parent;
            private String text;
            private List<TOCEntry> children = new LinkedList<TOCEntry>();
            /**
             * Marks the root and entries that bridge skipped levels. They take nextId without
             * consuming it, so a filler shares its id with the real entry created right after it.
             */
            private boolean filler;

            public TOCEntry(TOCEntry parent, String text, boolean filler)
            {
                this.parent = parent;
                if (parent == null) {
                    this.depth = 0;
                }
                else {
                    this.depth = parent.depth + 1;
                    // Registering with the parent builds the tree that appendToBuffer walks.
                    parent.children.add(this);
                }
                this.text = text;
                this.filler = filler;
                id = nextId;
                if (!filler) {
                    nextId++;
                }
            }

            public void appendToBuffer(StringBuffer toAppendTo)
            {
                // A filler is shown only if it has siblings; otherwise its children print straight
                // into the enclosing list without an <ol> of their own. For == A == and == B ==
                // the root holds one filler with A and B under it, giving
                // <ol><li>A</li><li>B</li></ol> with links to section0 and section1.
                boolean visible = (parent != null) && (!filler || parent.children.size() > 1);
                if (visible) {
                    toAppendTo.append("<li><a href=\"#section").append(id).append("\">").append(text).append("</a>");
                }
                if (!children.isEmpty()) {
                    if (visible || parent == null) {
                        toAppendTo.append("<ol>");
                    }
                    Iterator iterator = children.iterator();
                    while (iterator.hasNext()) {
                        TOCEntry eachEntry = (TOCEntry) iterator.next();
                        eachEntry.appendToBuffer(toAppendTo);
                    }
                    if (visible || parent == null) {
                        toAppendTo.append("</ol>");
                    }
                }
                if (visible) {
                    toAppendTo.append("</li>");
                }
            }

            /**
             * From the latest entry it either adds fillers down to the depth just above the target
             * or climbs to the ancestor at that depth, then hangs the new entry there. Fillers
             * carry the text of the heading that caused them. Example: right after the root, a
             * level-3 heading adds fillers at depths 1 and 2 and then the entry at depth 3.
             */
            public TOCEntry createRelatedEntry(int depth, String text)
            {
                TOCEntry parentToAddTo = this;
                while (parentToAddTo.depth < (depth - 1)) {
                    parentToAddTo = new TOCEntry(parentToAddTo, text, true);
                }
                while (parentToAddTo.depth > (depth - 1)) {
                    parentToAddTo = parentToAddTo.parent;
                }
                return new TOCEntry(parentToAddTo, text, false);
            }

            public String toString()
            {
                return "" + depth + "/" + id + ": " + text;
            }
        }

        /**
         * Latest entry added; wikify uses it without a null check, so cleanup must have run once
         * to create the root.
         */
        private TOCEntry currentTocEntry;
        private boolean generateTOC;

        public HeadingWikifier(boolean generateTOC)
        {
            super();
            this.generateTOC = generateTOC;
        }

        public int getPriority()
        {
            return 9;
        }

        public String wikify(String line, StringBuffer toAppendTo)
        {
            Matcher m = headingMatch.matcher(line);
            if (m.matches()) {
                // Levels above six are capped, so ======= x ======= gives an h6 and a depth-6
                // entry.
                int headingType = Math.min(m.group(1).length(), 6);
                String headingText = m.group(2);
                currentTocEntry = currentTocEntry.createRelatedEntry(headingType, headingText);

                // The id attribute is the text with all non-word characters removed ("Intro "
                // becomes "Intro"). The numbered anchor appears only when a table of contents is
                // generated and matches the #sectionN links from appendToBuffer.
                line = "<h" + headingType + " id=\"" + headingText.replaceAll("\\W", "") + "\">" + headingText + "</h" + headingType + ">" +
                        (generateTOC ? "<a name=\"section" + currentTocEntry.id + "\"></a>" : "");
            }
            return line;
        }

        @Override
        public void cleanup(StringBuffer toAppendTo)
        {
            // Climbs back to the root and renders the tree only if at least two real headings were
            // numbered (nextId above 1). The result is inserted before the first "<h" in the
            // buffer, normally the first heading, or at the start if there is none. A fresh root
            // is always created at the end.
            if (generateTOC && currentTocEntry != null) {
                while (currentTocEntry.parent != null) {
                    currentTocEntry = currentTocEntry.parent;
                }
                if (TOCEntry.nextId > 1) {

                    StringBuffer tocContents = new StringBuffer();
                    tocContents.append("\n\n<div class=\"toc\"><h3>Contents</h3>\n");
                    currentTocEntry.appendToBuffer(tocContents);
                    tocContents.append("</div>\n\n");
                    int insertIndex = toAppendTo.indexOf("<h");
                    if (insertIndex == -1) {
                        insertIndex = 0;
                    }
                    toAppendTo.insert(insertIndex, tocContents.toString());
                }
                // Lets the next document number its sections from 0 again.
                TOCEntry.nextId = 0;
            }
            currentTocEntry = new TOCEntry(null, null, true);
        }

    }

    /**
     * Convert lines consisting solely of {@code "-------"} and convert
     * to {@code "<hr></hr>"}
     */
    public static class HorizontalRuleWikifier extends DefaultWikifier {
        /**
         * matches() needs the whole line to be five or more hyphens; TrimWikifier has already
         * removed surrounding space.
         */
        private static Pattern pattern = Pattern.compile("-----+");

        public String wikify(String line, StringBuffer toAppendTo)
        {
            if (pattern.matcher(line).matches()) {
                // The rule goes straight into the buffer ahead of this line's separator; the
                // emptied line then acts as a paragraph break for ParagraphWikifier.
                toAppendTo.append("<hr></hr>");
                return "";
            }
            return line;
        }

        public int getPriority()
        {
            return 9;
        }
    }

    /**
     * Wraps runs of lines that don't start with a tag in a paragraph;
     * an empty line or a line starting with a tag closes the paragraph.
     */
    public static class ParagraphWikifier extends DefaultWikifier {
        /**
         * 0 while no paragraph is open, 1 while one is.
         */
        private int mode = 0;

        protected static final int PRIORITY = 10;

        public int getPriority()
        {
            return PRIORITY;
        }

        public void cleanup(StringBuffer toAppendTo)
        {
            if (mode == 1) {
                toAppendTo.append("</p>");
                mode = 0;
            }
        }

        /**
         * Runs after the heading, list and link wikifiers, so lines they turned into markup start
         * with '<' and are neither wrapped nor continued. Example: "Hello", "world", "" gives
         * <p>Hello, then world, then </p> appended to the buffer before the empty line.
         */
        public String wikify(String line, StringBuffer toAppendTo)
        {
            switch (mode) {
                case 0:
                    if (line.length() > 0 && (line.charAt(0) != '<')) {
                        line = "<p>" + line;
                        mode = 1;
                    }
                    break;
                case 1:
                    if (line.length() == 0 || line.charAt(0) == '<') {
                        toAppendTo.append("</p>");
                        mode = 0;
                    }
                    break;
            }
            return line;
        }
    }

    /**
     * Format text in the form of {@code "* <item n>"} (or {@code "# <item n>"} for
     * ordered lists) into a list.
     * The number of markers gives the nesting level (2 markers = 2-level list, 3 markers = 3 levels, etc.)
     */
    public static class ListWikifier extends DefaultWikifier {
        private static Pattern pattern = Pattern.compile("^([*#]+)\\s*(.*)$");
        /**
         * Holds "ul" or "ol" for each open list; its size is the current nesting depth.
         */
        Stack<String> stack = new Stack<String>();

        public void cleanup(StringBuffer toAppendTo)
        {
            if (stack.isEmpty()) {
                return;
            }
            while (!stack.isEmpty()) {
                closeList(toAppendTo);
            }
        }

        public int getPriority()
        {
            return 5;
        }

        /**
         * Compares the marker count with the stack depth. Fewer markers close lists; more open one
         * list, typed by the first marker, with its first item; an equal count closes the previous
         * item and starts the next. Only one level opens per line. Example: "* a", "* b", "x"
         * gives <ul><li>a, then </li><li>b, then </li></ul> before x.
         */
        public String wikify(String line, StringBuffer toAppendTo)
        {
            Matcher m = pattern.matcher(line);
            int currentDepth = stack.size();
            int newDepth = 0;
            if (m.matches()) {
                newDepth = m.group(1).length();
                line = m.group(2);
            }

            if (newDepth < currentDepth) {
                for (int closures = (currentDepth - newDepth); closures > 0; closures--) {
                    closeList(toAppendTo);
                }
                // Back in a shallower list a new item starts; at depth 0 the plain line passes
                // through unchanged.
                line = newDepth > 0 ? "<li>" + line : line;
            }
            else if (newDepth > currentDepth) {
                String listType = m.group(1).charAt(0) == '#' ? "ol" : "ul";
                stack.push(listType);
                line = "<" + listType + "><li>" + line;
            }
            else if (currentDepth > 0) {
                toAppendTo.append("</li>");
                line = "<li>" + line;
            }
            return line;
        }

        private void closeList(StringBuffer toAppendTo)
        {
            // Closes the open item as well as the innermost list.
            toAppendTo.append("</li></").append(stack.pop()).append(">");
        }

    }


    /**
     * Escapes quotes and ampersands, and every HTML tag that is not in the set of allowed tags.
     */
    public static class EscapeHtml extends DefaultWikifier {
        /**
         * Lower-case tag names left unescaped; the no-argument constructor leaves it empty, so
         * every tag is escaped.
         */
        Set allowedTags;

        /**
         * Groups: optional closing slash, a tag name of letters or the digits 1 to 6, and the rest
         * up to '>' as attributes.
         */
        public static final Pattern ESCAPE_HTML_PATTERN = Pattern.compile("<(/?)([a-zA-Z1-6]+)([^>]*)>");

        public EscapeHtml()
        {
            allowedTags = new HashSet();
        }

        public Set getAllowedTags()
        {
            return allowedTags;
        }

        /**
         * @param allowedTags The lower case names of the tags that are not escaped
         * @throws IllegalArgumentException if allowedTags is {@code null}
         */
        public EscapeHtml(Set allowedTags)
        {
            super();
            if (allowedTags == null) {
                throw new IllegalArgumentException("allowedTags must not be null.");
            }
            this.allowedTags = allowedTags;
        }

        /**
         * Escapes & and " first, then handles tags. A tag not in allowedTags gets &lt; and &gt;,
         * while an allowed tag gets its &quot; back so attribute quoting still works. Example: <a
         * href="u"> stays as is, and <script src="x"> becomes &lt;script src=&quot;x&quot;&gt;.
         */
        public String wikify(String line, StringBuffer toAppendTo)
        {
            String result = escapeHtml(line);
            result = escapeNonAllowedHtmlTags(result);
            return result;
        }

        private String escapeNonAllowedHtmlTags(String line)
        {
            Matcher m = ESCAPE_HTML_PATTERN.matcher(line);
            StringBuffer buffer = new StringBuffer((int) (line.length() * 1.1));
            while (m.find()) {
                String slash = m.group(1);
                String tag = m.group(2);
                String attrs = m.group(3);
                String replacement = m.group(0);
                if (!allowedTags.contains(tag.toLowerCase())) {

                    replacement = "&lt;" + slash + tag + attrs + "&gt;";
                }
                else {
                    replacement = replacement.replaceAll("&quot;", "\"");
                }
                m.appendReplacement(buffer, replacement);
            }
            m.appendTail(buffer);

            line = buffer.toString();
            return line;
        }

        public int getPriority()
        {
            // Runs right after PreWikifier, so markup added by the later wikifiers is never
            // escaped.
            return 1;
        }
    }


    /**
     * Turns bare http and https URLs into hyperlinks.
     */
    public static class Linkifier extends DefaultWikifier {
        /**
         * Group 1 is the character before the URL and may not be a quote or '>'. That leaves URLs
         * already inside href="..." or directly after <a ...> alone. The URL may not end in
         * whitespace, ')' or '.'.
         */
        static Pattern pattern = Pattern.compile("([^\">])(https?://[^\\s]+[^\\s\\)\\.])");

        public String wikify(String line, StringBuffer toAppendTo)
        {
            line = pattern.matcher(" " + line).replaceAll("$1<a href=\"$2\">$2</a>").trim();
            return line;
        }

        public int getPriority()
        {
            return 11;
        }
    }

    public void addWikifier(Wikifier wikifier)
    {
        wikifiers.add(wikifier);
        needsSort = true;
    }

    /**
     * Placed after EscapeHtml in the default chain, so later wikifiers match on trimmed lines
     * while PreWikifier still sees the raw line.
     */
    public static class TrimWikifier extends DefaultWikifier {
        public String wikify(String line, StringBuffer toAppendTo)
        {
            return line.trim();
        }

        public int getPriority()
        {
            return 1;
        }
    }

    /**
     * Converts lines in the form {@code "; term : definition"} into a definition list.
     */
    public static class DefinitionListWikifier extends DefaultWikifier {
        /**
         * True while a <dl> is open.
         */
        boolean isInList;
        /**
         * The term runs up to the first ':' and keeps any space before it, so "; cat : pet" gives
         * term "cat " and definition "pet".
         */
        Pattern pattern = Pattern.compile(";\\s*([^:]+)\\s*:\\s*(.*)");

        public String wikify(String line, StringBuffer toAppendTo)
        {
            Matcher m = pattern.matcher(line);
            // lookingAt requires the ';' at the start; the first entry opens <dl>, and later ones
            // only add dt/dd pairs.
            if (m.lookingAt()) {
                String listStarter = isInList ? "" : "<dl>";
                line = listStarter + "<dt>" + m.group(1) + "</dt><dd>" + m.group(2) + "</dd>";
                isInList = true;
            }
            else {
                // Any non-matching line closes the list, appending </dl> before this line.
                cleanup(toAppendTo);
            }
            return line;
        }

        public void cleanup(StringBuffer toAppendTo)
        {
            if (isInList) {
                toAppendTo.append("</dl>");
                isInList = false;
            }
        }

        public int getPriority()
        {
            return 5;
        }

    }

    /**
     * Turns [name.jpg alt text] into <img alt="alt text" src="name.jpg"/>, matching the extension
     * case-insensitively. Priority 7 lets it take image brackets before BracketHyperlinkWikifier.
     */
    public static class BracketImageWikifier extends DefaultWikifier {
        private static final int PRIORITY = 7;

        public int getPriority()
        {
            return PRIORITY;
        }

        static Pattern pattern = Pattern.compile("\\[([\\S]+\\.(?:jpg|gif|png))\\s*([^\\]]*)\\]", Pattern.CASE_INSENSITIVE);

        public String wikify(String line, StringBuffer toAppendTo)
        {
            line = pattern.matcher(line).replaceAll("<img alt=\"$2\" src=\"$1\"/>");
            return line;
        }

    }

    public static class BracketHyperlinkWikifier extends DefaultWikifier {

        /**
         * Group 1 is the target up to the first whitespace, group 2 the optional text up to ']'.
         */
        private static Pattern pattern = Pattern.compile("\\[(\\S+)\\s*([^\\]]*)\\]");

        public int getPriority()
        {
            return 8;
        }

        public String wikify(String line, StringBuffer toAppendTo)
        {
            Matcher matcher = pattern.matcher(line);
            while (matcher.find()) {
                String linkText = matcher.group(2);
                if (linkText == null || linkText.length() == 0) {
                    linkText = matcher.group(1);
                }
                line = matcher.replaceFirst("<a href=\"$1\">" + Matcher.quoteReplacement(linkText) + "</a>");
                matcher.reset(line);
            }
            return line;
        }
    }

    /**
     * As the first wikifier it sees the untrimmed line, so a block opens only on a line beginning
     * with <pre or <PRE. Inside a block each line goes straight to the buffer with only & and "
     * escaped, and an empty line is returned in its place.
     */
    public static class PreWikifier extends DefaultWikifier
    {
        /**
         * True between an opening and a closing pre line.
         */
        private boolean isActive;
        /**
         * Held back until the first content line, or written by cleanup for an empty block; it is
         * copied unescaped, so its attributes pass through.
         */
        private String openingLine;

        public void cleanup(StringBuffer toAppendTo)
        {
            if (isActive) {
                appendOpeningLine(toAppendTo);
                toAppendTo.append("</pre>");
                isActive = false;
            }
        }

        private void appendOpeningLine(StringBuffer toAppendTo)
        {
            if (openingLine != null) {
                toAppendTo.append(openingLine).append("\n");
                openingLine = null;
            }
        }

        public String wikify(String line, StringBuffer toAppendTo)
        {
            if (line.startsWith("<pre") || line.startsWith("<PRE")) {
                isActive = true;
                openingLine = line;
                line = "";
            } else if (line.startsWith("</pre>") || line.startsWith("</PRE>"))  {
                // Ends the block through cleanup, which writes </pre>; the line itself becomes
                // empty, even when no block was open.
                cleanup(toAppendTo);
                line = "";
            }
            else if (isActive) {
                appendOpeningLine(toAppendTo);
                toAppendTo.append(escapeHtml(line));
                line = "";
            }
            return line;
        }

        public int getPriority()
        {
            return 0;
        }

    }

}
