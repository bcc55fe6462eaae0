/*
 * Row of order_item: one purchased variant within an order, with product, title, image, unit price
 * and quantity, plus a snapshot of the variant.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("order_item")
public class OrderItem {

    @Id
    private Long id;

    private Long orderId;

    private Long productId;

    private Long productVariantId;

    private String itemTitle;

    private String itemImageUrl;

    private BigDecimal price;

    private Integer quantity;

    /**
     * The variant as it was when ordered, kept as JSON.
     */
    private ProductVariantSnapshot productVariantSnapshot;

    /**
     * Held in one column through the snapshot converters in EcommerceR2dbcConfig. Replenishment
     * requests send one with only productVariantId set.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProductVariantSnapshot {

        private Long productVariantId;

        private String title;

        private BigDecimal price;

        private Boolean shippingRequired;
    }
}
