/*
 * Supported mini-program providers, each with a provider id and a config key, plus lenient parsing
 * from text.
 */
package run.halo.app.security.authentication.mp;

import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.util.StringUtils;

public enum MiniProgramProvider {
    WEIXIN("weixin-mp");

    private final String providerId;

    MiniProgramProvider(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }

    /**
     * The constant name in lower case, e.g. WEIXIN gives weixin.
     */
    public String getConfigKey() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches constant names case-insensitively after trimming, e.g. " Weixin " gives WEIXIN. The
     * id weixin-mp, null or blank text all give empty.
     */
    public static Optional<MiniProgramProvider> of(@Nullable String provider) {
        return Optional.ofNullable(provider)
            .filter(StringUtils::hasText)
            .map(String::trim)
            .map(p -> p.toUpperCase(Locale.ROOT))
            .flatMap(p -> {
                try {
                    return Optional.of(MiniProgramProvider.valueOf(p));
                } catch (IllegalArgumentException e) {
                    return Optional.empty();
                }
            });
    }
}
