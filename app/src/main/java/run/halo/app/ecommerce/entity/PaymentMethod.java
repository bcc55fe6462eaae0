/*
 * Row of payment_method: a payment option with a name and description, handled by the provider
 * bean it names and switched on or off by enabled.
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
@Table("payment_method")
public class PaymentMethod {

    @Id
    private Long id;

    private String name;

    private String description;

    /**
     * Bean name of the PaymentMethodProvider that handles this method.
     */
    private String provider;

    private Boolean enabled;
}
