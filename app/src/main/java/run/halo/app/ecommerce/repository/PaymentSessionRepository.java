/*
 * Reactive CRUD access to payment sessions, created at checkout and updated by gateway callbacks.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import run.halo.app.ecommerce.entity.PaymentSession;

public interface PaymentSessionRepository extends R2dbcRepository<PaymentSession, Long> {
}
