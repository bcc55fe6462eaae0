/*
 * Handles paging for functional endpoints. buildParameters documents the page, size and sort query
 * parameters on an OpenAPI operation, and resolvePageable reads those same parameters from a
 * request into a Spring Data Pageable. Both sides share parameter names and defaults, so a change
 * to one must be matched in the other.
 */
package run.halo.app.ecommerce.util;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.infra.utils.SortUtils;

public final class PageableUtils {

    private static final int DEFAULT_SIZE = 10;

    private PageableUtils() {
    }

    public static void buildParameters(Builder builder) {
        // Clients read these descriptions, so the defaults they state must stay in line with
        // DEFAULT_SIZE and the 1-based page handled in resolvePageable.
        builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("page")
                .description("Page number, starting from 1. Default is 1.")
                .required(false)
                .implementation(Integer.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("size")
                .description("Page size. Default is 10.")
                .required(false)
                .implementation(Integer.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("sort")
                .description("Sort property and direction, such as \"price,desc\". Repeatable.")
                .required(false)
                .implementationArray(String.class));
    }

    /**
     * Reads the 1-based page, the size and the sorts from the query; missing or non-positive
     * values take the defaults.
     */
    public static Pageable resolvePageable(ServerWebExchange exchange) {
        var query = exchange.getRequest().getQueryParams();
        // Only the first occurrence of page and size counts, while sort takes every value given.
        var page = parsePositive(query.getFirst("page"), 1);
        var size = parsePositive(query.getFirst("size"), DEFAULT_SIZE);
        var sorts = query.get("sort");
        // The client's 1-based page becomes Spring's 0-based index. parsePositive ensures page is
        // at least 1, so the index is never negative. Example: page=3 and size=20 give index 2, an
        // offset of 40.
        return PageRequest.of(page - 1, size,
            sorts == null ? Sort.unsorted() : SortUtils.resolve(sorts));
    }

    /**
     * Falls back to the default for null, non-numeric, out-of-int-range, zero or negative text.
     * Example: "0" and "abc" give the default, " 5 " gives 5.
     */
    private static int parsePositive(String value, int defaultValue) {
        try {
            var number = value == null ? defaultValue : Integer.parseInt(value.trim());
            return number > 0 ? number : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
