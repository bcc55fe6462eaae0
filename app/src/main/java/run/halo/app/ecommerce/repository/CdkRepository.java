/*
 * Reactive access to CDKs; the finder lists a variant's CDKs in one status, lowest id first, which
 * allocation relies on.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.Cdk;

public interface CdkRepository extends R2dbcRepository<Cdk, Long> {

    Flux<Cdk> findByProductVariantIdAndStatusOrderByIdAsc(Long productVariantId,
        Cdk.CdkStatus status);
}
