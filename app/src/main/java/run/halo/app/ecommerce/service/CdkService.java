/*
 * Allocates CDKs from a variant's pool to an order item inside a transaction, and saves CDK
 * batches as given. Allocation reads every AVAILABLE CDK of the variant, lowest id first, takes
 * them until their summed capacity reaches the quantity, then marks each chosen one SOLD with the
 * order item, the order and one shared sale instant. When the pool falls short it fails before
 * changing any CDK.
 */
package run.halo.app.ecommerce.service;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.repository.CdkRepository;

@Service
@RequiredArgsConstructor
public class CdkService {

    private final CdkRepository cdkRepository;

    private final Clock clock = Clock.systemUTC();

    /**
     * Sells the variant's oldest available CDKs to the order item until their capacity covers the
     * quantity, and emits their ids. Fails with ServerWebInputException when the pool falls
     * short, selling nothing.
     */
    @Transactional
    public Flux<Long> allocateCdks(Long productVariantId, Long orderItemId, Long orderId,
        Integer quantity) {
        return cdkRepository.findByProductVariantIdAndStatusOrderByIdAsc(productVariantId,
                Cdk.CdkStatus.AVAILABLE)
            .collectList()
            .flatMapMany(available -> {
                var chosen = new ArrayList<Cdk>();
                var capacity = 0;
                // A null capacity counts as 1. Example: quantity 5 with capacities 3, null and 4
                // takes all three (3, then 4, then 8) and stops, so the last CDK may hold more
                // than is still needed.
                for (var cdk : available) {
                    if (capacity >= quantity) {
                        break;
                    }
                    chosen.add(cdk);
                    capacity += Objects.requireNonNullElse(cdk.getCapacity(), 1);
                }
                // An empty pool leaves capacity 0 and fails here for any positive quantity; no CDK
                // has been changed at this point.
                if (capacity < quantity) {
                    return Flux.error(new ServerWebInputException(
                        "Not enough CDK capacity available for product variant ID: "
                            + productVariantId));
                }
                // One instant for the whole batch, so every CDK of this sale gets the same soldAt.
                var soldAt = clock.instant();
                chosen.forEach(cdk -> {
                    cdk.setStatus(Cdk.CdkStatus.SOLD);
                    cdk.setOrderItemId(orderItemId);
                    cdk.setOrderId(orderId);
                    cdk.setSoldAt(soldAt);
                });
                return cdkRepository.saveAll(chosen).map(Cdk::getId);
            });
    }

    public Flux<Cdk> saveAllCdks(List<Cdk> cdks) {
        return cdkRepository.saveAll(cdks);
    }
}
