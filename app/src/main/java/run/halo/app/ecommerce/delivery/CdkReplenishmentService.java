/*
 * Tops up a product variant's local CDK pool by asking a remote server for more codes and saving
 * the returned ones as available CDKs. It sums the capacity of the variant's available CDKs and
 * decides whether that is short. When it is, it posts a request through RemoteCdkClient and passes
 * the built entities to CdkService to save.
 */
package run.halo.app.ecommerce.delivery;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.repository.CdkRepository;
import run.halo.app.ecommerce.service.CdkService;

/**
 * Refills a variant's CDK pool from the replenishment URL of its delivery config.
 */
@Slf4j
@Component
@RequiredArgsConstructor
class CdkReplenishmentService {

    /**
     * Batch size used when the replenishment config leaves batchSize null.
     */
    private static final int DEFAULT_BATCH_SIZE = 10;

    private final CdkRepository cdkRepository;

    private final CdkService cdkService;

    private final RemoteCdkClient remoteCdkClient;

    /**
     * Checks against the threshold alone, since a quantity of 0 is never above the available
     * total.
     */
    Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig cdkConfig) {
        return replenishIfNeeded(productVariantId, cdkConfig, 0);
    }

    /**
     * Fetches a batch when the pool's available capacity is below the threshold or below the
     * quantity; the batch is at least the shortfall. Does nothing without a replenishment URL.
     */
    Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig cdkConfig, int quantity) {
        var replenishment = cdkConfig.getReplenishmentConfig();
        if (replenishment == null || !StringUtils.hasText(replenishment.url())) {
            return Mono.empty();
        }
        // With a null threshold read as 0, a fetch then needs a quantity larger than the pool
        // total, as long as no capacity is negative.
        var threshold = Objects.requireNonNullElse(replenishment.threshold(), 0);
        var batchSize = Objects.requireNonNullElse(replenishment.batchSize(), DEFAULT_BATCH_SIZE);
        // The replenishment url and token are reused as a remote server config, so the same client
        // posts them.
        var remoteConfig =
            new CdkDeliveryConfig.RemoteServerConfig(replenishment.url(), replenishment.token());
        // Each available CDK counts by its capacity, with null as 1, and reduce with seed 0 gives
        // 0 for an empty pool, so an empty pool is still checked. Example: with threshold 5,
        // batchSize 10, quantity 20 and available 4, the check 4 < 20 passes and the request asks
        // for max(10, 20 - 4) = 16; with quantity 0 it asks for 10. When available meets both
        // threshold and quantity, the filter empties the chain and nothing is fetched or saved.
        // The request sets only the variant id in its snapshot and sends dryRun false. Fetch
        // errors propagate, and an empty answer saves nothing.
        return cdkRepository.findByProductVariantIdAndStatusOrderByIdAsc(productVariantId,
                Cdk.CdkStatus.AVAILABLE)
            .map(cdk -> Objects.requireNonNullElse(cdk.getCapacity(), 1))
            .reduce(0, Integer::sum)
            .filter(available -> available < threshold || available < quantity)
            .flatMap(available -> remoteCdkClient.fetchCdks(remoteConfig, RemoteCdkBody.builder()
                .orderItem(OrderItemBody.builder()
                    .quantity(Math.max(batchSize, quantity - available))
                    .productVariantSnapshot(OrderItem.ProductVariantSnapshot.builder()
                        .productVariantId(productVariantId)
                        .build())
                    .build())
                .dryRun(false)
                .build()))
            .flatMapMany(Flux::fromIterable)
            .map(item -> Cdk.builder()
                .code(item.code())
                .secret(item.secret())
                .capacity(Objects.requireNonNullElse(item.capacity(), 1))
                .status(Cdk.CdkStatus.AVAILABLE)
                .productVariantId(productVariantId)
                .build())
            .collectList()
            .filter(cdks -> !cdks.isEmpty())
            .flatMap(cdks -> cdkService.saveAllCdks(cdks).then()
                .doOnSuccess(ignored -> log.info("Replenished {} CDKs for variant {}",
                    cdks.size(), productVariantId)));
    }
}
