package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;

import org.jspecify.annotations.Nullable;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductResponse;

/**
 * Product use case service.
 */
public interface ProductUcService {

    /**
     * Returns one page of matching products, and a null field applies no filter for that
     * condition. For example, a product priced 50 to 120 matches minPrice 100 and maxPrice 200
     * because the ranges share 100 to 120. With inclusive bounds, a product priced 20 to 100
     * matches too.
     */
    Mono<Page<ProductResponse>> query(ProductUcQuery query, Pageable pageable);

    /**
     * Query condition for products.
     *
     * @param keyword search keyword, only supports product title search
     * @param categoryId category ID, will include descendant categories
     * @param minPrice minimum price filter (inclusive).
     *                 If specified, filters products whose price range overlaps with
     *                 [minPrice, maxPrice].
     * @param maxPrice maximum price filter (inclusive).
     *                 If specified, filters products whose price range overlaps with
     *                 [minPrice, maxPrice].
     *
     */
    @lombok.Builder
    record ProductUcQuery(@Nullable String keyword,
                          @Positive @Nullable Long categoryId,
                          @Nullable BigDecimal minPrice,
                          @Nullable BigDecimal maxPrice) {

        /**
         * Only documents the query parameters. The names must stay in step with those the router
         * reads when it builds this query.
         */
        public static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("keyword")
                    .description("The search keyword, only supports product title search")
                    .required(false)
                    .implementation(String.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("categoryId")
                    .description(
                        "The category ID. Descendant categories will be included in the search.")
                    .required(false)
                    .implementation(Long.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("minPrice")
                    .description("Minimum price filter (inclusive). "
                        + "Filters products whose price range overlaps with the given range.")
                    .required(false)
                    .implementation(BigDecimal.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("maxPrice")
                    .description("Maximum price filter (inclusive). "
                        + "Filters products whose price range overlaps with the given range.")
                    .required(false)
                    .implementation(BigDecimal.class));
        }
    }

}
