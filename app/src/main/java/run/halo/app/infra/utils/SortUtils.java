/*
 * Turns request sort strings into a Spring Data Sort, keeping the order in which they were given.
 */
package run.halo.app.infra.utils;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;

public final class SortUtils {

    private SortUtils() {
    }

    /**
     * Each entry is "field" or "field,asc|desc", e.g. ["price,desc", "title"].
     */
    public static Sort resolve(List<String> sorts) {
        return Sort.by(sorts.stream()
            .filter(StringUtils::hasText)
            .map(sort -> {
                // Only the first two comma parts count. A second part other than "desc" in any
                // case, e.g. "title,foo", sorts ascending. With every entry blank, the Sort is
                // unsorted.
                var parts = sort.split(",");
                var property = parts[0].trim();
                return parts.length > 1 && "desc".equalsIgnoreCase(parts[1].trim())
                    ? Sort.Order.desc(property) : Sort.Order.asc(property);
            })
            .toList());
    }
}
