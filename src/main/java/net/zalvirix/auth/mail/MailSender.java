/*
 * Sends HTML email over SMTP with javax.mail and fills HTML templates from a configured directory.
 * sendMail reads host, port, auth, STARTTLS and credentials from the web context's environment
 * keys on each call and builds a new Session. The username is both the login and the sender
 * address. processHtmlTemplate reads a template file and substitutes placeholders through
 * SimpleEvaluator. Send failures become EmailSendingException, and an SMTP reply code of 502 is
 * also added to HealthCheck.errors.
 */
package net.zalvirix.auth.mail;

import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import lombok.extern.slf4j.Slf4j;

import net.zalvirix.auth.exception.EmailSendingException;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.controller.HealthCheck;
import net.zalvirix.shared.controller.ServerErrorResponse;
import net.zalvirix.shared.utils.ApplicationContext;
import net.zalvirix.shared.utils.SimpleEvaluator;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class MailSender extends ApplicationContext {

    /**
     * Spring environment, read here only when processHtmlTemplate builds its SimpleEvaluator.
     */
    private final Environment environment;

    public MailSender(WebContext context, Environment environment) {
        super(context);
        this.environment = environment;
    }

    /**
     * All recipients go in the TO header, so each one sees the others.
     */
    public void sendMail(List<String> to, String mailText, String mailTitle) {

        Properties properties = new Properties();
        properties.put("mail.smtp.host", getHost());
        properties.put("mail.smtp.port", getPort());
        properties.put("mail.smtp.auth", isAuth());
        properties.put("mail.smtp.starttls.enable", isStarttls());

        // The Authenticator is called when the session needs credentials, so the username and
        // password are read at that point, not when the session is built.
        Session session = Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(getUsername(), getPassword());
            }
        });
        session.setDebug(false);

        try {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(getUsername()));
            List<InternetAddress> addresses = new ArrayList<>();

            // Each address is parsed one by one; a malformed entry throws AddressException, a
            // MessagingException, and it ends up in the second catch below.
            for (String dest : to) {
                addresses.add(new InternetAddress(dest));
            }
            message.setRecipients(
                    Message.RecipientType.TO,
                    addresses.toArray(new InternetAddress[addresses.size()])
            );
            message.setSubject(mailTitle);
            // The body is always sent as UTF-8 HTML, so plain-text callers must escape their
            // content.
            message.setContent(mailText, "text/html; charset=UTF-8");
            Transport.send(message);
        } catch (SMTPSendFailedException e) {
            // This catch must come before the MessagingException catch because
            // SMTPSendFailedException extends it. A 502 reply is recorded as a mail authentication
            // error for the health check, then every failure of this kind is rethrown.
            if (e.getReturnCode() == 502) {
                HealthCheck.errors.add(new ServerErrorResponse(
                        e.getReturnCode(),
                        ServerErrorResponse.MAIL_AUTHENTICATION_ERROR,
                        e.getMessage()
                ));

            }
            throw new EmailSendingException(e, "Error sending email");
        } catch (MessagingException e) {
            // Other messaging failures are logged without the cause, which is kept only in the
            // wrapped exception.
            log.error("Error sending email");
            throw new EmailSendingException(e, "Error sending email");
        }
    }


    public String processHtmlTemplate(String path, Map<String, String> placeHolderMap) {
        try {
            // The given path is resolved against the configured templates directory.
            Path filePath = Paths.get(getTemplates(), path);
            String html;
            try (BufferedReader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
                // Lines are joined with "\n", so CRLF endings become LF and a trailing newline is
                // dropped, e.g. "a\r\nb\n" becomes "a\nb".
                html = reader.lines().collect(Collectors.joining("\n"));
            }

            // Use SimpleEvaluator to substitute placeholders
            SimpleEvaluator evaluator = new SimpleEvaluator(environment);
            return evaluator.evaluate(html, 0, placeHolderMap);
        } catch (IOException e) {
            // I/O failures, such as a missing template, become an unchecked exception that names
            // the path.
            throw new IllegalStateException("Failed to process HTML template: " + path, e);
        }
    }

    /**
     * Every setting is read from the context on each call; nothing is cached, so changed values
     * apply to the next mail.
     */
    private String getHost() {
        return getContext().getEnv("app.auth.mail.host");
    }

    private int getPort() {
        return getContext().getEnv("app.auth.mail.port");
    }

    private String getUsername() {
        return getContext().getEnv("app.auth.mail.username");
    }

    private String getPassword() {
        return getContext().getEnv("app.auth.mail.password");
    }

    private boolean isAuth() {
        return getContext().getEnv("app.auth.mail.properties.mail.smtp.auth");
    }

    private boolean isStarttls() {
        return getContext().getEnv("app.auth.mail.properties.mail.smtp.starttls.enable");
    }

    private String getTemplates() {
        return getContext().getEnv("global.email.templates.paths");
    }
}
