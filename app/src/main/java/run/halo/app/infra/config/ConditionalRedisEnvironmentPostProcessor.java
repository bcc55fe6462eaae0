/*
 * When halo.redis.enabled is false or unset, the Redis data and sessions endpoint
 * auto-configurations are added to spring.autoconfigure.exclude before the context starts, so
 * those configurations are skipped. The merged list comes from a property source with the highest
 * precedence, and that source answers only that one key.
 */
package run.halo.app.infra.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.lang.NonNull;

public class ConditionalRedisEnvironmentPostProcessor implements EnvironmentPostProcessor {

    /**
     * Auto-configuration class names that are appended to spring.autoconfigure.exclude when Redis
     * is off.
     */
    static final List<String> REDIS_AUTO_CONFIGS = List.of(
        "org.springframework.boot.data.redis.autoconfigure.DataRedisReactiveAutoConfiguration",
        "org.springframework.boot.data.redis.autoconfigure.DataRedisAutoConfiguration",
        "org.springframework.boot.session.autoconfigure.SessionsEndpointAutoConfiguration"
    );

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment,
        SpringApplication application) {
        // A missing property defaults to false, so Redis stays excluded unless it is explicitly
        // enabled.
        var enabled = environment.getProperty("halo.redis.enabled", Boolean.class, false);
        if (enabled) {
            return;
        }
        // exclude the Redis auto-configurations when Redis is disabled
        MutablePropertySources propertySources = environment.getPropertySources();

        // Existing excludes are read first and kept, because the new source is added first and
        // would otherwise hide them. For example, an existing value "a,b" becomes "a,b" followed
        // by the three Redis names, all joined with commas.
        var existingExcludesStr = environment.getProperty("spring.autoconfigure.exclude");
        var excludes = new ArrayList<String>();

        if (existingExcludesStr != null) {
            excludes.addAll(Arrays.asList(existingExcludesStr.split(",")));
        }

        excludes.addAll(REDIS_AUTO_CONFIGS);

        propertySources.addFirst(new PropertySource<String>("haloRedisProperties") {
            @Override
            public Object getProperty(@NonNull String name) {
                if ("spring.autoconfigure.exclude".equals(name)) {
                    return String.join(",", excludes);
                }
                return null;
            }
        });
    }
}
