/*
 * Serves HTTP answers from files under one root folder through a single handler, which logs each
 * request before choosing an answer, so requests answered from a status file or with 404 still
 * appear in requests() and requests.log. A status file is checked ahead of every route, so it
 * overrides even the licence and environment paths. Stored-file routes all go through sendStored,
 * which handles Range and HEAD, and the exchange is closed in a finally block whatever the
 * outcome.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the video service's own servers: the environment API, meta API, ticket APIs,
 * delete-notify API, beacon/track endpoint, cast media-info and receiver-config APIs, the Widevine
 * licence servers, and a plain file server for content (MP4, HLS, DASH, XML, JSON, images, HTML).
 * Plain HTTP only. Every answer comes from the folder it is given (the root):
 *
 * <pre>
 * GET /api/environment          root/environment.json with "${base}" replaced by http://localhost:port;
 *                               without that file, a JSON object whose URL keys point at this server
 * GET /api/meta?videoid=ID      root/meta/ID.json, else 404
 * GET /api/ticket?videoid=ID    root/ticket/ID.txt (the ticket, sent as is), else 404
 * GET /api/ticket2?videoid=ID   root/ticket2/ID.txt, else 404
 * GET /api/cast/mediainfo?castvideoid=ID   root/cast/mediainfo/ID.json, else 204 (no media)
 * GET /api/cast/receiverconfig  root/cast/receiverconfig.json, else 404
 * GET /api/delete, /api/track   200, empty body
 * /drm/license, /drm/license2   always 403, no licence
 * any other path                the file under root: Content-Type by extension, Range, HEAD; else 404
 * </pre>
 *
 * A file root/status/NAME holding a status code (NAME = the path without its leading slash, with
 * '/' as '_', e.g. status/api_environment) makes that path answer the code with an empty body.
 * Every request is kept as "METHOD /path?query" (POST adds " " and the body, newlines escaped) in
 * requests() and appended to root/requests.log.
 */
public class StandInServer {
    public static final int DEFAULT_PORT = 18080;

    private static final Map<String, String> ENVIRONMENT_PATHS = new LinkedHashMap<>();
    static {
        ENVIRONMENT_PATHS.put("wvdrmserver", "/drm/license");
        ENVIRONMENT_PATHS.put("wvdrmserver2", "/drm/license2");
        ENVIRONMENT_PATHS.put("homepage", "/home/index.html");
        ENVIRONMENT_PATHS.put("loginpage", "/login/index.html");
        ENVIRONMENT_PATHS.put("delapi", "/api/delete");
        ENVIRONMENT_PATHS.put("logapi", "/api/track");
        ENVIRONMENT_PATHS.put("metaapi", "/api/meta");
        ENVIRONMENT_PATHS.put("ticketapi", "/api/ticket");
        ENVIRONMENT_PATHS.put("ticketapi2", "/api/ticket2");
        ENVIRONMENT_PATHS.put("googlecast_ulizareceiver_config", "/api/cast/receiverconfig");
        ENVIRONMENT_PATHS.put("googlecast_mediainfoapi", "/api/cast/mediainfo");
    }

    private final File mRoot;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final List<String> mRequests = new ArrayList<>();

    public StandInServer(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        StandInServer server = new StandInServer(new File(args[0]), port);
        server.start();
        System.out.println("Serving " + args[0] + " at " + server.url("/"));
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    private synchronized void log(String line) throws IOException {
        mRequests.add(line);
        Files.write(new File(mRoot, "requests.log").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String line = method + " " + exchange.getRequestURI();
            if ("POST".equals(method)) {
                line += " " + new String(body, StandardCharsets.UTF_8).replace("\r", "\\r").replace("\n", "\\n");
            }
            log(line);

            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            File status = new File(mRoot, "status/" + path.substring(1).replace('/', '_'));
            if (status.isFile()) {
                send(exchange, Integer.parseInt(readString(status).trim()), null, new byte[0]);
            } else if (path.equals("/drm/license") || path.equals("/drm/license2")) {
                send(exchange, 403, null, new byte[0]);
            } else if (path.equals("/api/environment")) {
                send(exchange, 200, "application/json; charset=UTF-8", environment().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/meta")) {
                sendStored(exchange, storedFile("meta", query.get("videoid"), ".json"), 404);
            } else if (path.equals("/api/ticket")) {
                sendStored(exchange, storedFile("ticket", query.get("videoid"), ".txt"), 404);
            } else if (path.equals("/api/ticket2")) {
                sendStored(exchange, storedFile("ticket2", query.get("videoid"), ".txt"), 404);
            } else if (path.equals("/api/cast/mediainfo")) {
                sendStored(exchange, storedFile("cast/mediainfo", query.get("castvideoid"), ".json"), 204);
            } else if (path.equals("/api/cast/receiverconfig")) {
                sendStored(exchange, new File(mRoot, "cast/receiverconfig.json"), 404);
            } else if (path.equals("/api/delete") || path.equals("/api/track")) {
                send(exchange, 200, null, new byte[0]);
            } else {
                sendStored(exchange, new File(mRoot, path), 404);
            }
        } finally {
            exchange.close();
        }
    }

    private String environment() throws IOException {
        File file = new File(mRoot, "environment.json");
        if (file.isFile()) {
            return readString(file).replace("${base}", url(""));
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : ENVIRONMENT_PATHS.entrySet()) {
            if (json.length() > 1) {
                json.append(",");
            }
            json.append("\"").append(entry.getKey()).append("\":\"").append(url(entry.getValue())).append("\"");
        }
        return json.append("}").toString();
    }

    private File storedFile(String folder, String id, String extension) {
        return id == null || id.isEmpty() ? null : new File(mRoot, folder + "/" + id + extension);
    }

    /**
     * Sends the file with Range support, or an empty answer with missingCode when it is absent.
     */
    private void sendStored(HttpExchange exchange, File file, int missingCode) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, missingCode, null, new byte[0]);
            return;
        }
        Headers headers = exchange.getResponseHeaders();
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        headers.set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            if (bounds[0].isEmpty()) {
                start = Math.max(0, length - Long.parseLong(bounds[1]));
            } else {
                start = Long.parseLong(bounds[0]);
                if (!bounds[1].isEmpty()) {
                    end = Math.min(end, Long.parseLong(bounds[1]));
                }
            }
            if (start > end) {
                headers.set("Content-Range", "bytes */" + length);
                send(exchange, 416, null, new byte[0]);
                return;
            }
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            code = 206;
        }
        headers.set("Content-Type", contentType(file.getName()));
        long count = end - start + 1;
        sendHeaders(exchange, code, count);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            in.skipNBytes(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[65536];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        sendHeaders(exchange, code, body.length);
        if (!"HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseBody().write(body);
        }
    }

    private static void sendHeaders(HttpExchange exchange, int code, long length) throws IOException {
        if ("HEAD".equals(exchange.getRequestMethod())) {
            if (code != 204) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            }
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String readString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "mp4":
            case "m4v":
            case "m4s":
                return "video/mp4";
            case "m4a":
                return "audio/mp4";
            case "ts":
                return "video/mp2t";
            case "m3u8":
                return "application/vnd.apple.mpegurl";
            case "mpd":
                return "application/dash+xml";
            case "xml":
                return "application/xml";
            case "json":
                return "application/json; charset=UTF-8";
            case "vtt":
                return "text/vtt";
            case "txt":
                return "text/plain; charset=UTF-8";
            case "html":
            case "htm":
                return "text/html; charset=UTF-8";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            default:
                return "application/octet-stream";
        }
    }
}
