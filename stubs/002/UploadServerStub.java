/*
 * Stand-in for the cloud upload API of the 002_lanvodex device agent (Config.s3UploadFileAPI,
 * util/S3FileUtil.uploadFile). It listens on 127.0.0.1:<port>, takes any POST with a
 * multipart/form-data body (fields bucketName, keyName, isPublic, myFile), stores the myFile content
 * as <folder>/<keyName> (a keyName leaving the folder is refused with 400), prints each upload and
 * answers 200.
 * Start:
 *   java stubs/002/UploadServerStub.java [port, default 8090] [folder, default ./uploads]
 *   and set s3UploadFileAPI=http://127.0.0.1:<port>/upload in the agent's config.properties.
 * Tests start it in-process: UploadServerStub.start(port, folder), getPort(), awaitUpload(prefix, ms), close().
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Records each stored file's path in the shared stored list, where awaitUpload finds it. The
 * handler parses a multipart body and refuses, with 400, a request that is not a POST, has an
 * empty or missing keyName, lacks myFile, or resolves to the folder itself or outside it. It then
 * writes the file, adds its path to the list and wakes all waiters under the list's lock.
 * awaitUpload holds that lock, scans for a path relative to the folder that starts with the
 * prefix, and waits out whatever time is left. isPublic is never read, and bucketName is only
 * printed.
 */
public class UploadServerStub implements AutoCloseable {

    private final HttpServer server;
    private final Path folder;
    private final List<Path> stored = new ArrayList<>();

    private UploadServerStub(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        Files.createDirectories(this.folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "upload-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port), storing under folder. */
    public static UploadServerStub start(int port, Path folder) throws IOException {
        return new UploadServerStub(port, folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Waits for a stored file whose keyName starts with prefix; null on timeout. */
    public Path awaitUpload(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (stored) {
            while (true) {
                for (Path p : stored) {
                    if (folder.relativize(p).toString().startsWith(prefix)) {
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                stored.wait(left);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> fields = type == null || !type.contains("boundary=") ? Map.of()
                    : parse(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
            String key = fields.containsKey("keyName") ? new String(fields.get("keyName"), StandardCharsets.UTF_8) : "";
            Path target = folder.resolve(key).normalize();
            if (!ex.getRequestMethod().equals("POST") || key.isEmpty() || !fields.containsKey("myFile")
                    || !target.startsWith(folder) || target.equals(folder)) {
                System.out.println("refused: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " keyName=" + key);
                answer(ex, 400, "{\"error\":\"POST multipart with keyName and myFile expected\"}");
                return;
            }
            Files.createDirectories(target.getParent());
            Files.write(target, fields.get("myFile"));
            System.out.println("stored " + key + " (" + fields.get("myFile").length + " bytes, bucket "
                    + new String(fields.getOrDefault("bucketName", new byte[0]), StandardCharsets.UTF_8) + ")");
            synchronized (stored) {
                stored.add(target);
                stored.notifyAll();
            }
            answer(ex, 200, "{}");
        }
    }

    private static void answer(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Splits a multipart/form-data body into its fields by name (file content as sent). */
    private static Map<String, byte[]> parse(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int n = headers.indexOf("name=\"");
                if (n >= 0) {
                    String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                    int contentStart = headersEnd + 4;
                    int contentEnd = next - 2; // the CRLF before the delimiter
                    byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
                    System.arraycopy(body, contentStart, content, 0, content.length);
                    fields.put(name, content);
                }
            }
            pos = next;
        }
        return fields;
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

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path folder = Paths.get(args.length > 1 ? args[1] : "uploads");
        UploadServerStub stub = start(port, folder);
        System.out.println("Upload stand-in on http://127.0.0.1:" + stub.getPort() + "/upload, storing under "
                + stub.folder);
        Thread.currentThread().join(); // serve until the process is stopped
    }
}
