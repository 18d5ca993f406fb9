/*
 * Resolves a user's settings by user id; TokenProvider falls back to language "en" when no such
 * bean exists.
 */
package net.zalvirix.auth.responses;

import org.springframework.stereotype.Service;

@Service
public interface SettingsProvider {

    AbstractUserSetting findUserSetting(Long id);
}
