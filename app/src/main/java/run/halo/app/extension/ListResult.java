/*
 * Carries one page of results in the shape sent to clients.
 */
package run.halo.app.extension;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * One page of items; page is 1-based.
 */
public record ListResult<T>(int page, int size, long total, int totalPages, List<T> items) {

    public static <T> ListResult<T> fromPage(Page<T> page) {
        // Spring numbers pages from 0; adding 1 makes the first page read as 1, matching the
        // 1-based page PageableUtils accepts.
        return new ListResult<>(page.getNumber() + 1, page.getSize(), page.getTotalElements(),
            page.getTotalPages(), page.getContent());
    }
}
