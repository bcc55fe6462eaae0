/*
 * Holds mini program login settings for each provider, keyed by the provider's config key. Reads
 * go through normalize, so a null config or map acts as empty, and a provider with no entry gets a
 * disabled default instead of null.
 */
package run.halo.app.ecommerce.model;

import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import run.halo.app.security.authentication.mp.MiniProgramProvider;

/**
 * Key-value configuration model for mini program auth providers.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MiniProgramAuthConfig {

    /**
     * May be null after no-arg construction or binding; getProviderConfig copes with that through
     * normalize.
     */
    private Map<String, ProviderConfig> providers;

    public static MiniProgramAuthConfig defaultConfig() {
        return MiniProgramAuthConfig.builder()
            .providers(Map.of())
            .build();
    }

    /**
     * Always returns a new instance: a null config or null map becomes an immutable empty map.
     */
    public static MiniProgramAuthConfig normalize(MiniProgramAuthConfig config) {
        if (config == null) {
            return defaultConfig();
        }
        return MiniProgramAuthConfig.builder()
            .providers(
                Objects.requireNonNullElse(config.getProviders(), Map.of())
            )
            .build();
    }

    /**
     * Normalizing first avoids a NullPointerException on a null map; the provider argument itself
     * must not be null.
     */
    public ProviderConfig getProviderConfig(MiniProgramProvider provider) {
        final var normalizedConfig = normalize(this);
        return normalizedConfig.getProviders()
            .getOrDefault(provider.getConfigKey(), ProviderConfig.defaultConfig());
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProviderConfig {

        private boolean enabled;

        private String appId;

        private String secretName;

        /**
         * Disabled, with empty appId and secretName, so callers need not null-check these fields.
         */
        public static ProviderConfig defaultConfig() {
            return ProviderConfig.builder()
                .enabled(false)
                .appId("")
                .secretName("")
                .build();
        }
    }
}
