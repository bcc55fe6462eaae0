/*
 * Checks wiring shared by the whole program. The OpenAPI document lists the mounted routes.
 * Exceptions.createErrorResponse maps each kind of exception to its status, with a fallback status
 * for exceptions that carry none. The ReactiveExtensionClient names, rejects duplicates, filters,
 * sorts and deletes Secret extensions.
 */
package run.halo.app.infra;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.validation.Validator;
import org.springframework.web.server.ResponseStatusException;

import run.halo.app.AbstractAppTest;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.infra.exception.DuplicateNameException;
import run.halo.app.infra.exception.Exceptions;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * The program starts and mounts its endpoints; errors keep their statuses; the extension store.
 */
class PlatformTest extends AbstractAppTest {

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    MessageSource messageSource;

    @Autowired
    Validator validator;

    @Test
    void apiDocsListTheMountedRoutes() {
        // Route templates appear as keys of $.paths, prefixed with MP.
        webClient.get().uri("/v3/api-docs").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.paths['" + MP + "/products/{id}']").exists()
            .jsonPath("$.paths['" + MP + "/checkout/-/prepare']").exists();
    }

    @Test
    void errorsKeepTheirStatusAndDetail() {
        // A bare mock GET exchange is enough for building the error responses.
        var exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/x"));
        // A request with no source and an empty items list fails validation; these errors become
        // the detail checked for the third case.
        var invalid = validator.validateObject(new PrepareCheckoutRequest(null, null, List.of()));
        var cases = List.of(
            new BadRequestException("code.bad", null, "bad"),
            new NotFoundException("code.missing", null, "missing"),
            new RequestBodyValidationException(invalid),
            new DuplicateNameException("taken", null),
            new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "off"),
            new IllegalStateException("boom"));
        // UNAUTHORIZED is the fallback: only the IllegalStateException, which carries no status of
        // its own, ends up as 401, and its message still becomes the detail.
        var responses = cases.stream().map(ex -> Exceptions.createErrorResponse(ex,
            HttpStatus.UNAUTHORIZED, exchange, messageSource)).toList();
        // In case order: bad request 400, not found 404, body validation 400, duplicate name 409,
        // and the ResponseStatusException keeps its 503.
        assertThat(responses).extracting(response -> response.getStatusCode().value())
            .containsExactly(400, 404, 400, 409, 503, 401);
        assertThat(responses.get(2).getBody().getDetail()).contains("source").contains("items");
        assertThat(responses.get(5).getBody().getDetail()).isEqualTo("boom");
    }

    @Test
    void extensionStoreNamesFiltersAndSorts() throws InterruptedException {
        var generated = client.create(secret(null, "key-", "old")).block();
        // A generateName of "key-" gets five generated characters appended, so the name is 4 + 5 =
        // 9 characters long.
        assertThat(generated.getMetadata().getName()).startsWith("key-").hasSize(9);
        // Gives the two secrets different creation times; the default sort puts the newer "new"
        // ahead of "old", which containsExactly relies on.
        Thread.sleep(5);
        client.create(secret("key-b", null, "new")).block();
        // Creating a second secret with the same name throws DuplicateNameException, and the
        // rejected secret is not stored.
        assertThatThrownBy(() -> client.create(secret("key-b", null, "again")).block())
            .isInstanceOf(DuplicateNameException.class);

        // Matches secrets whose stringData kind is "key" and that are not being deleted; another
        // such secret in the store would break the exact list below.
        var keys = ListOptions.builder().andQuery(QueryFactory.equal("stringData.kind", "key"))
            .andQuery(ExtensionUtil.notDeleting()).build();
        assertThat(client.listAll(Secret.class, keys, ExtensionUtil.defaultSort())
            .map(secret -> secret.getStringData().get("value")).collectList().block())
            .containsExactly("new", "old");
        // Once the delete completes, fetch by name finds nothing.
        client.delete(generated).block();
        assertThat(client.fetch(Secret.class, generated.getMetadata().getName()).blockOptional())
            .isEmpty();
    }

    /**
     * Callers set either name or generateName and leave the other null. Map.of rejects null
     * values, so value must not be null.
     */
    private static Secret secret(String name, String generateName, String value) {
        var secret = new Secret();
        secret.setMetadata(new Metadata());
        secret.getMetadata().setName(name);
        secret.getMetadata().setGenerateName(generateName);
        secret.setStringData(Map.of("kind", "key", "value", value));
        return secret;
    }
}
