/*
 * Reactive access to product descriptions; findByProductId gives a product's description, or empty
 * when it has none.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductDescription;

public interface ProductDescriptionRepository extends R2dbcRepository<ProductDescription, Long> {

    Mono<ProductDescription> findByProductId(Long productId);
}
