/*
 * Serves the mini-program's read-only product API under its own group and version, with three
 * routes: a paged and filtered product list, category filter options, and one published product's
 * details. endpoint() registers each route along with its springdoc metadata. Each handler parses
 * its path or query values, then calls the use-case service, the category service or the
 * repositories, and returns the result as a 200 body. The detail route first finds the product
 * among PUBLISHED ones. It then loads variants, images and description only when the matching
 * include flag is true, and joins them with Mono.zip. Filter options are computed in memory from
 * the full category list.
 */
package run.halo.app.ecommerce.router.mp;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.Example;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.MpFilterOptionGroupResponse;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.service.ProductUcService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Mini-program router for product listing.
 */
@Component
@RequiredArgsConstructor
class ProductMpRouter implements CustomEndpoint {

    private final ProductUcService productUcService;

    private final ProductCategoryService productCategoryService;

    private final ProductRepository productRepository;

    private final ProductVariantRepository productVariantRepository;

    private final ProductDescriptionRepository descriptionRepository;

    private final ProductImageRepository imageRepository;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("mp.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        var tag = "EcommerceProductMp";
        return SpringdocRouteBuilder.route()
            // Product endpoints
            .GET("/products", this::listProducts, builder -> {
                builder.operationId("MpListProducts")
                    .tag(tag)
                    .description("List published products for mini-program.")
                    .response(responseBuilder().implementation(ListResult.class));
                // Documents keyword, categoryId, minPrice and maxPrice; these names must stay in
                // step with the parameters that listProducts reads into the same query record.
                ProductUcService.ProductUcQuery.buildParameters(builder);
                // Paging parameters are documented here and read back in listProducts through
                // PageableUtils.resolvePageable.
                PageableUtils.buildParameters(builder);
            })
            .GET("/products/filter-options", this::listFilterOptions,
                builder -> builder.operationId("MpListProductFilterOptions")
                    .tag(tag)
                    .description("List product filter options for mini-program.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY)
                        .name("categoryId")
                        .description(
                            "Category ID. When provided, returns direct child categories as filter "
                                + "options.")
                        .required(false)
                        .implementation(Long.class)
                    )
                    .response(responseBuilder().implementationArray(
                        MpFilterOptionGroupResponse.class)
                    )
            )
            .GET("/products/{id}", this::getProductById, builder -> {
                builder.operationId("MpGetProductById")
                    .tag(tag)
                    .description("Get product details by ID for mini-program.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .description("The ID of the product.")
                        .required(true)
                        .implementation(Long.class)
                    )
                    .response(responseBuilder().implementation(ProductResponse.class));
                // The include flags are documented by name, and those names must match the record
                // components that serverRequest.bind fills in the detail handler.
                ProductDetailRequest.buildParameters(builder);
            })
            .build();
    }

    // Product handlers

