/*
 * Row of product_image: one image URL of a product; sortOrder sets its place among that product's
 * images.
 */
package run.halo.app.ecommerce.entity;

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
@Table("product_image")
public class ProductImage {

    @Id
    private Long id;

    private Long productId;

    private String url;

    private Integer sortOrder;
}
