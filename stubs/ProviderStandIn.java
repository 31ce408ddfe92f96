/*
 * Stand-in for the outside programs that f27f-gateway talks to; it is not part of the service.
 * It plays the fancy-odds provider (Fancyodds and placebet), the order and member-market modules
 * and other gateway instances, on one port. JDK only: java stubs/ProviderStandIn.java PORT DATA SETTINGS
 *  - POST /userservices.asmx/Fancyodds (form Marketid, key): the file DATA/<Marketid>.json, read at each
 *    request; a wrong key gets a row with a message, an unknown market an empty table.
 *  - GET /usermasterapi?operation=placebet&...: checks x-seckey (upper-case hex SHA-256 of the query
 *    string plus the token); a wrong signature, or a market or section not in DATA, gets a row with a
 *    message, a good call a new bet id.
 *  - Anything else (/order/..., /member-market/..., /f27f-gateway/...): logged with its query and body,
 *    answered OK.
 * The key and token are read from SETTINGS (env.merito.f27f.key, env.merito.f27f.placebet.token).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class ProviderStandIn {

    private static final AtomicLong BET_IDS = new AtomicLong();
    private static Path data;
    private static String key;
    private static String token;

    public static void main(String[] args) throws Exception {
        data = Path.of(args[1]);
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(args[2])) {
            settings.load(reader);
        }
        key = settings.getProperty("env.merito.f27f.key");
        token = settings.getProperty("env.merito.f27f.placebet.token");
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", ProviderStandIn::handle);
        server.start();
        System.out.println("ProviderStandIn listening on " + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
        String reply;
        if (path.equals("/userservices.asmx/Fancyodds")) {
            Map<String, String> form = parse(body);
            Path file = data.resolve(form.get("Marketid") + ".json");
            reply = !String.valueOf(key).equals(form.get("key")) ? message("Invalid key")
                    : Files.exists(file) ? Files.readString(file) : "{\"Table\":[]}";
        } else if (path.equals("/usermasterapi")) {
            reply = placeBet(query, exchange.getRequestHeaders().getFirst("x-seckey"));
        } else {
            reply = "OK";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String placeBet(String query, String secKey) throws IOException {
        if (!sha256(query + token).equals(secKey)) {
            return message("Invalid signature");
        }
        Map<String, String> params = parse(query);
        Path file = data.resolve(params.get("marketid") + ".json");
        Pattern section = Pattern.compile("\"Sectionid\"\\s*:\\s*" + Pattern.quote(params.get("sectionid")) + "\\b");
        if (!Files.exists(file) || !section.matcher(Files.readString(file)).find()) {
            return message("Market or section not found");
        }
        return "{\"Table\":[{\"Betid\":" + BET_IDS.incrementAndGet() + "}]}";
    }

    private static String message(String text) {
        return "{\"Table\":[{\"Message\":\"" + text + "\"}]}";
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
