// Stand-in for the shared library net.zalvirix.shared (not the real one): access to beans, settings and messages.
package net.zalvirix.shared.config;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import net.zalvirix.shared.auth_client.SecurityUtils;
import net.zalvirix.shared.repository.AbstractDataFilter;

import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class WebContext {
    private final ApplicationContext applicationContext;
    private final Environment environment;

    public WebContext(ApplicationContext applicationContext, Environment environment) {
        this.applicationContext = applicationContext;
        this.environment = environment;
    }

    public <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }

    public <T> T getBean(Class<T> type, T defaultValue) {
        return applicationContext.getBeanProvider(type).getIfAvailable(() -> defaultValue);
    }

    @SuppressWarnings("unchecked")
    public <T> T getEnv(String key) {
        return (T) environment.getProperty(key, Object.class);
    }

    @SuppressWarnings("unchecked")
    public <T> T getEnv(String key, T defaultValue) {
        if (defaultValue == null)
            return getEnv(key);
        return environment.getProperty(key, (Class<T>) defaultValue.getClass(), defaultValue);
    }

    public String getMessageTranslation(String key, String language) {
        Locale locale = language == null ? Locale.ENGLISH : Locale.forLanguageTag(language);
        return getBean(MessageSource.class).getMessage(key, null, key, locale);
    }

    public LocalWebContext getLocalContext() {
        return new LocalWebContext(this);
    }

    public static class LocalWebContext {
        private final WebContext webContext;

        public LocalWebContext(WebContext webContext) {
            this.webContext = webContext;
        }

        public <T> T getBean(Class<T> type) {
            return webContext.getBean(type);
        }

        public <T> T getEnv(String key) {
            return webContext.getEnv(key);
        }

        public <T> T getEnv(String key, T defaultValue) {
            return webContext.getEnv(key, defaultValue);
        }

        public String getMessageTranslation(String key, String language) {
            return webContext.getMessageTranslation(key, language);
        }

        public WebContext getWebContext() {
            return webContext;
        }

        public HttpServletRequest getRequest() {
            var attributes = RequestContextHolder.getRequestAttributes();
            return attributes instanceof ServletRequestAttributes servlet ? servlet.getRequest() : null;
        }

        public Long getCurrentUser() {
            return getBean(SecurityUtils.class).getCurrentUser();
        }

        public <E> AbstractDataFilter<E> getDataFilterProvider() {
            return new AbstractDataFilter<>();
        }
    }
}
