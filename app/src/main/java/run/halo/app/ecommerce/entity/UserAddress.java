/*
 * Row of user_address: a customer's shipping address with contact name and phone, province, city
 * and district codes, street and postal code; isDefault marks the default.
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
@Table("user_address")
public class UserAddress {

    @Id
    private Long id;

    private Long customerId;

    private String firstName;

    private String lastName;

    private String contactPhone;

    private String provinceCode;

    private String cityCode;

    private String districtCode;

    private String streetAddress;

    private String postalCode;

    private Boolean isDefault;
}