    private Mono<ServerResponse> listProducts(ServerRequest serverRequest) {
        // Absent parameters become null in the query record. A non-numeric categoryId, minPrice or
        // maxPrice throws NumberFormatException directly from this method, before any reactive
        // chain is built.
        var keyword = serverRequest.queryParam("keyword").orElse(null);
        var categoryId = serverRequest.queryParam("categoryId")
            .map(Long::parseLong)
            .orElse(null);
        var minPrice = serverRequest.queryParam("minPrice")
            .map(BigDecimal::new)
            .orElse(null);
        var maxPrice = serverRequest.queryParam("maxPrice")
            .map(BigDecimal::new)
            .orElse(null);

        var query = ProductUcService.ProductUcQuery.builder()
            .keyword(keyword)
            .categoryId(categoryId)
            .minPrice(minPrice)
            .maxPrice(maxPrice)
            .build();

        var pageable = PageableUtils.resolvePageable(serverRequest.exchange());

        // The service returns a Spring Data Page, which ListResult.fromPage turns into the list
        // response body.
        return productUcService.query(query, pageable)
            .map(ListResult::fromPage)
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    private Mono<ServerResponse> listFilterOptions(ServerRequest request) {
        // A missing categoryId stays null, which buildFilterOptions treats as asking for
        // categories whose parentId is null.
        var categoryId = request.queryParam("categoryId")
            .map(Long::parseLong)
            .orElse(null);
        // Every category is loaded into one list because parent matching and sorting happen in
        // memory in buildFilterOptions.
        return productCategoryService.listAll()
                .collectList()
                .map(categories -> buildFilterOptions(categories, categoryId))
                .flatMap(filterOptions -> ServerResponse.ok().bodyValue(filterOptions));
    }

    private Mono<ServerResponse> getProductById(ServerRequest serverRequest) {
        // A non-numeric path id throws NumberFormatException here.
        var id = Long.parseLong(serverRequest.pathVariable("id"));
        // bind fills the record from query parameters; any flag the client leaves out stays null
        // and counts as not included.
        var product = serverRequest.bind(ProductDetailRequest.class)
            .flatMap(detailRequest -> getProductById(id, detailRequest));
        return ServerResponse.ok().body(product, ProductResponse.class);
    }

    private Mono<ProductResponse> getProductById(Long id, ProductDetailRequest detailRequest) {
        // The probe sets only id and status, so the lookup matches that id only when the product
        // is PUBLISHED; any other status yields the not-found error.
        var condition = new Product();
        condition.setStatus(Product.ProductStatus.PUBLISHED);
        condition.setId(id);

        // switchIfEmpty takes a supplier, so the NotFoundException is created only when no product
        // matched.
        return productRepository.findOne(Example.of(condition))
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException("problemDetail.ecommerce.product.notFound",
                    null,
                    "Product not found"
                ))
            )
            .flatMap(product -> {
                // Each optional part is wrapped in Optional so that it always emits exactly one
                // value; without that, a skipped part would be an empty Mono and Mono.zip would
                // complete empty, dropping the whole response. For example, includeVariants null
                // gives an empty justOrEmpty, then Optional.empty, then an empty variant list.
                Mono<Optional<List<ProductVariant>>> getVariants =
                    Mono.justOrEmpty(detailRequest.includeVariants())
                        .filter(Boolean::booleanValue)
                        .flatMap(included -> {
                            var variantCondition = new ProductVariant();
                            variantCondition.setProductId(id);
                            variantCondition.setStatus(
                                ProductVariant.ProductVariantStatus.PUBLISHED
                            );
                            // Only PUBLISHED variants of this product are returned.
                            return productVariantRepository.findAll(Example.of(variantCondition))
                                .collectList();
                        })
                        .map(Optional::of)
                        .defaultIfEmpty(Optional.empty());

                Mono<Optional<List<ProductImage>>> getImages =
                    Mono.justOrEmpty(detailRequest.includeImages())
                        .filter(Boolean::booleanValue)
                        .flatMap(included -> imageRepository
                            .findByProductIdOrderBySortOrderAsc(id)
                            .collectList())
                        .map(Optional::of)
                        .defaultIfEmpty(Optional.empty());

                // If the flag is true but the product has no description row, the result is still
                // Optional.empty, and mapProduct receives null.
                Mono<Optional<ProductDescription>> getContent =
                    Mono.justOrEmpty(detailRequest.includeContent())
                        .filter(Boolean::booleanValue)
                        .flatMap(included -> descriptionRepository.findByProductId(id))
                        .map(Optional::of)
                        .defaultIfEmpty(Optional.empty());

                // Mono.zip waits for all three parts before building the response.
                return Mono.zip(getVariants, getImages, getContent)
                    .map(tuple -> {
                        var variants = tuple.getT1();
                        var images = tuple.getT2();
                        var description = tuple.getT3();
                        // Parts that were excluded reach mapProduct as a null description or as
                        // empty image and variant lists, never as null lists.
                        return ProductResponse.mapProduct(
                            product,
                            description.orElse(null),
                            images.orElse(List.of()),
                            variants.orElse(List.of())
                        );
                    });
            });
    }

    private List<MpFilterOptionGroupResponse> buildFilterOptions(
            List<ProductCategoryResponse> categories,
            Long categoryId
    ) {
        // Objects.equals lets a null categoryId match top-level categories, whose parentId is
        // null. Matches are sorted by id, and each option's value is the id as a string. For
        // example, with categories 1 (parent null), 2 (parent 1) and 3 (parent 1), categoryId=1
        // yields options 2 then 3.
        var options = categories.stream()
                .filter(category -> Objects.equals(category.getParentId(), categoryId))
                .sorted(Comparator.comparing(ProductCategoryResponse::getId))
                .map(category -> MpFilterOptionGroupResponse.Option.builder()
                        .label(category.getName())
                        .value(String.valueOf(category.getId()))
                        .build())
                .toList();

        // When no category has the given parent, the result is an empty array rather than a group
        // with no options.
        if (options.isEmpty()) {
            return List.of();
        }

        // At most one group is returned. Its key and label depend on whether categoryId was given,
        // and its type is single.
        return List.of(MpFilterOptionGroupResponse.builder()
                .key(categoryId == null ? "category" : "subCategory")
                .label(categoryId == null ? "分类" : "子分类")
                .type("single")
                .options(options)
                .build());
    }

    /**
     * Detail query. All fields default to false (not included).
     * Client must explicitly set true to include.
     */
    record ProductDetailRequest(Boolean includeVariants, Boolean includeContent,
                                Boolean includeImages) {

        /**
         * All three flags are documented as optional Booleans, matching the record's nullable
         * component types.
         */
        static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("includeVariants")
                .description("Whether to include product variant details.")
                .required(false)
                .implementation(Boolean.class));
            builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("includeContent")
                .description("Whether to include product content.")
                .required(false)
                .implementation(Boolean.class));
            builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("includeImages")
                .description("Whether to include product images.")
                .required(false)
                .implementation(Boolean.class));
        }
    }
}
