/*
 * Lets themes list products by converting a loose parameter map into a typed record with Jackson.
 * It then turns page, size and sort into a PageRequest, adds the optional filters to a
 * ProductUcQuery, and passes both to ProductUcService. The resulting page is wrapped in a
 * ListResult.
 */
package run.halo.app.ecommerce.finder.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.finder.ProductFinder;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.service.ProductUcService;
import run.halo.app.extension.ListResult;
import run.halo.app.infra.utils.SortUtils;
import run.halo.app.theme.finders.Finder;

import tools.jackson.databind.json.JsonMapper;

/**
 * Implementation of ProductFinder.
 */
@Finder("productFinder")
@RequiredArgsConstructor
public class ProductFinderImpl implements ProductFinder {

    private final ProductUcService productUcService;

    @Override
    public Mono<ListResult<ProductResponse>> list(Map<String, Object> params) {
        var listParams = JsonMapper.shared().convertValue(params, ProductListParams.class);

        // Callers give 1-based pages; page 3 becomes index 2, while null, 0 or negative values
        // become index 0.
        var page = Optional.ofNullable(listParams.page())
            .filter(p -> p > 0)
            .map(p -> p - 1)
            .orElse(0);
        // Sizes outside 1 to 999 fall back to 10 rather than being clamped; size 1000 gives 10.
        var size = Optional.ofNullable(listParams.size())
            .filter(s -> s > 0 && s < 1000)
            .orElse(10);
        // Sort strings are parsed by SortUtils.resolve; without them results are unsorted.
        var sort = Optional.ofNullable(listParams.sort())
            .map(SortUtils::resolve)
            .orElse(Sort.unsorted());
        var pageable = PageRequest.of(page, size, sort);

        var queryBuilder = ProductUcService.ProductUcQuery.builder();
        // Blank keywords and non-positive category ids are dropped. Prices are passed on
        // unchecked, so a minimum above the maximum reaches the service as given.
        Optional.ofNullable(listParams.keyword())
            .filter(k -> !k.isBlank())
            .ifPresent(queryBuilder::keyword);
        Optional.ofNullable(listParams.categoryId())
            .filter(id -> id > 0)
            .ifPresent(queryBuilder::categoryId);
        Optional.ofNullable(listParams.minPrice())
            .ifPresent(queryBuilder::minPrice);
        Optional.ofNullable(listParams.maxPrice())
            .ifPresent(queryBuilder::maxPrice);

        return productUcService
            .query(queryBuilder.build(), pageable)
            .map(ListResult::fromPage);
    }

    /**
     * Component names must match the map keys for convertValue to fill them.
     */
    record ProductListParams(
        Integer page,
        Integer size,
        List<String> sort,
        String keyword,
        Long categoryId,
        BigDecimal minPrice,
        BigDecimal maxPrice
    ) {
    }
}
