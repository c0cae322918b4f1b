/*
 * Stand-in for the live timetable web service that LiveImportDialog ("Import from Live…" in the
 * auto-heat settings) queries. Serves the form POSTs to /public-api/ on 127.0.0.1 with the
 * {"response":"ok","html":"…"} replies, rendered from a timetable data file:
 *   data=cmp-<id>-timetable-0-x          → the races of event <id> (empty html for an unknown id)
 *   id=<id>&data=cmp-<id>-race&rid=<rid> → the lanes of race <rid>
 * Data file: one race per line, '#' starts a comment,
 *   eventId;rid;raceNo;distance;type;category;HH:MM;day;lane,lane,...
 * Start: java -cp <001_part classpath> stubs/001/LiveTimetableStub.java <port> <datafile>
 * then type http://127.0.0.1:<port>/podujatie/<eventId> in the import dialog.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveTimetableStub {

    /** Starts the server on 127.0.0.1:port (0 = any free port); stop it with stop(0). */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        List<String[]> races = Files.readAllLines(dataFile, StandardCharsets.UTF_8).stream()
                .map(String::strip).filter(l -> !l.isEmpty() && !l.startsWith("#"))
                .map(l -> l.split(";", -1)).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/public-api/", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) form.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            String data = form.getOrDefault("data", "");
            String event = data.replaceAll("^cmp-(\\d+)-.*$", "$1");
            StringBuilder html = new StringBuilder();
            for (String[] r : races) {
                if (!r[0].equals(event)) continue;
                if (data.endsWith("-timetable-0-x")) {
                    html.append("<div class=\"row\" id=\"race_tt_").append(r[1]).append("\">")
                        .append("<div class=\"col-2\"><strong>").append(r[6]).append("</strong><br />")
                        .append(r[7]).append("</div>")
                        .append("<div class=\"col-7\">").append(r[5])
                        .append("<span class=\"d-md-none\">").append(r[2]).append(", ").append(r[3])
                        .append(", ").append(r[4]).append("</span></div></div>\n");
                } else if (data.endsWith("-race") && r[1].equals(form.get("rid"))) {
                    for (String lane : r[8].split(","))
                        if (!lane.isBlank())
                            html.append("<div class=\"boat\"><span title=\"[").append(lane.strip())
                                .append("]\">").append(lane.strip()).append("</span></div>\n");
                }
            }
            String json = "{\"response\":\"ok\",\"html\":\"" + html.toString()
                    .replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Live timetable stand-in on http://127.0.0.1:" + s.getAddress().getPort()
                + "/podujatie/<eventId>");
    }
}
