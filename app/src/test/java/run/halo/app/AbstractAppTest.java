/*
 * Base for integration tests. The stubs start when the class loads, the context gets its own H2
 * database and a WeChat URL pointing at the stub, and before each test the seeded delivery config
 * is redirected to the CDK stub's port. Subclasses share helpers for mini-program tokens, phone
 * login sessions and bearer headers.
 */
package run.halo.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.core.user.service.PhoneVerificationService;

import stubs.RemoteCdkServerStub;
import stubs.WeChatApiStub;

/**
 * The program on a random port with a fresh in-memory database holding the example seed, the
 * WeChat API and remote CDK stand-ins on free ports.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
public abstract class AbstractAppTest {

    /**
     * Path prefix of the mini-program API that subclasses put before their endpoints.
     */
    protected static final String MP = "/apis/mp.api.ecommerce.halo.run/v1alpha1";

    /**
     * Port 0 lets the system choose a free port. The static start happens at class load, before
     * properties() reads the ports.
     */
    protected static final HttpServer WECHAT = start(() -> WeChatApiStub.start(0, "wx-app-id", "wx-secret"));

    protected static final HttpServer CDK_SERVER = start(() -> RemoteCdkServerStub.start(0, "cdk-token"));

    /**
     * Static counter, never reset, so every phone login in the JVM gets a label not used before.
     */
    private static int clientIp;

    @Autowired
    protected WebTestClient webClient;

    @Autowired
    protected DatabaseClient databaseClient;

    @Autowired
    protected PhoneVerificationService phoneVerificationService;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // A random name keeps databases apart between contexts. DB_CLOSE_DELAY=-1 keeps the
        // in-memory data alive while no connection is open, so the seed survives between requests.
        registry.add("spring.r2dbc.url",
            () -> "r2dbc:h2:mem:///shop-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        registry.add("spring.sql.init.data-locations", () -> "classpath:seed.sql");
        registry.add("halo.mp.weixin.api-base-url",
            () -> "http://localhost:" + WECHAT.getAddress().getPort());
    }

    @BeforeEach
    void pointSeedAtCdkServer() {
        // The seed names localhost:9200. After the first run the text is gone, so repeating the
        // update before later tests changes nothing.
        databaseClient.sql("UPDATE virtual_delivery_config SET config = REPLACE(config, "
                + "'localhost:9200', :host)")
            .bind("host", cdkServerHost())
            .then().block();
    }

    protected static String cdkServerHost() {
        return "localhost:" + CDK_SERVER.getAddress().getPort();
    }

    /**
     * A mini-program token of the person the code names.
     */
    protected String mpToken(String code) {
        // Fails the test unless the login answers 200. requireNonNull then fails it on an empty
        // body, and tokenValue is read from the JSON map.
        return (String) Objects.requireNonNull(webClient.post().uri("/login/mp/weixin")
            .body(BodyInserters.fromFormData("code", code))
            .exchange()
            .expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody()).get("tokenValue");
    }

    /**
     * Signs in by phone with a code sent to it, from a client IP of its own, and answers the
     * session cookie.
     */
    protected String phoneLogin(String phone) {
        // The code comes straight from the verification service, so no SMS output is needed. Only
        // the login itself goes over HTTP.
        var token = phoneVerificationService.sendVerificationCode(phone).block();
        var code = phoneVerificationService.getCodeToken(token).block().getCode();
        // A new X-Forwarded-For value keeps each login under its own client address, so the
        // five-a-minute login limit is not reached across tests. Success is a 302 to /uc, and the
        // SESSION cookie carries the login.
        return webClient.post().uri("/login/phone")
            .header("X-Forwarded-For", nextClientIp())
            .body(BodyInserters.fromFormData("phone", phone).with("phoneCode", code))
            .exchange()
            .expectStatus().isFound()
            .expectHeader().location("/uc")
            .returnResult(Void.class)
            .getResponseCookies().getFirst("SESSION").getValue();
    }

    protected static String bearer(String token) {
        return "Bearer " + token;
    }

    protected static String nextClientIp() {
        // Gives test-client-1, test-client-2 and so on. These are labels, used as the header value
        // without being addresses.
        return "test-client-" + (++clientIp);
    }

    /**
     * Turns a stub's checked IOException into an unchecked one so the start can sit in a static
     * field initializer.
     */
    private static HttpServer start(ServerStart start) {
        try {
            return start.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private interface ServerStart {
        HttpServer start() throws IOException;
    }
}
