/*
 * Maps product entities to the response sent to clients, either as a short summary or as a full
 * detail with description, images and variants.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.util.List;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * content, images and variants are null unless asked for.
 */
public record ProductResponse(Long id, String title, Long categoryId, String coverImage,
                              BigDecimal minPrice, BigDecimal maxPrice, String content,
                              List<String> images, List<ProductVariantResponse> variants) {

    /**
     * Summary form: content, images and variants stay null, so only the product row itself is
     * needed.
     */
    public static ProductResponse mapProduct(Product product) {
        return new ProductResponse(product.getId(), product.getTitle(), product.getCategoryId(),
            product.getCoverImage(), product.getMinPrice(), product.getMaxPrice(), null, null,
            null);
    }

    /**
     * Detail form: a missing description gives null content, but images and variants must be
     * non-null lists, since both are streamed directly. An empty list yields an empty list, not
     * null, and images keep the order of the given list.
     */
    public static ProductResponse mapProduct(Product product, ProductDescription description,
        List<ProductImage> images, List<ProductVariant> variants) {
        return new ProductResponse(product.getId(), product.getTitle(), product.getCategoryId(),
            product.getCoverImage(), product.getMinPrice(), product.getMaxPrice(),
            description != null ? description.getContent() : null,
            images.stream().map(ProductImage::getUrl).toList(),
            variants.stream().map(ProductVariantResponse::toResponse).toList());
    }
}
