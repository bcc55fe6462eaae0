/*
 * Matches only when halo.redis.enabled is true and halo.session.store-type equals redis; this
 * condition activates RedisSessionConfig.
 */
package run.halo.app.infra.config.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class RedisSessionCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context,
        AnnotatedTypeMetadata metadata) {
        String storeType = context.getEnvironment()
            .getProperty("halo.session.store-type");
        boolean redisEnabled = Boolean.parseBoolean(context.getEnvironment()
            .getProperty("halo.redis.enabled"));
        // Both must hold: store-type redis with Redis disabled yields false, so in-memory sessions
        // apply instead.
        return redisEnabled && "redis".equals(storeType);
    }

}
