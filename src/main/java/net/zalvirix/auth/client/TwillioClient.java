package net.zalvirix.auth.client;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.StatusException;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Sends text messages through a Twilio-style REST API: the message is POSTed as a form to
 * {base}/2010-04-01/Accounts/{sid}/Messages.json with basic authentication (sid, token).
 */
@Slf4j
@Component
public class TwillioClient {
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private final WebContext context;

    public TwillioClient(WebContext context) {
        this.context = context;
    }

    public void send(String message, String to) {
        String base = context.getEnv("app.sms.base-url", "http://localhost:8089");
        String sid = context.getEnv("app.sms.account-sid", "");
        String token = context.getEnv("app.sms.auth-token", "");
        String from = context.getEnv("app.sms.from", "");

        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("To", to);
        fields.put("From", from);
        fields.put("Body", message);
        String body = fields.entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                .collect(Collectors.joining("&"));

        String url = trimSlash(base) + "/2010-04-01/Accounts/" + encode(sid) + "/Messages.json";
        String credentials = Base64.getEncoder()
                .encodeToString((sid + ":" + token).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Basic " + credentials)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StatusException("global.sms.sending_failed", HttpStatus.SERVICE_UNAVAILABLE);
        } catch (Exception e) {
            log.error("SMS gateway {} is not reachable", base, e);
            throw new StatusException("global.sms.sending_failed", HttpStatus.SERVICE_UNAVAILABLE);
        }
        if (response.statusCode() / 100 != 2) {
            log.error("SMS gateway answered {}: {}", response.statusCode(), response.body());
            throw new StatusException("global.sms.sending_failed", HttpStatus.BAD_GATEWAY);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String trimSlash(String base) {
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
