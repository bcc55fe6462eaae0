/*
 * Reactive CRUD access to product categories, keyed by a Long id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import run.halo.app.ecommerce.entity.ProductCategory;

public interface ProductCategoryRepository extends R2dbcRepository<ProductCategory, Long> {
}
