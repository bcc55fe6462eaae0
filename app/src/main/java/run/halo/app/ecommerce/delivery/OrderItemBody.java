/*
 * Carries an order item's fields in the JSON body sent to a remote CDK server. from copies them
 * out of the entity and leaves out productVariantId and price.
 */
package run.halo.app.ecommerce.delivery;

import lombok.Builder;

import run.halo.app.ecommerce.entity.OrderItem;

/**
 * Order item body for remote CDK requests.
 */
@Builder
public record OrderItemBody(
    Long id,
    Long orderId,
    Long productId,
    Integer quantity,
    String itemTitle,
    String itemImageUrl,
    OrderItem.ProductVariantSnapshot productVariantSnapshot
) {

    public static OrderItemBody from(OrderItem orderItem) {
        return OrderItemBody.builder()
            .id(orderItem.getId())
            .orderId(orderItem.getOrderId())
            .productId(orderItem.getProductId())
            .quantity(orderItem.getQuantity())
            .itemTitle(orderItem.getItemTitle())
            .itemImageUrl(orderItem.getItemImageUrl())
            .productVariantSnapshot(orderItem.getProductVariantSnapshot())
            .build();
    }
}
