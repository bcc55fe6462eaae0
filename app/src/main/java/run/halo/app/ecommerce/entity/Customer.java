/*
 * Row of customer: a shop customer tied by the string userId to a user, with name, email and
 * phone. Each enum has a single value, USER and ACTIVE.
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
@Table("customer")
public class Customer {

    @Id
    private Long id;

    private String userId;

    private String firstName;

    private String lastName;

    private String email;

    private String phone;

    private CustomerType type;

    private CustomerStatus status;

    public enum CustomerType {
        USER
    }

    public enum CustomerStatus {
        ACTIVE
    }
}
