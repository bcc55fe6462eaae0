/*
 * Reactive access to sales channels, found by code or as the first channel flagged default; each
 * lookup is empty when nothing matches.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;

public interface SalesChannelRepository extends R2dbcRepository<SalesChannel, Long> {

    Mono<SalesChannel> findByCode(SalesChannel.SalesChannelCode code);

    Mono<SalesChannel> findFirstByIsDefaultTrue();
}
