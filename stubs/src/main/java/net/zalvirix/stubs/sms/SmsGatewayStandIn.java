// Stand-in for the SMS gateway (a Twilio-style REST API), not the real one: accepts the call TwillioClient makes, prints and keeps the messages, and answers them on GET /messages.
package net.zalvirix.stubs.sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * POST {base}/2010-04-01/Accounts/{sid}/Messages.json with form fields To, From, Body and basic
 * authentication; GET /messages answers every kept message as a JSON array of {to, from, body}.
 */
public class SmsGatewayStandIn {
    private final HttpServer server;
    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();

    /**
     * Starts on the given port of 127.0.0.1 (0: a free one).
     */
    public SmsGatewayStandIn(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/2010-04-01/Accounts/", this::send);
        server.createContext("/messages", this::list);
        server.start();
    }

    public static void main(String[] args) {
        int port = new SmsGatewayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8089).getPort();
        System.out.println("SMS gateway stand-in on http://127.0.0.1:" + port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Map<String, String>> getMessages() {
        return messages;
    }

    private void send(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith("/Messages.json")) {
            answer(exchange, 404, "{\"message\":\"not found\"}");
            return;
        }
        // Any Basic header passes, whatever its credentials or the path's account sid; the real
        // gateway answers 401 to wrong credentials.
        if (auth == null || !auth.startsWith("Basic ")) {
            answer(exchange, 401, "{\"message\":\"authentication required\"}");
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        // A missing To, From or Body is kept as null and still gets 201; the real gateway rejects
        // a message without To with 400.
        Map<String, String> message = new LinkedHashMap<>();
        message.put("to", form.get("To"));
        message.put("from", form.get("From"));
        message.put("body", form.get("Body"));
        messages.add(message);
        System.out.println("SMS to " + message.get("to") + " from " + message.get("from") + ": " + message.get("body"));
        // Unlike the real gateway's full message resource, the reply holds only to, from and body.
        answer(exchange, 201, toJson(message));
    }

    private void list(HttpExchange exchange) throws IOException {
        answer(exchange, 200, messages.stream().map(SmsGatewayStandIn::toJson).collect(Collectors.joining(",", "[", "]")));
    }

    private static String toJson(Map<String, String> message) {
        return message.entrySet().stream()
                .map(e -> "\"" + e.getKey() + "\":\"" + String.valueOf(e.getValue()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
