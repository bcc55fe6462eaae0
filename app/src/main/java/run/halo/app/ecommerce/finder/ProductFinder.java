package run.halo.app.ecommerce.finder;

import java.util.Map;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.extension.ListResult;

/**
 * Lists products for theme templates.
 */
public interface ProductFinder {

    /**
     * Params: page (1-based), size, sort, keyword, categoryId, minPrice, maxPrice.
     */
    Mono<ListResult<ProductResponse>> list(Map<String, Object> params);
}
