import com.lanvodex.Config;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.Predicate;

/**
 * HTTP calls to the agent's routes and filtered takes from the central-server stand-in, shared by
 * the printer tests (one agent per JVM: messages of other tests are skipped by the filter).
 */
final class PrinterTestSupport {
    private static final HttpClient client = HttpClient.newHttpClient();

    private PrinterTestSupport() {
    }

    /** GET when body is null, else POST of the JSON body. */
    static HttpResponse<String> http(String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Config.port + path));
        request = body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Registers a printer over HTTP and returns its UUID. */
    static String register(String nickname) throws Exception {
        HttpResponse<String> created = http("/api/printers", "{\"nickname\": \"" + nickname + "\", \"model\": \"Generic Marlin i3\"}");
        if (created.statusCode() != 201) {
            throw new IllegalStateException(created.body());
        }
        return JsonParser.parseString(created.body()).getAsJsonObject().get("printerUUID").getAsString();
    }

    static HttpResponse<String> connect(String printerUUID, String comPort) throws Exception {
        return http("/api/printers/" + printerUUID + "/connect", "{\"comPort\": \"" + comPort + "\", \"baud\": 115200}");
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The next message of this type that matches, within timeoutMs; null if none. */
    static CentralServerStub.Received take(CentralServerStub central, String type, Predicate<CentralServerStub.Received> match,
            long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
            CentralServerStub.Received r = central.take(type, left);
            if (r != null && match.test(r)) {
                return r;
            }
        }
        return null;
    }
}
