/*
 * Row of cart_item: one line of a customer's cart, naming a product variant and how many of it.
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
@Table("cart_item")
public class CartItem {

    @Id
    private Long id;

    private Long customerId;

    private Long productVariantId;

    private Integer quantity;
}
