/*
 * Row of product_variant: a purchasable option of a product with its own title, price, status and
 * shipping flag. The order item snapshot carries the same fields.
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
@Table("product_variant")
public class ProductVariant {

    @Id
    private Long id;

    private Long productId;

    private String title;

    private BigDecimal price;

    private Boolean shippingRequired;

    private ProductVariantStatus status;

    public enum ProductVariantStatus {
        DRAFT,
        PUBLISHED
    }
}
