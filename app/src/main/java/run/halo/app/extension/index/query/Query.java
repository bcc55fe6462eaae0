package run.halo.app.extension.index.query;

import tools.jackson.databind.JsonNode;

/**
 * A condition on an extension, given as its JSON document.
 */
@FunctionalInterface
public interface Query {

    boolean matches(JsonNode extension);
}
