/*
 * Starts the program twice with different properties and checks which session store it builds.
 * InMemory uses the default properties and expects a map-backed session repository and no Redis
 * connection factory. InRedis turns on Redis and the redis session store, and starts a
 * redis-server process on a free port from @DynamicPropertySource, which runs before the Spring
 * context is built; the process is stopped after the class's tests, and the redis-server command
 * must be on the PATH.
 */
package run.halo.app.infra;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.connection.ReactiveRedisConnectionFactory;
import org.springframework.session.ReactiveMapSessionRepository;
import org.springframework.session.data.redis.ReactiveRedisIndexedSessionRepository;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

import run.halo.app.AbstractAppTest;

/**
 * Sessions in memory by default, in Redis when both properties say so. The Redis case
 * starts a local redis-server.
 */
class SessionStoreTest {

    @Nested
    class InMemory extends AbstractAppTest {

        @Autowired
        ApplicationContext context;

        @Test
        void sessionsStayInMemoryWithoutRedis() {
            // Signs in first, so the in-memory store has actually served a session before the
            // beans are checked.
            phoneLogin("13900000000");
            assertThat(context.getBeansOfType(ReactiveMapSessionRepository.class)).hasSize(1);
            assertThat(context.getBeansOfType(ReactiveRedisConnectionFactory.class)).isEmpty();
        }
    }

    @Nested
    @TestPropertySource(properties = {"halo.redis.enabled=true", "halo.session.store-type=redis"})
    class InRedis extends AbstractAppTest {

        // Static because both the @DynamicPropertySource method and the @AfterAll method are
        // static and share the process and its port.
        static Process redis;

        static int redisPort;

        @Autowired
        ReactiveRedisIndexedSessionRepository sessionRepository;

        @DynamicPropertySource
        static void redisProperties(DynamicPropertyRegistry registry) throws IOException {
            // Takes a free port from the OS and closes the socket so redis-server can bind it.
            try (var socket = new ServerSocket(0)) {
                redisPort = socket.getLocalPort();
            }
            // An empty --save and --appendonly no keep the server in memory, writing nothing to
            // disk.
            redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort),
                "--bind", "127.0.0.1", "--save", "", "--appendonly", "no").start();
            // Points the application's Redis client at the port chosen above.
            registry.add("spring.data.redis.port", () -> redisPort);
        }

        @AfterAll
        static void stopRedis() {
            redis.destroy();
        }

        @Test
        void phoneLoginSessionIsStoredInRedis() {
            var sessionId = phoneLogin("13900000000");
            var session = sessionRepository.findById(sessionId).block();
            // The security context is stored as a session attribute. The phone sign-in logs in as
            // admin, and the indexed repository finds the session under that principal name.
            assertThat((Object) session.getAttribute("SPRING_SECURITY_CONTEXT")).isNotNull();
            assertThat(sessionRepository.findByPrincipalName("admin").block())
                .containsKey(sessionId);
        }
    }
}
