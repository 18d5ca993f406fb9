/*
 * Per-user settings exposing a language code and a time zone; TokenProvider copies the language
 * into access tokens.
 */
package net.zalvirix.auth.responses;

import java.util.TimeZone;

public interface AbstractUserSetting {

    String getLanguage();

    TimeZone getTimeZone();
}
