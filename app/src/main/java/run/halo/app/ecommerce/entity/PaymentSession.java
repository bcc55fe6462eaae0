/*
 * Row of payment_session: one payment attempt for an order with a payment method, holding the
 * amount, the pending or authorized state and the gateway's trade number.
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
@Table("payment_session")
public class PaymentSession {

    @Id
    private Long id;

    private Long orderId;

    private Long paymentMethodId;

    private BigDecimal amount;

    private PaymentSessionStatus status;

    private String gatewayTradeNo;

    public enum PaymentSessionStatus {
        PENDING,
        AUTHORIZED
    }
}
