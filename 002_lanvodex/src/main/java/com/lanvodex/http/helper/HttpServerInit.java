/*
 * Serves the device's HTTP interface. The constructor binds Config.port and starts at once,
 * sending /api/ requests to handleApi and all other paths to handleStatic, on a pool of four
 * threads. handleApi passes each request to routeApi, which matches method and path in a fixed
 * if-chain and writes a JSON reply. Any exception thrown inside is turned into a status code and
 * an error body, and the exchange is closed in every case. Bodies are read through readBody and
 * required, so malformed JSON or a missing field becomes an IllegalArgumentException and therefore
 * a 400.
 */
package com.lanvodex.http.helper;

import com.lanvodex.Config;
import com.lanvodex.device.DeviceService;
import com.lanvodex.exceptions.BaudRateException;
import com.lanvodex.exceptions.ComPortNotFoundException;
import com.lanvodex.exceptions.ComPortOccupiedException;
import com.lanvodex.exceptions.PrinterAlreadyExistsException;
import com.lanvodex.exceptions.PrinterBusyException;
import com.lanvodex.exceptions.PrinterNotFoundException;
import com.lanvodex.printer.Printer;
import com.lanvodex.printer.PrinterInfoService;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.tcp.commands.Device;
import com.fazecast.jSerialComm.SerialPortIOException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The device's local web server on Config.port: the web UI from distFolderPath and the JSON routes
 * under /api/ for printer management and device settings.
 *
 * <pre>
 * GET  /api/printers                     all printers
 * POST /api/printers                     {nickname, model} registers a printer, 201 {printerUUID}
 * POST /api/printers/{uuid}/connect      {comPort, baud}
 * POST /api/printers/{uuid}/disconnect
 * GET  /api/comports, /api/comports/vacant
 * GET  /api/models                       printer model names
 * POST /api/login                        {password}, 401 when wrong
 * POST /api/device/password              {password, newPassword}
 * POST /api/device/nickname              {nickname}
 * POST /api/device/jwt                   {token}, 204
 * </pre>
 * Errors answer {"error": message}: 404 not found, 409 already exists/busy/occupied, 400 wrong baud
 * rate, serial port error or bad input, 500 otherwise.
 */
public class HttpServerInit {

    private static final Logger logger = LogManager.getLogger(HttpServerInit.class);
    private static final Gson gson = new Gson();
    /**
     * Keys are lower-case extensions, because contentType lowers the extension before lookup;
     * unlisted extensions fall back to the JDK's guess from the file name.
     */
    private static final Map<String, String> contentTypes = Map.of("html", "text/html; charset=utf-8",
            "js", "text/javascript; charset=utf-8", "css", "text/css; charset=utf-8",
            "json", "application/json", "svg", "image/svg+xml");

    public HttpServerInit() throws IOException {
        // Backlog 0 lets the JDK pick its default queue length; if the port cannot be bound,
        // create throws an IOException and so does the constructor.
        HttpServer server = HttpServer.create(new InetSocketAddress(Config.port), 0);
        // The JDK picks the context with the longest matching prefix, so /api/... never reaches
        // the static handler, while /api without the trailing slash does.
        server.createContext("/api/", this::handleApi);
        server.createContext("/", this::handleStatic);
        // Up to four requests run at once, and routeApi creates its services per request, so no
        // request shares a service instance with another.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        logger.info("HTTP server listening on port " + Config.port);
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            // Only the path is matched and the query string is ignored, so /api/printers?x=1 still
            // lists printers.
            routeApi(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        } catch (PrinterNotFoundException | ComPortNotFoundException e) {
            sendError(exchange, 404, e);
        } catch (PrinterAlreadyExistsException | PrinterBusyException | ComPortOccupiedException e) {
            sendError(exchange, 409, e);
        } catch (BaudRateException | SerialPortIOException | IllegalArgumentException e) {
            sendError(exchange, 400, e);
        } catch (Throwable e) {
            logger.error("HTTP " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " failed - ", e);
            sendError(exchange, 500, e);
        } finally {
            // Closing the exchange also ends the response body, so a reply written by sendJson is
            // complete only once this runs.
            exchange.close();
        }
    }

