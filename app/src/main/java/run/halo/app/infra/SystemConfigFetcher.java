/*
 * Loads the config map named system and converts one group's raw value into the requested type.
 */
package run.halo.app.infra;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;

import tools.jackson.databind.json.JsonMapper;

/**
 * Reads a group of the system settings, kept in the config map "system".
 */
@Component
@RequiredArgsConstructor
public class SystemConfigFetcher {

    private final ReactiveExtensionClient client;

    public <T> Mono<T> fetch(String group, Class<T> type) {
        // Empty when the config map or the group is missing, since mapNotNull drops a missing
        // group. convertValue binds the group's value through Jackson, so the type's properties
        // must match its JSON keys.
        return client.fetch(ConfigMap.class, "system")
            .mapNotNull(configMap -> configMap.getData().get(group))
            .map(value -> JsonMapper.shared().convertValue(value, type));
    }
}
