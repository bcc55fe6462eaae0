/*
 * Reactive CRUD access to customer addresses; ownership checks happen in the callers.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import run.halo.app.ecommerce.entity.UserAddress;

public interface UserAddressRepository extends R2dbcRepository<UserAddress, Long> {
}
