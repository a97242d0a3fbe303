/*
 * Stand-in for the terminal API server that APIClient.BASE_URL names, which is not here. It answers
 * the four paths of RecyclerInterface on 127.0.0.1 with JSON; a buy is always answered as unpaid.
 *
 * Run: java stubs/api/TerminalApiServer.java [port]   (port 0 or none: any free port)
 * It prints the base URL to give the app as -Dterminal.api.url=<that URL>.
 * Its settings, as system properties: terminal.number (value status), terminal.config.* (config).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class TerminalApiServer {

    private static final Set<String> users = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Api/register_user.php", exchange -> {
            String userId = form(exchange).getOrDefault("user_id", "");
            if (userId.isEmpty()) {
                answer(exchange, 400, "{\"status\":false,\"message\":\"user_id missing\"}");
                return;
            }
            boolean added = users.add(userId);
            answer(exchange, 200, "{\"status\":true,\"message\":\"user " + json(userId) + (added ? " registered" : " known") + "\"}");
        });
        server.createContext("/api/get_value_status.php", exchange ->
                answer(exchange, 200, "{\"status\":true,\"value\":\"" + json(System.getProperty("terminal.number", "0")) + "\"}"));
        server.createContext("/api/get_config.php", exchange -> {
            StringBuilder config = new StringBuilder();
            for (Map.Entry<Object, Object> e : new TreeMap<>(System.getProperties()).entrySet()) {
                String key = e.getKey().toString();
                if (key.startsWith("terminal.config."))
                    config.append(config.length() > 0 ? "," : "").append('"').append(json(key.substring(16)))
                            .append("\":\"").append(json(e.getValue().toString())).append('"');
            }
            answer(exchange, 200, "{\"status\":true,\"config\":{" + config + "}}");
        });
        server.createContext("/Api/buy_api.php", exchange -> {
            Map<String, String> form = form(exchange);
            answer(exchange, 200, "{\"status\":false,\"paid\":false,\"message\":\"code " + json(form.getOrDefault("code", ""))
                    + " not accepted for user " + json(form.getOrDefault("user_id", "")) + "\"}");
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
