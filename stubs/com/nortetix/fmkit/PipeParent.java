/* A plain stand-in for FileMaker Pro and its native plug-in part, which this machine lacks: it speaks the pipe
 * protocol of PipeChild (shared/gaps/fmkit-start.md §4) and answers the callbacks FTPeek's functions make. */
package com.nortetix.fmkit;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Stands in for FileMaker Pro and the native part of the plug-in. It starts {@link PipeChild} (or talks to one
 * over the given streams), sends init, records the functions the child registers, and runs calls typed in
 * FileMaker calculation style, e.g. {@code FTPeek_ConnectFTP ( "localhost:2121" ; "user" ; "secret" )}.
 *
 * <p>FileMaker's data lives here as opaque tokens (the longs the child holds) mapped to values: data slots, texts
 * and containers. Without a display the host is headless: application type 3 (FileMaker Server's, so no function
 * opens a window or a progress bar) and no GUI. With a display (this JVM is not headless) it is FileMaker Pro:
 * application type 1, GUI calls, the child is started with the display, errors are reported to it with onError,
 * and {@link #configure()} and {@link #showErrorDialog()} open the plug-in's dialogs. API version 62 (containers
 * are streamed, API 55 and later).</p>
 */
public class PipeParent {
    private static final Logger log = Logger.getLogger(PipeParent.class.getName());

    private static final short API_VERSION = 62;
    /** FileMaker Pro on a display, FileMaker Server (3) without one: the plug-in shows no window on a server. */
    private static final boolean IS_GUI = !GraphicsEnvironment.isHeadless();
    private static final String VERSION_STRING = IS_GUI ? "Pro 19.6.3" : "Server 19.6.3";
    private static final short APPLICATION_TYPE = IS_GUI ? (short) 1 : 3;
    private static final String QUAD_CHAR = "F3TP";
    private static final long THREAD_ID = 1;
    private static final long SESSION_ID = 0;
    private static final long FILE_ID = 0;
    private static final int TEXT = 1, NUMBER = 2, BINARY = 6;

    private final JackInputStream in;
    private final JackOutputStream out;
    private Process process;

    /** Registered functions by name; FileMaker function names ignore case. */
    private final Map<String, Function> functions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** FileMaker values by token; they live until the next call. */
    private final Map<Long, Object> tokens = new HashMap<>();
    private long nextToken = 1;
    /** The last error the child reported with onError and not yet shown: message, level, expired licence. */
    private String errorMessage;
    private int errorLevel;
    private boolean errorExpired;

    public PipeParent(InputStream fromChild, OutputStream toChild) {
        in = new JackInputStream(new BufferedInputStream(fromChild));
        out = new JackOutputStream(new BufferedOutputStream(toChild));
    }

