/*
 * Resolves the login settings for one mini-program provider. It fetches the shared mini-program
 * setting group, normalizes it and picks the provider's entry. When that entry is enabled and has
 * an app id and a secret name, it reads the app secret from a Secret resource.
 */
package run.halo.app.security.authentication.mp;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.config.EcommerceConfigFetcher;
import run.halo.app.ecommerce.model.MiniProgramAuthConfig;
import run.halo.app.ecommerce.model.MiniProgramSetting;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;

@Component
@RequiredArgsConstructor
class DefaultMiniProgramAuthConfigProvider implements MiniProgramAuthConfigProvider {

    /**
     * Key in the Secret's string data that holds the app secret.
     */
    private static final String APP_SECRET_KEY = "appSecret";

    private final EcommerceConfigFetcher configFetcher;
    private final ReactiveExtensionClient client;

    @Override
    public Mono<ResolvedConfig> getConfig(MiniProgramProvider provider) {
        // If the setting group is absent the whole chain is empty, and the final fallback reports
        // the provider as disabled instead of completing empty.
        return configFetcher.fetch(MiniProgramSetting.GROUP, MiniProgramSetting.class)
            .map(MiniProgramSetting::normalize)
            .map(setting -> MiniProgramAuthConfig.normalize(MiniProgramAuthConfig.builder()
                .providers(setting.getProviders())
                .build()))
            .map(config -> config.getProviderConfig(provider))
            .flatMap(config -> {
                // A disabled provider returns neither app id nor secret.
                if (!config.isEnabled()) {
                    return Mono.just(new ResolvedConfig(false, null, null));
                }
                var secretName = config.getSecretName();
                // Enabled but incomplete: a blank app id or secret name skips the Secret lookup
                // and leaves the secret null, while the app id is still passed through.
                if (!StringUtils.hasText(config.getAppId()) || !StringUtils.hasText(secretName)) {
                    return Mono.just(new ResolvedConfig(true, config.getAppId(), null));
                }
                // A missing Secret, missing string data or missing appSecret entry each leave this
                // chain empty and fall back to an enabled config with a null secret.
                return client.fetch(Secret.class, secretName)
                    .mapNotNull(Secret::getStringData)
                    .mapNotNull(data -> data.get(APP_SECRET_KEY))
                    .map(appSecret -> new ResolvedConfig(true, config.getAppId(), appSecret))
                    .defaultIfEmpty(new ResolvedConfig(true, config.getAppId(), null));
            })
            .defaultIfEmpty(new ResolvedConfig(false, null, null));
    }
}
