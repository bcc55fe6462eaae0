/*
 * Matches for in-memory session storage as the exact negation of RedisSessionCondition: true
 * whenever Redis is not enabled or the store type is not redis.
 */
package run.halo.app.infra.config.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class InMemorySessionCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context,
        AnnotatedTypeMetadata metadata) {
        String storeType = context.getEnvironment()
            .getProperty("halo.session.store-type");
        // Boolean.parseBoolean treats a missing value, or any value other than "true", as false.
        boolean redisEnabled = Boolean.parseBoolean(context.getEnvironment()
            .getProperty("halo.redis.enabled"));
        return (!redisEnabled || !"redis".equals(storeType));
    }

}
