/*
 * Builds Query predicates over an extension's JSON document, addressing fields by a dotted path
 * converted to a JSON pointer.
 */
package run.halo.app.extension.index.query;

import java.util.Objects;

public final class QueryFactory {

    private QueryFactory() {
    }

    /**
     * The field at a dotted path, such as "spec.phone", equals the value as text.
     */
    public static Query equal(String fieldPath, String value) {
        return extension -> {
            var node = extension.at(toPointer(fieldPath));
            // A missing field or JSON null never matches, not even a null value. Scalars compare
            // by their text, so the number 5 equals "5".
            return !node.isMissingNode() && !node.isNull() && Objects.equals(node.asString(), value);
        };
    }

    public static Query isNull(String fieldPath) {
        return extension -> {
            var node = extension.at(toPointer(fieldPath));
            return node.isMissingNode() || node.isNull();
        };
    }

    public static String toPointer(String fieldPath) {
        // Example: "spec.phone" becomes "/spec/phone".
        return "/" + fieldPath.replace('.', '/');
    }
}
