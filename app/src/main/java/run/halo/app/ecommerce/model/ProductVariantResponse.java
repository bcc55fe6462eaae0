/*
 * Copies a variant's public fields into the form sent to clients; ProductResponse uses it for each
 * variant of a detailed product.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import run.halo.app.ecommerce.entity.ProductVariant;

public record ProductVariantResponse(Long id, Long productId, String title, BigDecimal price,
                                     Boolean shippingRequired) {

    public static ProductVariantResponse toResponse(ProductVariant variant) {
        return new ProductVariantResponse(variant.getId(), variant.getProductId(),
            variant.getTitle(), variant.getPrice(), variant.getShippingRequired());
    }
}
