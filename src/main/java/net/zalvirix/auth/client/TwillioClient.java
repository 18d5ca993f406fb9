/*
 * Sends one SMS per call. It reads the gateway base URL, account sid, sender number and auth token
 * through WebContext.getEnv, builds a form body and posts it with basic authentication using the
 * application's RestTemplate bean. Any RestClientException is logged with the base URL and
 * rethrown as a StatusException with HTTP 503, so callers get a service-unavailable error instead
 * of a client exception.
 */
package net.zalvirix.auth.client;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.StatusException;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Sends text messages through a Twilio-style REST API: the message is POSTed as a form to
 * {base}/2010-04-01/Accounts/{sid}/Messages.json with basic authentication (sid, token).
 */
@Slf4j
@Component
public class TwillioClient {
    private final WebContext context;

    public TwillioClient(WebContext context) {
        this.context = context;
    }

    public void send(String message, String to) {
        // The default base URL applies only when app.sms.base-url is not configured; the test
        // support overrides it to reach its local gateway.
        String base = context.getEnv("app.sms.base-url", "http://localhost:8089");
        String sid = context.getEnv("app.sms.account-sid", "");
        var form = new LinkedMultiValueMap<String, String>();
        form.add("To", to);
        form.add("From", context.getEnv("app.sms.from", ""));
        form.add("Body", message);
        var headers = new HttpHeaders();
        headers.setBasicAuth(sid, context.getEnv("app.sms.auth-token", ""));
        try {
            // postForEntity fills the {sid} template variable and encodes it instead of pasting
            // the sid into the string; the response body is read as a String and then discarded.
            context.getBean(RestTemplate.class).postForEntity(base + "/2010-04-01/Accounts/{sid}/Messages.json",
                    new HttpEntity<>(form, headers), String.class, sid);
        } catch (RestClientException e) {
            log.error("SMS gateway {} refused or is not reachable", base, e);
            throw new StatusException("global.sms.sending_failed", HttpStatus.SERVICE_UNAVAILABLE);
        }
    }
}
