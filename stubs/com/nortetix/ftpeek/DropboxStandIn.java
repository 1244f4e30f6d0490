/* A stand-in for the Dropbox API v2 (its api and content hosts) and its OAuth2 code flow, for trying and testing
 * DropboxModel offline: it serves a local folder as the Dropbox of one account. Only the endpoints DropboxModel calls.
 * Start it with  java -cp <classpath> com.nortetix.ftpeek.DropboxStandIn <folder> <port>  and run FTPeek with
 * -Dcom.nortetix.ftpeek.dropbox.baseUrl=http://127.0.0.1:<port> (see LocalDropboxRequestor). Not Dropbox's code. */
package com.nortetix.ftpeek;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The OAuth2 code flow: a GET on /oauth2/authorize?client_id=..&response_type=code answers with a code as plain
 * text (what Dropbox's page shows after the user agrees); /oauth2/token gives a token for a code this stand-in
 * issued to that client_id (Basic auth), once. The /2/ endpoints take only tokens it issued.
 */
public class DropboxStandIn
{
    private final static Logger log = Logger.getLogger(DropboxStandIn.class.getName());
    /** list_folder answers in pages of this many entries, so that list_folder/continue is used */
    private static final int PAGE_SIZE = 10;
    private static final String ACCOUNT_ID = "dbid:AAStandInAccountForFTPeekTries00001";

    private final Path root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> client_id
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Path> sessions = new ConcurrentHashMap<>(); // upload session id -> data so far

    /** Serves the folder on a localhost port (0 = a free one) until {@link #stop()}. */
    public DropboxStandIn(Path folder, int port) throws IOException
    {
        root = folder.toAbsolutePath().normalize();
        Files.createDirectories(root);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** The URL to give com.nortetix.ftpeek.dropbox.baseUrl, e.g. http://127.0.0.1:8080 */
    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 2)
        {
            System.err.println("usage: DropboxStandIn <folder> <port>");
            System.exit(2);
        }
        DropboxStandIn standIn = new DropboxStandIn(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Dropbox stand-in serving " + standIn.root + " at " + standIn.getBaseUrl());
        System.out.println("Run FTPeek with -Dcom.nortetix.ftpeek.dropbox.baseUrl=" + standIn.getBaseUrl()
                + "; open the auth URL with https://www.dropbox.com replaced by it to get a code.");
    }

    private void handle(HttpExchange x) throws IOException
    {
        try
        {
            String route = x.getRequestURI().getPath();
            if (route.equals("/oauth2/authorize"))
            {
                authorize(x);
                return;
            }
            if (route.equals("/oauth2/token"))
            {
                token(x);
                return;
            }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
            {
                reply(x, 401, error("invalid_access_token"));
                return;
            }
            String header = x.getRequestHeaders().getFirst("Dropbox-API-Arg");
            Map<String, Object> arg = parse(header != null ? header.getBytes(StandardCharsets.UTF_8) : x.getRequestBody().readAllBytes());
            switch (route)
            {
                case "/2/users/get_current_account": reply(x, 200, account()); break;
                case "/2/files/list_folder": listFolder(x, (String) arg.get("path"), 0); break;
                case "/2/files/list_folder/continue": listFolderContinue(x, (String) arg.get("cursor")); break;
                case "/2/files/get_metadata": getMetadata(x, (String) arg.get("path")); break;
                case "/2/files/download": download(x, (String) arg.get("path")); break;
                case "/2/files/upload": upload(x, arg); break;
                case "/2/files/upload_session/start": uploadSessionStart(x); break;
                case "/2/files/upload_session/append_v2": uploadSessionAppend(x, arg, null); break;
                case "/2/files/upload_session/finish": uploadSessionAppend(x, arg, map(arg.get("commit"))); break;
                case "/2/files/create_folder_v2": createFolder(x, (String) arg.get("path")); break;
                case "/2/files/delete_v2": delete(x, (String) arg.get("path")); break;
                case "/2/files/move_v2": move(x, (String) arg.get("from_path"), (String) arg.get("to_path")); break;
                default: reply(x, 404, "Unknown endpoint " + route);
            }
        }
        catch (Exception e)
        {
            log.log(Level.WARNING, "Dropbox stand-in failed on " + x.getRequestURI(), e);
            reply(x, 500, String.valueOf(e));
        }
        finally
        {
            x.close();
        }
    }

    // ---- OAuth2

    private void authorize(HttpExchange x) throws IOException
    {
        Map<String, String> query = form(x.getRequestURI().getRawQuery());
        String clientId = query.get("client_id");
        if (clientId == null || !"code".equals(query.get("response_type")))
        {
            reply(x, 400, "client_id and response_type=code are required");
            return;
        }
        String code = newId();
        codes.put(code, clientId);
        // The code is handed out at once as plain text, with no sign-in or consent step and no
        // redirect, unlike Dropbox, whose authorize URL shows a page where the user signs in and
        // agrees first.
        reply(x, 200, code);
    }

    private void token(HttpExchange x) throws IOException
    {
        Map<String, String> form = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String clientId = auth == null || !auth.startsWith("Basic ") ? form.get("client_id")
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
        String code = form.get("code");
        // The client secret after the colon in Basic auth and any redirect_uri are ignored here,
        // while Dropbox checks both.
        if (!"authorization_code".equals(form.get("grant_type")) || code == null || clientId == null
                || !clientId.equals(codes.remove(code)))
        {
            reply(x, 400, object("error", "invalid_grant", "error_description", "code doesn't exist or has expired"));
            return;
        }
        String token = newId() + newId();
        // Tokens stay valid until the server stops, although the reply says they expire in 14400
        // seconds; Dropbox rejects a short-lived token once that time has passed.
        tokens.add(token);
        reply(x, 200, object("access_token", token, "token_type", "bearer", "expires_in", 14400,
                "uid", "1", "account_id", ACCOUNT_ID));
    }

    private Map<String, Object> account()
    {
        // Always the same made-up account, whichever token was used.
        return object("account_id", ACCOUNT_ID,
                "name", object("given_name", "Stand", "surname", "In", "familiar_name", "Stand",
                        "display_name", "Stand In", "abbreviated_name", "SI"),
                "email", "stand-in@localhost", "email_verified", true, "disabled", false, "locale", "en",
                "referral_link", "http://127.0.0.1/referrals", "is_paired", false, "account_type", tag("basic"),
                "root_info", object(".tag", "user", "root_namespace_id", "1", "home_namespace_id", "1"));
    }

    // ---- files

    private void listFolder(HttpExchange x, String path, int from) throws IOException
    {
        Path dir = file(path);
        if (!Files.exists(dir))
        {
            reply(x, 409, error("path/not_found"));
            return;
        }
        if (!Files.isDirectory(dir))
        {
            reply(x, 409, error("path/not_folder"));
            return;
        }
        List<Path> children = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir))
        {
            stream.forEach(children::add);
        }
        children.sort(Comparator.comparing(Path::toString));
        List<Object> entries = new ArrayList<>();
        for (Path child : children.subList(Math.min(from, children.size()), Math.min(from + PAGE_SIZE, children.size())))
        {
            entries.add(metadata(child));
        }
        int next = from + entries.size();
        // The cursor holds only the next index and the path, so entries added or removed between
        // pages can shift the listing, and a continue after the last page never reports deletions;
        // a Dropbox cursor tracks changes, deletions included.
        String cursor = Base64.getUrlEncoder().encodeToString((next + "\n" + path).getBytes(StandardCharsets.UTF_8));
        reply(x, 200, object("entries", entries, "cursor", cursor, "has_more", next < children.size()));
    }

    private void listFolderContinue(HttpExchange x, String cursor) throws IOException
    {
        String[] parts;
        try
        {
            parts = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).split("\n", 2);
            Integer.parseInt(parts[0]);
        }
        catch (RuntimeException e)
        {
            reply(x, 409, error("reset"));
            return;
        }
        listFolder(x, parts[1], Integer.parseInt(parts[0]));
    }

    private void getMetadata(HttpExchange x, String path) throws IOException
    {
        Path p = file(path);
        if (!Files.exists(p))
        {
            reply(x, 409, error("path/not_found"));
            return;
        }
        // The root ("" or "/") gets folder metadata here, whereas Dropbox does not support
        // get_metadata on the root.
        reply(x, 200, metadata(p));
    }

    private void download(HttpExchange x, String path) throws IOException
    {
        Path p = file(path);
        if (!Files.isRegularFile(p))
        {
            reply(x, 409, error(Files.exists(p) ? "path/not_file" : "path/not_found"));
            return;
        }
        x.getResponseHeaders().add("Dropbox-API-Result", json(metadata(p)));
        x.getResponseHeaders().add("Content-Type", "application/octet-stream");
        long size = Files.size(p);
        x.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = x.getResponseBody())
        {
            Files.copy(p, out);
        }
    }

    private void upload(HttpExchange x, Map<String, Object> arg) throws IOException
    {
        Path data = Files.createTempFile("dropbox-upload-", null);
        try
        {
            try (InputStream in = x.getRequestBody())
            {
                Files.copy(in, data, StandardCopyOption.REPLACE_EXISTING);
            }
            // No size limit here, unlike Dropbox's 150 MB for a single upload call.
            commit(x, arg, data);
        }
        finally
        {
            Files.deleteIfExists(data);
        }
    }

    /** Moves the uploaded data to the commit's path, as its mode allows, and answers with the file's metadata. */
    private void commit(HttpExchange x, Map<String, Object> commit, Path data) throws IOException
    {
        Path target = file((String) commit.get("path"));
        // Any mode other than add overwrites: an update mode's rev is not compared, and autorename
        // and client_modified are ignored; Dropbox fails an update on a rev mismatch, renames on
        // autorename and keeps the given client_modified.
        boolean add = commit.get("mode") == null || "add".equals(tagOf(commit.get("mode")));
        if (Files.isDirectory(target) || (add && Files.exists(target)))
        {
            String conflict = Files.isDirectory(target) ? "folder" : "file";
            reply(x, 409, object("error_summary", "path/conflict/" + conflict + "/..",
                    "error", object(".tag", "path", "reason", object(".tag", "conflict", "conflict", tag(conflict)),
                            "upload_session_id", "")));
            return;
        }
        Files.createDirectories(target.getParent());
        Files.copy(data, target, StandardCopyOption.REPLACE_EXISTING);
        reply(x, 200, metadata(target));
    }

    private void uploadSessionStart(HttpExchange x) throws IOException
    {
        String id = newId();
        Path data = Files.createTempFile("dropbox-session-", null);
        try (InputStream in = x.getRequestBody())
        {
            Files.copy(in, data, StandardCopyOption.REPLACE_EXISTING);
        }
        sessions.put(id, data);
        reply(x, 200, object("session_id", id));
    }

    /** append_v2 (commit == null) and finish: the cursor's offset must be the size of the data so far. */
    private void uploadSessionAppend(HttpExchange x, Map<String, Object> arg, Map<String, Object> commit) throws IOException
    {
        Map<String, Object> cursor = map(arg.get("cursor"));
        Path data = sessions.get((String) cursor.get("session_id"));
        String prefix = commit == null ? "" : "lookup_failed/";
        if (data == null)
        {
            reply(x, 409, error(prefix + "not_found"));
            return;
        }
        long size = Files.size(data);
        if (((Number) cursor.get("offset")).longValue() != size)
        {
            Map<String, Object> wrong = object(".tag", "incorrect_offset", "correct_offset", size);
            reply(x, 409, object("error_summary", prefix + "incorrect_offset/..",
                    "error", commit == null ? wrong : object(".tag", "lookup_failed", "lookup_failed", wrong)));
            return;
        }
        try (InputStream in = x.getRequestBody(); OutputStream out = Files.newOutputStream(data, StandardOpenOption.APPEND))
        {
            in.transferTo(out);
        }
        if (commit == null)
        {
            reply(x, 200, (Object) null);
            return;
        }
        sessions.remove((String) cursor.get("session_id"));
        try
        {
            commit(x, commit, data);
        }
        finally
        {
            Files.deleteIfExists(data);
        }
    }

    private void createFolder(HttpExchange x, String path) throws IOException
    {
        Path dir = file(path);
        if (Files.exists(dir))
        {
            reply(x, 409, error("path/conflict/" + (Files.isDirectory(dir) ? "folder" : "file")));
            return;
        }
        // autorename is ignored, so an existing path always conflicts, while Dropbox picks a new
        // name when it is set.
        Files.createDirectories(dir);
        reply(x, 200, object("metadata", metadata(dir)));
    }

    private void delete(HttpExchange x, String path) throws IOException
    {
        Path p = file(path);
        if (!Files.exists(p) || p.equals(root))
        {
            reply(x, 409, error("path_lookup/not_found"));
            return;
        }
        Map<String, Object> metadata = metadata(p);
        try (Stream<Path> all = Files.walk(p))
        {
            for (Path each : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator)
            {
                Files.delete(each);
            }
        }
        reply(x, 200, object("metadata", metadata));
    }

    private void move(HttpExchange x, String fromPath, String toPath) throws IOException
    {
        Path from = file(fromPath);
        Path to = file(toPath);
        if (!Files.exists(from) || from.equals(root))
        {
            reply(x, 409, error("from_lookup/not_found"));
            return;
        }
        if (Files.exists(to))
        {
            reply(x, 409, error("to/conflict/" + (Files.isDirectory(to) ? "folder" : "file")));
            return;
        }
        Files.createDirectories(to.getParent());
        // autorename is ignored, so an existing destination always conflicts; Dropbox renames when
        // it is set.
        Files.move(from, to);
        reply(x, 200, object("metadata", metadata(to)));
    }

    // ---- paths and metadata

    /** The file for a Dropbox path ("" is the root); a path that leaves the folder fails. */
    private Path file(String path)
    {
        // Lookups follow the local file system's case rules, while Dropbox paths are
        // case-insensitive on every platform.
        Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(root)) throw new IllegalArgumentException("Path outside the folder: " + path);
        return p;
    }

    private Map<String, Object> metadata(Path p) throws IOException
    {
        String display = "/" + root.relativize(p).toString().replace('\\', '/');
        String name = p.getFileName().toString();
        // The id comes from the path, so a moved or renamed entry gets a new id; Dropbox keeps a
        // file's id across moves.
        String id = "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(display.toLowerCase().getBytes(StandardCharsets.UTF_8));
        if (Files.isDirectory(p))
        {
            return object(".tag", "folder", "name", name, "id", id, "path_lower", display.toLowerCase(), "path_display", display);
        }
        Instant modified = Files.getLastModifiedTime(p).toInstant();
        String date = modified.truncatedTo(ChronoUnit.SECONDS).toString();
        // There is no content_hash, which Dropbox's file metadata carries; the rev and both dates
        // all come from the file's modification time.
        return object(".tag", "file", "name", name, "id", id, "client_modified", date, "server_modified", date,
                "rev", String.format("%015x", modified.toEpochMilli()), "size", Files.size(p),
                "path_lower", display.toLowerCase(), "path_display", display, "is_downloadable", true);
    }

    // ---- JSON and replies

    /** Dropbox's error form: "a/b/c" → {"error_summary":"a/b/c/..","error":{".tag":"a","a":{".tag":"b","b":{".tag":"c"}}}} */
    private static Map<String, Object> error(String summary)
    {
        String[] tags = summary.split("/");
        Map<String, Object> error = tag(tags[tags.length - 1]);
        for (int i = tags.length - 2; i >= 0; i--)
        {
            error = object(".tag", tags[i], tags[i], error);
        }
        return object("error_summary", summary + "/..", "error", error);
    }

    private static Map<String, Object> tag(String tag)
    {
        return object(".tag", tag);
    }

    private static String tagOf(Object union)
    {
        return union instanceof Map ? (String) ((Map<?, ?>) union).get(".tag") : (String) union;
    }

    private static Map<String, Object> object(Object... keysAndValues)
    {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o)
    {
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> parse(byte[] json) throws IOException
    {
        if (json.length == 0) return new LinkedHashMap<>();
        try (JsonParser parser = new JsonFactory().createParser(json))
        {
            parser.nextToken();
            Object value = read(parser);
            return value instanceof Map ? map(value) : new LinkedHashMap<>();
        }
    }

    private static Object read(JsonParser p) throws IOException
    {
        switch (p.currentToken())
        {
            case START_OBJECT:
                Map<String, Object> map = new LinkedHashMap<>();
                while (p.nextToken() != JsonToken.END_OBJECT)
                {
                    String key = p.getCurrentName();
                    p.nextToken();
                    map.put(key, read(p));
                }
                return map;
            case START_ARRAY:
                List<Object> list = new ArrayList<>();
                while (p.nextToken() != JsonToken.END_ARRAY)
                {
                    list.add(read(p));
                }
                return list;
            case VALUE_STRING: return p.getText();
            case VALUE_NUMBER_INT: return p.getLongValue();
            case VALUE_NUMBER_FLOAT: return p.getDoubleValue();
            case VALUE_TRUE: return true;
            case VALUE_FALSE: return false;
            default: return null;
        }
    }

    /** JSON with every non-ASCII character escaped, so that it also fits in a header. */
    private static String json(Object o)
    {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map)
        {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
            {
                b.append(b.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (o instanceof List)
        {
            StringBuilder b = new StringBuilder("[");
            for (Object e : (List<?>) o)
            {
                b.append(b.length() > 1 ? "," : "").append(json(e));
            }
            return b.append(']').toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray())
        {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void reply(HttpExchange x, int status, Object body) throws IOException
    {
        boolean text = body instanceof String;
        byte[] bytes = (text ? (String) body : json(body)).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", text ? "text/plain; charset=utf-8" : "application/json");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String encoded)
    {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return form;
        for (String pair : encoded.split("&"))
        {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private String newId()
    {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
