/*
 * Stand-in for the licence server that LicenseVerifier talks to. It ALWAYS REFUSES:
 *   POST /api/verify                                          → {"valid":false,"message":…}
 *   POST /api/request-unbind, /api/confirm-unbind, /api/release-trial → {"ok":false,"message":…}
 * It never hands out a key, a licence or anything that passes the check.
 * Start: java -cp <001_part classpath> stubs/001/LicenseServerStub.java <port>
 * then start the program with -Dfineline.licenseServer=http://127.0.0.1:<port>
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    public static final String REFUSAL = "Key refused (licence stand-in)";

    /** Starts the server on 127.0.0.1:port (0 = any free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", ex -> {
            ex.getRequestBody().readAllBytes();
            String field = ex.getRequestURI().getPath().equals("/api/verify") ? "valid" : "ok";
            byte[] body = ("{\"" + field + "\":false,\"message\":\"" + REFUSAL + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Licence stand-in (always refuses) on http://127.0.0.1:"
                + server.getAddress().getPort());
    }
}
