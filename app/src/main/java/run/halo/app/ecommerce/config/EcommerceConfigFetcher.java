/*
 * Loads the shop-settings config map and converts one named group of its data into the requested
 * type with the shared JSON mapper.
 */
package run.halo.app.ecommerce.config;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;

import tools.jackson.databind.json.JsonMapper;

/**
 * Reads a group of the shop settings, kept in the config map "shop-settings".
 */
@Component
@RequiredArgsConstructor
public class EcommerceConfigFetcher {

    private final ReactiveExtensionClient client;

    public <T> Mono<T> fetch(String group, Class<T> type) {
        // Completes empty when the data has no entry for the group, since mapNotNull drops the
        // null; a value that cannot convert to the type fails the Mono.
        return client.fetch(ConfigMap.class, "shop-settings")
            .mapNotNull(configMap -> configMap.getData().get(group))
            .map(value -> JsonMapper.shared().convertValue(value, type));
    }
}
