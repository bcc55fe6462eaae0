/*
 * Row of the orders table: one order of a customer through a sales channel. It holds the code,
 * shipping address, notes, the amount to pay and whether it is pending payment or paid.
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
@Table("orders")
public class Order {

    @Id
    private Long id;

    private String orderCode;

    private Long customerId;

    private Long salesChannelId;

    /**
     * The address shipped to, as one line of text.
     */
    private String shippingAddress;

    private String customerNotes;

    private BigDecimal payableAmount;

    private OrderStatus status;

    public enum OrderStatus {
        PENDING_PAYMENT,
        PAID
    }
}
