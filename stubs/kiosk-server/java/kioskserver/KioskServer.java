/*
 * Stand-in for the publisher's kiosk server, which can't be had. A JDK HttpServer on 127.0.0.1,
 * port 8451 (system property kiosk.port overrides; if the port is taken, a free one is used and
 * getBaseURL() tells which), answering from stubs/kiosk-server/data (system property kiosk.data
 * overrides) and from in-memory state (KioskState):
 *
 *   POST /4.0/<service>   JSON-RPC 2.0 as APIRequest sends it; params.auth must carry the business
 *                         and basic_auth below and params.device_id must be set. The reply is
 *                         {"jsonrpc","id","result"} or {"jsonrpc","id","error":{code,message}}.
 *   GET /access/<ticket>  the ticket's issue as a gzip tar of its sample folder, with
 *                         Content-Length; 404 for an unknown ticket, 403 for an expired one.
 *   GET /thumbnail/issue/<mid>/front/catalog-cover.jpeg and catalog-cover-large.jpeg
 *                         the issue's placeholder cover (a PNG image).
 *
 * Data (data/kiosk.json):
 *   business "sample-press", basic_auth "sample-press-key".
 *   Members alice / alice-pw (mid m-alice) and bob / bob-pw (mid m-bob, owns i-103).
 *   Title t-weekly "The Sample Weekly" (version v-weekly), issues:
 *     i-101 free;
 *     i-102 product com.example.kiosk.issue102, also granted by coupon SPRING and by alice's
 *           consumable c-201;
 *     i-103 product com.example.kiosk.issue103, sold only through the store.
 *   Terms term-month (com.example.kiosk.sub.month) and term-year (com.example.kiosk.sub.year).
 *   Store purchase registrations are always refused: there is no store to verify a receipt.
 */
package kioskserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.arnx.jsonic.JSON;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

public class KioskServer {

    private static HttpServer sServer;
    private static File sDataDir;
    private static KioskState sState;

    /**
     * Starts the server once per JVM (later calls do nothing) and returns its base URL.
     */
    public static synchronized String ensureStarted() throws IOException {
        if (sServer == null) {
            sDataDir = new File(System.getProperty("kiosk.data", "stubs/kiosk-server/data"));
            sState = new KioskState(sDataDir);
            InetAddress host = InetAddress.getByName("127.0.0.1");
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress(host, Integer.getInteger("kiosk.port", 8451)), 0);
            } catch (BindException e) {
                server = HttpServer.create(new InetSocketAddress(host, 0), 0);
            }
            server.createContext("/4.0/", KioskServer::handleCall);
            server.createContext("/access/", KioskServer::handleContent);
            server.createContext("/thumbnail/issue/", KioskServer::handleCover);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            sServer = server;
            System.out.println("Kiosk server stand-in at " + getBaseURL());
        }
        return getBaseURL();
    }

    /**
     * For example "http://127.0.0.1:8451/": the JSON-RPC base URL adds "4.0/", the download URL
     * "access/".
     */
    public static String getBaseURL() {
        return "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
    }

    @SuppressWarnings("unchecked")
    private static void handleCall(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("jsonrpc", "2.0");
        reply.put("id", null);
        try {
            Map<String, Object> call;
            try {
                call = JSON.decode(exchange.getRequestBody());
            } catch (Exception e) {
                throw new KioskState.Fault(-32700, "Parse error.");
            }
            reply.put("id", call.get("id"));
            Map<String, Object> params = call.get("params") instanceof Map ? (Map<String, Object>) call.get("params") : new HashMap<>();
            Map<String, Object> auth = params.get("auth") instanceof Map ? (Map<String, Object>) params.get("auth") : new HashMap<>();
            if (!sState.getBusiness().equals(auth.get("business")) || !sState.getBasicAuth().equals(auth.get("basic_auth"))) {
                throw new KioskState.Fault(401, "Unknown business or wrong basic_auth.");
            }
            if (!(params.get("device_id") instanceof String) || ((String) params.get("device_id")).isEmpty()) {
                throw new KioskState.Fault(400, "Missing device_id.");
            }
            String service = exchange.getRequestURI().getPath().substring("/4.0/".length());
            reply.put("result", sState.call(service, (String) call.get("method"), params));
        } catch (KioskState.Fault e) {
            reply.put("error", error(e.mCode, e.getMessage()));
        } catch (RuntimeException e) {
            reply.put("error", error(-32602, "Invalid params: " + e));
        }
        send(exchange, 200, "application/json;charset=UTF-8", JSON.encode(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void handleContent(HttpExchange exchange) throws IOException {
        String issueMid;
        try {
            issueMid = sState.issueForTicket(exchange.getRequestURI().getPath().substring("/access/".length()));
        } catch (KioskState.Fault e) {
            send(exchange, e.mCode, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (issueMid == null) {
            send(exchange, 404, "text/plain", "Unknown ticket.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            send(exchange, 200, "application/x-gzip", targz(sState.contentFolder(issueMid).toPath()));
        } catch (KioskState.Fault e) {
            send(exchange, 404, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** "/thumbnail/issue/<mid>/front/catalog-cover.jpeg" or "...catalog-cover-large.jpeg". */
    private static void handleCover(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length == 6 && parts[4].equals("front") && parts[5].matches("catalog-cover(-large)?\\.jpeg")
                && new File(sDataDir, "covers/" + parts[3] + ".png").isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(new File(sDataDir, "covers/" + parts[3] + ".png").toPath()));
        } else {
            send(exchange, 404, "text/plain", "No such cover.".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] targz(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) {
            paths = walk.sorted().collect(Collectors.toList());
        }
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            for (Path path : paths.subList(1, paths.size())) {
                String name = folder.relativize(path).toString().replace(File.separatorChar, '/');
                TarArchiveEntry entry = new TarArchiveEntry(path.toFile(), Files.isDirectory(path) ? name + "/" : name);
                tar.putArchiveEntry(entry);
                if (Files.isRegularFile(path)) {
                    Files.copy(path, tar);
                }
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
