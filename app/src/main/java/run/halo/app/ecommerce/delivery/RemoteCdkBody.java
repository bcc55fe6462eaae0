package run.halo.app.ecommerce.delivery;

import lombok.Builder;

/**
 * Request body for remote CDK delivery.
 *
 * @param orderItem order item
 * @param customer customer
 * @param dryRun whether Halo is testing the remote endpoint
 */
@Builder
public record RemoteCdkBody(
    OrderItemBody orderItem,
    CustomerBody customer,
    Boolean dryRun
) {
}
