/*
 * Contract for resolving a provider's login config as an enabled flag, app id and app secret.
 */
package run.halo.app.security.authentication.mp;

import reactor.core.publisher.Mono;

public interface MiniProgramAuthConfigProvider {

    Mono<ResolvedConfig> getConfig(MiniProgramProvider provider);

    record ResolvedConfig(boolean enabled, String appId, String appSecret) {
    }
}