    /**
     * Starts {@code java -cp <this JVM's classpath> com.nortetix.fmkit.PipeChild} and connects to it. The child's
     * stderr (its log) is copied to this process's stderr.
     */
    public static PipeParent startChild() throws IOException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-Djava.awt.headless=" + !IS_GUI,
            "-cp", System.getProperty("java.class.path"), PipeChild.class.getName()).start();
        Thread drain = new Thread(() -> {
            try (InputStream err = process.getErrorStream()) {
                int b;
                while ((b = err.read()) != -1) {
                    if (b != 11 && b != 12) { // PipeChild ends each log record with 0B 0C
                        System.err.write(b);
                    }
                    if (b == '\n' || err.available() == 0) {
                        System.err.flush();
                    }
                }
            } catch (IOException e) {
                log.fine("Stopped reading the child's stderr: " + e); // the child has ended
            }
        }, "PipeChild stderr");
        drain.setDaemon(true);
        drain.start();
        PipeParent parent = new PipeParent(process.getInputStream(), process.getOutputStream());
        parent.process = process;
        return parent;
    }

    /** Reads the child's handshake, sends init and records the functions the child registers. */
    public synchronized void init() throws IOException {
        String hello = in.readUTF();
        if (!"IMALIVE".equals(hello)) {
            throw new IOException("Expected IMALIVE from PipeChild, but received " + hello);
        }
        File logFile = new File(System.getProperty("java.io.tmpdir"), "PipeParent.log");
        header(CodeToChild.init);
        out.writeShort(API_VERSION);
        out.writeUTF16String(VERSION_STRING);
        out.writeLong(1); // instance id
        out.writeBoolean(false); // unsafe calls
        out.writeUTF16String(new File("").getAbsolutePath()); // path info
        out.writeUTF16String(logFile.getAbsolutePath());
        out.writeShort(APPLICATION_TYPE);
        out.writeInt((int) ProcessHandle.current().pid());
        end();
        int result = serveUntilFinished();
        tokens.clear();
        if (result != API_VERSION) {
            throw new IOException("PipeChild init failed (" + result + "); see its log and " + logFile);
        }
    }

    public synchronized List<String> getFunctionNames() {
        return new ArrayList<>(functions.keySet());
    }

    /**
     * Runs one call typed in FileMaker calculation style. Parameters: "quoted text" ("" inside is a quote),
     * numbers, empty parameters, and {@code container:/path/to/file} for a container holding that file.
     *
     * @return the result as FileMaker holds it (line breaks are CR); a container result is saved to a new file
     * whose path is returned; an empty result returns ""; a function that fails in the child returns "?"
     * @throws IllegalArgumentException if the line does not parse, names no registered function, or has a
     * parameter count the function does not take
     */
    public synchronized String call(String line) throws IOException {
        tokens.clear(); // the values of the last call
        String text = line.trim();
        int open = text.indexOf('(');
        String name = (open < 0 ? text : text.substring(0, open)).trim();
        Function function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException("No registered function " + name);
        }
        List<Long> params = new ArrayList<>();
        if (open >= 0) {
            if (!text.endsWith(")")) {
                throw new IllegalArgumentException("Missing ) at the end of " + text);
            }
            String inner = text.substring(open + 1, text.length() - 1);
            if (!inner.isBlank()) {
                StringBuilder param = new StringBuilder();
                boolean quoted = false;
                for (char c : inner.toCharArray()) {
                    if (c == '"') {
                        quoted = !quoted;
                    }
                    if (c == ';' && !quoted) {
                        params.add(token(parameter(param.toString().trim())));
                        param.setLength(0);
                    } else {
                        param.append(c);
                    }
                }
                params.add(token(parameter(param.toString().trim())));
            }
        }
        if (params.size() < function.minArgs || (function.maxArgs >= 0 && params.size() > function.maxArgs)) {
            throw new IllegalArgumentException(function.prototype + " takes " + function.minArgs
                + (function.maxArgs < 0 ? " or more" : function.maxArgs > function.minArgs ? " to " + function.maxArgs : "")
                + " parameters, not " + params.size());
        }
        Slot result = new Slot();
        long resultToken = token(result);

        header(CodeToChild.doFunction);
        out.writeShort(function.id);
        out.writeInt(params.size());
        for (long param : params) {
            out.writeLong(param);
        }
        out.writeLong(resultToken);
        out.writeBoolean(false); // unsafe calls
        out.writeBoolean(IS_GUI);
        end();
        int code = serveUntilFinished();
        if (code != 0) {
            log.warning(function.name + " returned FileMaker error " + code);
            return "?";
        }
        if (result.value instanceof Container) {
            return save((Container) result.value).toString();
        }
        return result.value == null ? "" : (String) result.value;
    }

    /** Sends configure, as FileMaker's plug-in preferences do; returns when the configuration dialog has closed. */
    public synchronized void configure() throws IOException {
        header(CodeToChild.configure);
        out.writeBoolean(false); // unsafe calls
        end();
        serveUntilFinished();
    }

    /** The message of the last error reported with onError and not yet shown, or null. */
    public synchronized String getErrorToShow() {
        return errorMessage;
    }

    /**
     * Sends showErrorDialog for the last error reported with onError, as FileMaker does after the call; returns when
     * the dialog has closed, false if there was no error to show.
     */
    public synchronized boolean showErrorDialog() throws IOException {
        if (errorMessage == null) {
            return false;
        }
        header(CodeToChild.showErrorDialog);
        out.writeUTF16String("FTPeek");
        out.writeUTF16String(errorMessage);
        out.writeInt(errorLevel);
        out.writeBoolean(errorExpired);
        end();
        errorMessage = null;
        serveUntilFinished();
        return true;
    }

    /** Sends shutdown, waits for the child to finish it, and ends the child process if this parent started it, as FileMaker does. */
    public synchronized void shutdown() throws IOException {
        header(CodeToChild.shutdown);
        out.writeBoolean(false); // unsafe calls
        end();
        serveUntilFinished();
        if (process != null) {
            process.destroy(); // as FileMaker does: the child ends by itself only on Windows
        }
    }

    /**
     * The user's start: starts the child, inits it, lists the registered functions, then runs the calls read one
     * a line from stdin and prints each result. The words {@code configure} and {@code showErrorDialog} open those
     * dialogs (with a display). At the end of input it shuts the child down.
     */
    public static void main(String[] args) throws IOException {
        PipeParent parent = startChild();
        try {
            parent.init();
            for (String name : parent.getFunctionNames()) {
                System.out.println(parent.functions.get(name).prototype);
            }
            System.out.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    if (line.trim().equalsIgnoreCase("configure")) {
                        parent.configure();
                    } else if (line.trim().equalsIgnoreCase("showErrorDialog")) {
                        System.out.println(parent.showErrorDialog() ? "" : "? No error to show");
                    } else {
                        System.out.println(parent.call(line).replace('\r', '\n'));
                    }
                } catch (IllegalArgumentException e) {
                    System.out.println("? " + e.getMessage());
                }
                System.out.flush();
            }
            parent.shutdown();
        } finally {
            parent.process.destroy();
        }
    }

    /** Makes the data slot for one typed parameter. */
    private Slot parameter(String typed) {
        Slot slot = new Slot();
        if (typed.isEmpty()) {
            return slot;
        }
        if (typed.startsWith("\"")) {
            if (typed.length() < 2 || !typed.endsWith("\"")) {
                throw new IllegalArgumentException("Unterminated text " + typed);
            }
            slot.value = typed.substring(1, typed.length() - 1).replace("\"\"", "\"");
        } else if (typed.startsWith("container:")) {
            Path path = Paths.get(typed.substring("container:".length()));
            String fileName = path.getFileName().toString();
            Container container = new Container(QuadChar.forFilename(fileName).toString(), fileName);
            try {
                Files.copy(path, container);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read the container file " + path + ": " + e, e);
            }
            slot.value = container;
        } else {
            try {
                new BigDecimal(typed);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a parameter: " + typed + " (use \"text\", a number, "
                    + "nothing, or container:/path/to/file)");
            }
            slot.value = typed;
            slot.number = true;
        }
        return slot;
    }

    private Path save(Container container) throws IOException {
        String name = new File(container.fileName).getName();
        Path file = Files.createTempDirectory("PipeParent-").resolve(name.isEmpty() ? "container" : name);
        try (OutputStream fileOut = Files.newOutputStream(file)) {
            container.writeTo(fileOut);
        }
        return file;
    }

    private void header(CodeToChild code) throws IOException {
        out.writeLong(THREAD_ID);
        out.writeLong(SESSION_ID);
        out.writeLong(FILE_ID);
        out.writeShort(code.ordinal());
        out.writeUTF16String(QUAD_CHAR);
    }

    private void end() throws IOException {
        out.writeByte(-1);
        out.flush();
    }

    private void expectSeparator() throws IOException {
        byte separator = in.readByte();
        if (separator != -1) {
            throw new IOException("Expected the separator -1 from PipeChild, but received " + separator);
        }
    }

    /** Answers the child's callbacks until it sends finished; returns the finished code. */
    private int serveUntilFinished() throws IOException {
        while (true) {
            in.readLong(); // thread id: one request at a time, always ours
            expectSeparator();
            short code = in.readShort();
            if (code == CodeToParent.finished.ordinal()) {
                int result = in.readInt();
                expectSeparator();
                return result;
            }
            ByteArrayOutputStream replyBytes = new ByteArrayOutputStream();
            answer(code, new JackOutputStream(replyBytes));
            header(CodeToChild.callbackResult);
            replyBytes.writeTo(out);
            end();
        }
    }

    /** Reads one callback's payload and separator, and writes its reply payload. */
    private void answer(short code, JackOutputStream reply) throws IOException {
        CodeToParent callback = code >= 0 && code < CodeToParent.values().length ? CodeToParent.values()[code] : null;
        if (callback == null) {
            skipUnknown(code);
            return;
        }
        switch (callback) {
            case registerFunction: {
                Function function = new Function();
                function.id = in.readShort();
                function.name = in.readUTF16String();
                function.prototype = in.readUTF16String();
                in.readUTF16String(); // description
                function.minArgs = in.readShort();
                function.maxArgs = in.readShort();
                in.readInt(); // flags
                functions.put(function.name, function);
                reply.writeShort(0);
                break;
            }
            case unregisterFunction: {
                short id = in.readShort();
                functions.values().removeIf(function -> function.id == id);
                reply.writeShort(0);
                break;
            }
            case evaluateExpression: {
                Slot slot = new Slot();
                if (in.readUTF16String().replaceAll("\\s", "").equalsIgnoreCase("Get(ApplicationVersion)")) {
                    slot.value = VERSION_STRING;
                }
                reply.writeShort(0);
                reply.writeLong(token(slot));
                break;
            }
            case createEmptyFmData:
                reply.writeLong(token(new Slot()));
                break;
            case isEmpty: {
                Object value = slot(in.readLong()).value;
                reply.writeBoolean(value == null || "".equals(value));
                break;
            }
            case getNativeType: {
                Slot slot = slot(in.readLong());
                reply.writeInt(slot.value instanceof Container ? BINARY : slot.number ? NUMBER : TEXT);
                break;
            }
            case getFmDataAsString:
                reply.writeUTF16String(slot(in.readLong()).text());
                break;
            case getDoubleData:
                reply.writeDouble(slot(in.readLong()).number());
                break;
            case getLongData:
                reply.writeLong((long) slot(in.readLong()).number());
                break;
            case setStringData: {
                Slot slot = slot(in.readLong());
                slot.value = in.readUTF16String();
                slot.number = false;
                break;
            }
            case getFmDataAsFmText:
                reply.writeLong(token(new StringBuilder(slot(in.readLong()).text())));
                break;
            case createFmText:
                reply.writeLong(token(new StringBuilder(in.readUTF16String())));
                break;
            case createEmptyFmText:
                reply.writeLong(token(new StringBuilder()));
                break;
            case getTextLength:
                reply.writeInt(text(in.readLong()).length());
                break;
            case readBytesFromFmText: {
                StringBuilder text = text(in.readLong());
                int offset = in.readInt();
                int count = in.readInt();
                reply.writeUTF16String(text.substring(offset, Math.min(offset + count, text.length())));
                break;
            }
            case writeFmTextToFmData: {
                StringBuilder text = text(in.readLong());
                Slot slot = slot(in.readLong());
                slot.value = text.toString();
                slot.number = false;
                break;
            }
            case getFmDataAsFmBinary: {
                Object value = slot(in.readLong()).value;
                reply.writeLong(token(value instanceof Container ? value : new Container("FILE", "")));
                break;
            }
            case getStreamCount:
                container(in.readLong());
                reply.writeInt(1); // a container here holds one stream
                break;
            case getStreamType: {
                Container container = container(in.readLong());
                in.readInt(); // stream index
                reply.writeUTF16String(container.type);
                break;
            }
            case getStreamSize: {
                Container container = container(in.readLong());
                in.readInt(); // stream index
                reply.writeInt(container.size());
                break;
            }
            case getStreamFnam:
                reply.writeUTF16String(container(in.readLong()).fileName);
                break;
            case getStreamData: {
                Container container = container(in.readLong());
                in.readInt(); // stream index
                int offset = in.readInt();
                int length = in.readInt();
                reply.write(container.chunk(offset, length));
                break;
            }
            case createFmBinaryWithContext: {
                String type = in.readUTF16String();
                reply.writeLong(token(new Container(type, in.readUTF16String())));
                break;
            }
            case appendFmBinaryWithContext: {
                Container container = container(in.readLong());
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                container.write(bytes);
                break;
            }
            case closeFmBinaryWithContext:
                container(in.readLong());
                break;
            case writeFmBinaryToFmData: {
                Slot slot = slot(in.readLong());
                slot.value = container(in.readLong());
                slot.number = false;
                break;
            }
            case onError:
                errorMessage = in.readUTF16String();
                errorLevel = in.readInt();
                errorExpired = in.readBoolean();
                break;
            case getFmWindowHandle:
                reply.writeLong(0);
                break;
            case showFauxWindow:
            case enableFmWindow:
            case disableFmWindow:
            case disableWindowManagement:
                break;
            default:
                skipUnknown(code);
                return;
        }
        expectSeparator();
    }

    /** Reads an unanswered callback up to its separator; the reply stays empty. */
    private void skipUnknown(short code) throws IOException {
        int skipped = 0;
        while (in.readByte() != -1) {
            skipped++;
        }
        String name = code >= 0 && code < CodeToParent.values().length ? CodeToParent.values()[code].name() : "?";
        log.warning("PipeParent does not answer callback " + code + " (" + name + ", " + skipped
            + " payload bytes); replying empty");
    }

    private long token(Object value) {
        tokens.put(nextToken, value);
        return nextToken++;
    }

    private Slot slot(long token) {
        return value(token, Slot.class, Slot::new);
    }

    private StringBuilder text(long token) {
        return value(token, StringBuilder.class, StringBuilder::new);
    }

    private Container container(long token) {
        return value(token, Container.class, () -> new Container("FILE", ""));
    }

    /** The value of a token; an unknown token is logged and read as an empty value, so the child still gets a reply. */
    private <T> T value(long token, Class<T> type, Supplier<T> empty) {
        Object value = tokens.get(token);
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        log.warning("PipeParent has no " + type.getSimpleName() + " for token " + token);
        return empty.get();
    }

    private static final class Function {
        short id;
        String name;
        String prototype;
        int minArgs;
        int maxArgs;
    }

    /** A FileMaker data slot: empty (null), text or a number kept as typed (String), or a container. */
    private static final class Slot {
        Object value;
        boolean number;

        String text() {
            return value instanceof Container ? ((Container) value).fileName : value == null ? "" : (String) value;
        }

        double number() {
            try {
                return value instanceof String ? Double.parseDouble(((String) value).trim()) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** A container holding one stream of the given type, with the file name FileMaker shows for it. */
    private static final class Container extends ByteArrayOutputStream {
        final String type;
        final String fileName;

        Container(String type, String fileName) {
            this.type = type;
            this.fileName = fileName;
        }

        byte[] chunk(int offset, int length) {
            return Arrays.copyOfRange(buf, offset, offset + length);
        }
    }
}
