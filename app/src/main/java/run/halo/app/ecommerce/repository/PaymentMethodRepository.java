/*
 * Reactive access to payment methods, plus a join query returning the enabled methods linked to a
 * sales channel, ordered by id. A method linked to the same channel by two link rows would come
 * back twice, and a null channel id matches no row under SQL comparison rules.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.PaymentMethod;

public interface PaymentMethodRepository extends R2dbcRepository<PaymentMethod, Long> {

    /**
     * The enabled methods that serve the sales channel.
     */
    @Query("SELECT pm.* FROM payment_method pm"
        + " JOIN payment_method_sales_channel pmsc ON pmsc.payment_method_id = pm.id"
        + " WHERE pmsc.sales_channel_id = :salesChannelId AND pm.enabled = TRUE ORDER BY pm.id")
    Flux<PaymentMethod> findEnabledBySalesChannelId(Long salesChannelId);
}
