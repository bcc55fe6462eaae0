/*
 * Persists and reads extensions as JSON text in the extensions table through R2DBC. fetch and
 * create map directly between text and the Java type. listAll instead parses every row of a kind
 * into a JSON tree, so the ListOptions query and the Sort can run in memory before binding to the
 * type. create fills in the name and creation time before the insert, and an integrity violation
 * from the insert is reported as a taken name.
 */
package run.halo.app.extension;

import static run.halo.app.extension.index.query.QueryFactory.toPointer;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Sort;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.DuplicateNameException;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Stores extensions as JSON documents in one table, keyed by kind (the simple class name) and
 * name.
 */
@Component
@RequiredArgsConstructor
public class ReactiveExtensionClient {

    private final DatabaseClient databaseClient;

    /**
     * One shared mapper serves reads, writes and tree conversion for every kind.
     */
    private final JsonMapper mapper = JsonMapper.shared();

    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        // Empty when no row has this kind and name.
        return databaseClient.sql("SELECT data FROM extensions WHERE kind = :kind AND name = :name")
            .bind("kind", type.getSimpleName())
            .bind("name", name)
            .map(row -> row.get("data", String.class))
            .one()
            .map(data -> mapper.readValue(data, type));
    }

    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        // Every row of the kind is loaded; filtering and sorting happen in memory, so the work
        // grows with the number of stored extensions of that kind.
        return databaseClient.sql("SELECT data FROM extensions WHERE kind = :kind")
            .bind("kind", type.getSimpleName())
            .map(row -> row.get("data", String.class))
            .all()
            .map(mapper::readTree)
            .filter(options.query()::matches)
            .sort(comparator(sort))
            .map(node -> mapper.treeToValue(node, type));
    }

    /**
     * A blank name is made from generateName and a random suffix; a taken name fails with
     * DuplicateNameException.
     */
    public <E extends Extension> Mono<E> create(E extension) {
        // defer runs the naming and timestamping at subscription rather than when create is
        // called. The metadata is changed in place, so the caller's object carries the final name
        // afterwards.
        return Mono.defer(() -> {
            var metadata = extension.getMetadata();
            if (!StringUtils.hasText(metadata.getName())) {
                // Example: generateName "order-" yields "order-" followed by five lowercase
                // letters or digits.
                metadata.setName(metadata.getGenerateName()
                    + RandomStringUtils.secure().nextAlphanumeric(5).toLowerCase(Locale.ROOT));
            }
            // Any creation time the caller set is overwritten.
            metadata.setCreationTimestamp(Instant.now());
            // then drops the row count. onErrorMap sits before thenReturn, so only failures of
            // this insert become DuplicateNameException.
            return databaseClient.sql(
                    "INSERT INTO extensions (kind, name, data) VALUES (:kind, :name, :data)")
                .bind("kind", extension.getClass().getSimpleName())
                .bind("name", metadata.getName())
                .bind("data", mapper.writeValueAsString(extension))
                .then()
                .onErrorMap(DataIntegrityViolationException.class,
                    e -> new DuplicateNameException(metadata.getName(), e))
                .thenReturn(extension);
        });
    }

    /**
     * Matches by kind and name only, and completes normally even when no row was deleted.
     */
    public Mono<Void> delete(Extension extension) {
        return databaseClient.sql("DELETE FROM extensions WHERE kind = :kind AND name = :name")
            .bind("kind", extension.getClass().getSimpleName())
            .bind("name", extension.getMetadata().getName())
            .then();
    }

    private static Comparator<JsonNode> comparator(Sort sort) {
        // Starts as all-equal, so an unsorted Sort leaves rows in the order they were read.
        Comparator<JsonNode> comparator = (left, right) -> 0;
        for (var order : sort) {
            // The dotted property becomes a JSON pointer, such as "metadata.name" to
            // "/metadata/name", and each node is compared by its sortKey text.
            Comparator<JsonNode> byProperty =
                Comparator.comparing(node -> sortKey(node.at(toPointer(order.getProperty()))));
            // Each later order only breaks ties left by the earlier ones; a descending order
            // reverses just its own key.
            comparator = comparator.thenComparing(
                order.isAscending() ? byProperty : byProperty.reversed());
        }
        return comparator;
    }

    /**
     * Instants compare by time whatever their fraction digits; other values by text.
     */
    private static String sortKey(JsonNode node) {
        // A missing node yields the given default instead of failing.
        var text = node.asString("");
        try {
            var instant = Instant.parse(text);
            // Zero padding to fixed widths makes text order match time order. Example: epoch
            // second 100 with nano 500000000 sorts after second 100 with nano 0 and before second
            // 101, whatever digits the stored text had.
            return String.format("%020d%09d", instant.getEpochSecond(), instant.getNano());
        } catch (DateTimeParseException e) {
            return text;
        }
    }
}
