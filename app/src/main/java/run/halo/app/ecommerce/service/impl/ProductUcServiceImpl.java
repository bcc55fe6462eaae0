/*
 * Pages through published products for the user-facing catalogue, narrowed by keyword, price range
 * and category subtree. The query builds R2DBC criteria step by step. When a category is asked
 * for, it first loads all categories through the category service and widens the id to that
 * category and all its descendants. The final query then runs twice at once: paged for the content
 * and unpaged for the total.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.service.ProductUcService;

@Service
@RequiredArgsConstructor
class ProductUcServiceImpl implements ProductUcService {

    private final R2dbcEntityTemplate template;

    private final ProductCategoryService categoryService;

    @Override
    public Mono<Page<ProductResponse>> query(ProductUcQuery query, Pageable pageable) {
        var criteria = Criteria.where("status").is(Product.ProductStatus.PUBLISHED);
        if (StringUtils.hasText(query.keyword())) {
            // The trimmed keyword is wrapped in % so it matches anywhere in the title, ignoring
            // case.
            criteria = criteria.and("title").like("%" + query.keyword().trim() + "%")
                .ignoreCase(true);
        }
        // A product's price range [minPrice, maxPrice] overlaps the asked one.
        if (query.minPrice() != null) {
            // Example: asking for 50 to 100 keeps a product priced 80 to 120 (max 120 ≥ 50, min 80
            // ≤ 100) and drops one priced 10 to 40 (max 40 < 50).
            criteria = criteria.and("maxPrice").greaterThanOrEquals(query.minPrice());
        }
        if (query.maxPrice() != null) {
            criteria = criteria.and("minPrice").lessThanOrEquals(query.maxPrice());
        }
        // criteria is reassigned above, so it is not effectively final; this copy is what the
        // lambda below captures.
        var baseCriteria = criteria;
        // Without a category the criteria are ready at once; with one they wait on the
        // asynchronous category load, hence the Mono.
        Mono<Criteria> fullCriteria = query.categoryId() == null ? Mono.just(baseCriteria)
            : categoryService.listAll().collectList()
                .map(categories -> baseCriteria.and("categoryId")
                    .in(selfAndDescendants(categories, query.categoryId())));
        // zip runs the select and the count concurrently. The count uses the query without paging,
        // so the total covers every match rather than one page.
        return fullCriteria.map(Query::query).flatMap(productQuery -> Mono.zip(
                template.select(productQuery.with(pageable), Product.class)
                    .map(ProductResponse::mapProduct)
                    .collectList(),
                template.count(productQuery, Product.class))
            .map(tuple -> new PageImpl<>(tuple.getT1(), pageable, tuple.getT2())));
    }

    /**
     * Repeats sweeps over the list, adding any category whose parent is already in the set, until
     * a sweep adds nothing, so list order does not matter. Example: list [(3, parent 2), (2,
     * parent 1)] starting from 1. Sweep one adds 2, sweep two adds 3 and sweep three adds nothing,
     * giving {1, 2, 3}.
     */
    private static Set<Long> selfAndDescendants(List<ProductCategoryResponse> categories,
        Long categoryId) {
        var ids = new HashSet<Long>();
        // The asked id is kept even if no category has it, so the filter still applies to that id
        // alone.
        ids.add(categoryId);
        var grown = true;
        while (grown) {
            grown = false;
            for (var category : categories) {
                // add returns false for an id already held, so revisiting known categories never
                // counts as growth and the loop ends even if parents form a cycle.
                if (ids.contains(category.getParentId()) && ids.add(category.getId())) {
                    grown = true;
                }
            }
        }
        return ids;
    }
}
