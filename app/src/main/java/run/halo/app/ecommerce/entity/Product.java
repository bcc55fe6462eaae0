/*
 * Row of product: a sellable product in a category with a cover image and a draft or published
 * status. Variants point back to it by productId.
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
@Table("product")
public class Product {

    @Id
    private Long id;

    private String title;

    private Long categoryId;

    private String coverImage;

    /**
     * Lowest and highest price of the product's variants.
     */
    private BigDecimal minPrice;

    private BigDecimal maxPrice;

    private ProductStatus status;

    public enum ProductStatus {
        DRAFT,
        PUBLISHED
    }
}
