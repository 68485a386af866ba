// Stand-in for the web site a page comes from: serves the page's files (optionally throttled, like a
// slow network), answers the module's check_by_hash query and takes its multipart upload of a
// signed file with its signature.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

public final class PageServerStandIn {

    private static final String CHECK_BY_HASH = "/ru/files/check_by_hash/";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path folder;
    private final int bytesPerSecond;

    private PageServerStandIn(HttpServer server, Path folder, int bytesPerSecond) {
        this.server = server;
        this.folder = folder;
        this.bytesPerSecond = bytesPerSecond;
    }

    /** port 0 = any free port; bytesPerSecond 0 = unthrottled. */
    public static PageServerStandIn start(int port, File folder, int bytesPerSecond) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        PageServerStandIn site = new PageServerStandIn(server, folder.getCanonicalFile().toPath(), bytesPerSecond);
        server.createContext("/", site::handle);
        server.setExecutor(site.executor);
        server.start();
        return site;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && (path.equals(CHECK_BY_HASH) || path.equals(CHECK_BY_HASH.substring(0, CHECK_BY_HASH.length() - 1)))) {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                boolean exists = findByHashes(query.get("md5"), query.get("sha256")) != null;
                sendJson(exchange, 200, new JSONObject().put("exists", exists));
            } else if (method.equals("GET")) {
                serveFile(exchange, path);
            } else if (method.equals("POST")) {
                upload(exchange);
            } else {
                sendJson(exchange, 405, new JSONObject().put("error", "method not allowed"));
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (or the server is stopping): stop quietly
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException, InterruptedException {
        Path file = folder.resolve(path.substring(1)).normalize();
        if (Files.isDirectory(file)) {
            file = file.resolve("index.html");
        }
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            sendJson(exchange, 404, new JSONObject().put("error", "not found"));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".js") ? "text/javascript" : URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        long length = Files.size(file);
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            if (bytesPerSecond <= 0) {
                in.transferTo(out);
                return;
            }
            // a slow network: small chunks, each sent when the rate allows it
            byte[] buffer = new byte[Math.max(1, Math.min(4096, bytesPerSecond / 20))];
            long start = System.nanoTime();
            long sent = 0;
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
                out.flush();
                sent += read;
                long wait = start + sent * 1_000_000_000L / bytesPerSecond - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
            }
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            sendJson(exchange, 400, new JSONObject().put("error", "not multipart/form-data"));
            return;
        }
        Map<String, Part> parts = parseMultipart(exchange.getRequestBody().readAllBytes(),
                boundary.group(1) != null ? boundary.group(1) : boundary.group(2));
        if (text(parts, "token") == null || text(parts, "token").isEmpty()) {
            sendJson(exchange, 400, new JSONObject().put("error", "token missing"));
            return;
        }
        JSONObject answer = new JSONObject();
        Part filePart = parts.get("file");
        Path target;
        if (filePart != null && filePart.filename != null) {
            String name = filePart.filename.replaceAll(".*[/\\\\]", ""); // the name only, no folders
            if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                sendJson(exchange, 400, new JSONObject().put("error", "bad file name"));
                return;
            }
            target = folder.resolve("uploads").resolve(name);
            Files.createDirectories(target.getParent());
            Files.write(target, filePart.data);
            answer.put("fileReceived", true);
        } else {
            target = findByHashes(text(parts, "MD5"), text(parts, "SHA256"));
            if (target == null) {
                sendJson(exchange, 404, new JSONObject().put("error", "unknown file"));
                return;
            }
            answer.put("fileReceived", false);
        }
        answer.put("stored", relative(target));
        Part signature = parts.get("signature");
        if (signature != null) {
            Path sig = target.resolveSibling(target.getFileName() + ".sig");
            Files.write(sig, signature.data); // the Base64 text as received
            answer.put("signatureStored", relative(sig));
        }
        sendJson(exchange, 200, answer);
    }

    /**
     * The file under the folder (uploads included) with these hashes, or null. Like the module, the
     * hashes (lowercase hex) are taken over the Base64 text (java.util.Base64 basic encoder) of the
     * file's bytes, not over the raw bytes.
     */
    private Path findByHashes(String md5, String sha256) throws IOException {
        if (md5 == null || sha256 == null) {
            return null;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).sorted().filter(file -> {
                try {
                    byte[] base64 = Base64.getEncoder().encode(Files.readAllBytes(file));
                    return hex("MD5", base64).equalsIgnoreCase(md5) && hex("SHA-256", base64).equalsIgnoreCase(sha256);
                } catch (IOException e) {
                    return false;
                }
            }).findFirst().orElse(null);
        }
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String relative(Path file) {
        return folder.relativize(file).toString().replace(File.separatorChar, '/');
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static final class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    private static String text(Map<String, Part> parts, String name) {
        Part part = parts.get(name);
        return part == null ? null : new String(part.data, StandardCharsets.UTF_8);
    }

    /** Parts by name. Each part: "--boundary" CRLF, headers, CRLF CRLF, content, CRLF. */
    private static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n'; // so the first delimiter looks like the others
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 1 < data.length && data[at + delimiter.length] != '-') {
            int headersStart = at + delimiter.length;
            int contentStart = indexOf(data, headersEnd, headersStart);
            int next = contentStart < 0 ? -1 : indexOf(data, delimiter, contentStart + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(data, headersStart, contentStart - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null,
                        Arrays.copyOfRange(data, contentStart + 4, next)));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** args: port folder [bytesPerSecond]; runs until killed. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: PageServerStandIn <port> <folder> [bytesPerSecond]");
            System.exit(2);
        }
        PageServerStandIn site = start(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("http://127.0.0.1:" + site.getPort() + "/");
    }
}
