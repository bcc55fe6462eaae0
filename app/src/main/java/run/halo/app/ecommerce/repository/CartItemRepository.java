/*
 * Reactive CRUD access to cart items; checkout looks cart lines up by id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import run.halo.app.ecommerce.entity.CartItem;

public interface CartItemRepository extends R2dbcRepository<CartItem, Long> {
}
