/*
 * Configures Spring Session to store reactive web sessions in Redis under the spring:session:halo
 * namespace, active only when RedisSessionCondition matches. Sessions are serialized as JSON by a
 * Jackson mapper that carries Spring Security's modules plus Halo's own. That mapper is built with
 * the class loader the container hands over through BeanClassLoaderAware. The principal-name index
 * resolver replaces blank principals with the anonymous principal constant, and the Redis
 * repository is also published under the find-by-index interface.
 */
package run.halo.app.infra.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.lang.NonNull;
import org.springframework.security.jackson2.SecurityJackson2Modules;
import org.springframework.session.DelegatingIndexResolver;
import org.springframework.session.IndexResolver;
import org.springframework.session.PrincipalNameIndexResolver;
import org.springframework.session.ReactiveFindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.session.data.redis.ReactiveRedisIndexedSessionRepository;
import org.springframework.session.data.redis.config.annotation.web.server.EnableRedisIndexedWebSession;

import run.halo.app.infra.AnonymousUserConst;
import run.halo.app.infra.config.condition.RedisSessionCondition;
import run.halo.app.security.jackson2.HaloSecurityJackson2Module;

/**
 * <p>Redis session configuration.</p>
 */
@Configuration
@Conditional(RedisSessionCondition.class)
@EnableRedisIndexedWebSession(redisNamespace = "spring:session:halo")
public class RedisSessionConfig implements BeanClassLoaderAware {

    /**
     * Set by setBeanClassLoader and passed to SecurityJackson2Modules, so the security modules are
     * looked up through the container's class loader.
     */
    private ClassLoader loader;

    @Bean
    IndexResolver<Session> indexResolver() {
        // We override the resolve method in PrincipalNameIndexResolver to avoid the "null" string
        // pollution in the Redis database.
        var principalNameResolver =
            new PrincipalNameIndexResolver<Session>(
                ReactiveFindByIndexNameSessionRepository.PRINCIPAL_NAME_INDEX_NAME) {
                @Override
                public String resolveIndexValueFor(Session session) {
                    var value = super.resolveIndexValueFor(session);
                    // defaultIfBlank treats null, empty and whitespace-only names alike, so every
                    // session without a principal name is indexed under one fixed value.
                    return StringUtils.defaultIfBlank(value, AnonymousUserConst.PRINCIPAL);
                }
            };
        return new DelegatingIndexResolver(principalNameResolver);
    }

    @Bean
    public RedisSerializer<Object> springSessionDefaultRedisSerializer() {
        return new GenericJackson2JsonRedisSerializer(objectMapper(this.loader));
    }

    /**
     * Returns the injected Redis repository unchanged, so beans that ask for
     * ReactiveFindByIndexNameSessionRepository receive this same indexed instance.
     */
    @Bean
    ReactiveFindByIndexNameSessionRepository<? extends Session> indexedSessionRepository(
        ReactiveRedisIndexedSessionRepository sessionRepository) {
        return sessionRepository;
    }

    /**
     * Builds the mapper used by the session serializer; the Long mix-in is registered alongside
     * the security and Halo modules.
     */
    ObjectMapper objectMapper(ClassLoader classLoader) {
        return Jackson2ObjectMapperBuilder.json()
            .modules(SecurityJackson2Modules.getModules(classLoader))
            .modules(modules -> modules.add(new HaloSecurityJackson2Module()))
            .mixIn(Long.class, LongMixin.class)
            .build();
    }

    @Override
    public void setBeanClassLoader(@NonNull ClassLoader classLoader) {
        this.loader = classLoader;
    }

    abstract static class LongMixin {
    }

}
