/*
 * Shared query and sort pieces for listing extensions.
 */
package run.halo.app.extension;

import org.springframework.data.domain.Sort;

import run.halo.app.extension.index.query.Query;
import run.halo.app.extension.index.query.QueryFactory;

public final class ExtensionUtil {

    private ExtensionUtil() {
    }

    public static Query notDeleting() {
        // Keeps only extensions with no deletion timestamp, whether the field is missing or null;
        // those being deleted have one set.
        return QueryFactory.isNull("metadata.deletionTimestamp");
    }

    /**
     * Newest first, then by name.
     */
    public static Sort defaultSort() {
        // Name breaks ties between equal creation times, so paging stays stable.
        return Sort.by(Sort.Order.desc("metadata.creationTimestamp"),
            Sort.Order.asc("metadata.name"));
    }
}
