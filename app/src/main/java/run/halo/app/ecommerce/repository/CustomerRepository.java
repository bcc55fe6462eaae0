/*
 * Reactive access to customers, including lookup of the customer that belongs to a user name.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;

public interface CustomerRepository extends R2dbcRepository<Customer, Long> {

    Mono<Customer> findByUserId(String userId);
}
