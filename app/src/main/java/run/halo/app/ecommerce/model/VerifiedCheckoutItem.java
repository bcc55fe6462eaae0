package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Data;

/**
 * A checkout item whose variant, price and cart line were checked.
 */
@Data
@Builder
public class VerifiedCheckoutItem {

    private Long productVariantId;

    private Integer quantity;

    private BigDecimal price;

    private Long cartItemId;

    private Long selectedShippingRateId;
}