    private void routeApi(HttpExchange exchange, String method, String path) throws Exception {
        PrinterService printerService = new PrinterService();
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        // For /api/printers/abc/connect the split gives five segments: an empty string, api,
        // printers, the printer UUID abc at index 3 and the action at index 4.
        String[] segments = path.split("/");
        if (get && path.equals("/api/printers")) {
            sendJson(exchange, 200, printerService.getAllPrinters());
        } else if (post && path.equals("/api/printers")) {
            JsonObject body = readBody(exchange);
            Printer printer = new Printer(required(body, "nickname"), required(body, "model"));
            printerService.createNewEntry(printer);
            sendJson(exchange, 201, Map.of("printerUUID", printer.getPrinterUUID()));
        } else if (post && segments.length == 5 && path.startsWith("/api/printers/") && segments[4].equals("connect")) {
            JsonObject body = readBody(exchange);
            // required returns any primitive as text, so baud may be sent as a JSON string or
            // number; a non-numeric value makes parseInt throw NumberFormatException, an
            // IllegalArgumentException, which answers 400.
            printerService.connectPrinter(segments[3], required(body, "comPort"), Integer.parseInt(required(body, "baud")));
            sendOk(exchange);
        } else if (post && segments.length == 5 && path.startsWith("/api/printers/") && segments[4].equals("disconnect")) {
            printerService.disconnectPrinter(segments[3]);
            sendOk(exchange);
        } else if (get && path.equals("/api/comports")) {
            sendJson(exchange, 200, printerService.getAllComPorts());
        } else if (get && path.equals("/api/comports/vacant")) {
            sendJson(exchange, 200, printerService.getVacantComPorts());
        } else if (get && path.equals("/api/models")) {
            sendJson(exchange, 200, new PrinterInfoService().getAllModelNames());
        } else if (post && path.equals("/api/login")) {
            // A mismatch is answered with 401 directly here rather than through an exception.
            if (!required(readBody(exchange), "password").equals(Device.getDevicePassword())) {
                sendJson(exchange, 401, Map.of("error", "Wrong password"));
            } else {
                sendOk(exchange);
            }
        } else if (post && path.equals("/api/device/password")) {
            JsonObject body = readBody(exchange);
            if (!required(body, "password").equals(Device.getDevicePassword())) {
                sendJson(exchange, 401, Map.of("error", "Wrong password"));
            } else if (!Device.updateDevicePassword(required(body, "newPassword"))) {
                throw new IllegalArgumentException("The new password must be alphanumeric and not empty");
            } else {
                sendOk(exchange);
            }
        } else if (post && path.equals("/api/device/nickname")) {
            if (!Device.updateDeviceNickName(required(readBody(exchange), "nickname"))) {
                throw new IllegalArgumentException("The nickname must be alphanumeric and not empty");
            }
            sendOk(exchange);
        } else if (post && path.equals("/api/device/jwt")) {
            new DeviceService().setJWT(required(readBody(exchange), "token"));
            // A length of -1 tells the JDK there is no body, which a 204 reply requires; nothing
            // is written on this route.
            exchange.sendResponseHeaders(204, -1);
        } else {
            // Unknown paths and known paths used with the wrong method both end here; for example,
            // PUT /api/printers gets 404, not 405.
            sendJson(exchange, 404, Map.of("error", "No route " + method + " " + path));
        }
    }

    private void handleStatic(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("GET")) {
                sendJson(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            // The base is made absolute and normalized so the startsWith check below compares
            // paths of the same form.
            Path base = Paths.get(Config.distFolderPath).toAbsolutePath().normalize();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/")) {
                // A directory URL serves its index.html; for example, / becomes /index.html.
                path += "index.html";
            }
            Path file;
            try {
                // The leading slash is dropped so resolve treats the path as relative to base;
                // normalize folds .. segments, so a path that climbs above base fails the check
                // below.
                file = base.resolve(path.substring(1)).normalize();
            } catch (InvalidPathException e) {
                // A path the file system cannot represent falls back to base itself, which is a
                // directory and therefore gets 404.
                file = base;
            }
            // Only files inside the dist folder are served.
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                sendJson(exchange, 404, Map.of("error", "Not found"));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file));
            // The exact file size is sent as the content length before the bytes are copied.
            exchange.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, exchange.getResponseBody());
        } catch (Throwable e) {
            logger.error("HTTP GET " + exchange.getRequestURI() + " failed - ", e);
        } finally {
            exchange.close();
        }
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        // For a name with no dot, lastIndexOf gives -1, so the whole name is treated as the
        // extension; app.JS still maps to text/javascript because of toLowerCase.
        String type = contentTypes.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type != null ? type : "application/octet-stream";
    }

    private static JsonObject readBody(HttpExchange exchange) {
        try {
            // A JSON array or a bare value such as 5 parses but fails getAsJsonObject with
            // IllegalStateException, which becomes the same 400 as malformed JSON.
            JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            return body.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IllegalArgumentException("The request body must be a JSON object");
        }
    }

    private static String required(JsonObject body, String key) {
        JsonElement value = body.get(key);
        // Any primitive is accepted and returned as text: {"baud": 115200} gives "115200" and
        // {"nickname": true} gives "true", while JSON null, objects and arrays count as missing.
        if (value == null || !value.isJsonPrimitive()) {
            throw new IllegalArgumentException("Missing field: " + key);
        }
        return value.getAsString();
    }

    private static void sendOk(HttpExchange exchange) throws IOException {
        sendJson(exchange, 200, Map.of("status", "ok"));
    }

    private static void sendError(HttpExchange exchange, int status, Throwable e) throws IOException {
        // String.valueOf turns a null exception message into the text "null", since Map.of rejects
        // null values.
        sendJson(exchange, status, Map.of("error", String.valueOf(e.getMessage())));
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        // The length is counted in UTF-8 bytes, not characters, so non-ASCII text in a reply is
        // framed correctly.
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        // The body stream is left open here; handleApi or handleStatic closes the exchange
        // afterwards.
        exchange.getResponseBody().write(bytes);
    }
}
