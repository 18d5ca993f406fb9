/*
 * Boots the Spring authentication service, scanning the shared and auth packages for components
 * and every net.zalvirix package for JPA entities and repositories, with PaginationRepositoryImpl
 * as the repository base class. The app also exposes a primary message source, turns on the
 * servlet container's default servlet and provides a plain RestTemplate. A nested aspect wires the
 * shared basic-auth advice into this app.
 */
package net.zalvirix.auth;

import net.zalvirix.shared.auth_client.beans.BasicAuthAoe;
import net.zalvirix.shared.config.MessageResourceSource;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.postgres.repository.PaginationRepositoryImpl;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.client.RestTemplate;

/**
 * Shared packages are scanned too, so beans from the shared modules such as MessageResourceSource
 * and WebContext are found; entities and repositories span every net.zalvirix package.
 */
@SpringBootApplication(scanBasePackages = {"net.zalvirix.shared*", "net.zalvirix.auth"})
@EntityScan("net.zalvirix.*")
@EnableJpaRepositories(value = "net.zalvirix.*", repositoryBaseClass = PaginationRepositoryImpl.class)
@CrossOrigin
@EnableScheduling
public class AuthApp {
    // Shared message source injected through the constructor; messageSource configures and
    // re-exposes this same instance.
    private final MessageResourceSource resourceSource;

    public AuthApp(MessageResourceSource resourceSource) {
        this.resourceSource = resourceSource;
    }

    public static void main(String[] args) {
        SpringApplication.run(AuthApp.class, args);
    }

    // Sets basename "messages" and UTF-8 on the injected source before returning it, and @Primary
    // makes it win wherever several MessageSource beans could be injected.
    @Bean
    @Primary
    public MessageSource messageSource() {
        resourceSource.setBasename("messages");
        resourceSource.setDefaultEncoding("UTF-8");
        return resourceSource;
    }

    @Bean
    WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> enableDefaultServlet() {
        // Registering the default servlet lets the container serve static resources that no other
        // mapping claims.
        return factory -> factory.setRegisterDefaultServlet(true);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    // Registered as both an aspect and a component so the advice inherited from BasicAuthAoe
    // applies to this application's beans; it only forwards the WebContext to the parent.
    @Aspect
    @Component
    public static class BasicAuthAspect extends BasicAuthAoe {


        public BasicAuthAspect(WebContext context) {
            super(context);
        }
    }
}
