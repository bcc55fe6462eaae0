/*
 * Reactive CRUD access to product variants, read by id when items are checked and saved.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import run.halo.app.ecommerce.entity.ProductVariant;

public interface ProductVariantRepository extends R2dbcRepository<ProductVariant, Long> {
}
