/*
 * Enables WebFlux sessions backed by a map inside this process whenever InMemorySessionCondition
 * holds.
 */
package run.halo.app.infra.config;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.ReactiveMapSessionRepository;
import org.springframework.session.config.annotation.web.server.EnableSpringWebSession;

import run.halo.app.infra.config.condition.InMemorySessionCondition;

/**
 * Sessions kept in this process's memory, unless RedisSessionConfig applies.
 */
@Configuration
@Conditional(InMemorySessionCondition.class)
@EnableSpringWebSession
public class InMemorySessionConfig {

    @Bean
    ReactiveMapSessionRepository reactiveSessionRepository() {
        // Sessions live only in this process, so they are lost on restart and not shared between
        // instances. The concurrent map lets simultaneous requests read and write sessions.
        return new ReactiveMapSessionRepository(new ConcurrentHashMap<>());
    }
}
