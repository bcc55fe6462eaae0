package run.halo.app.ecommerce.delivery;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Customer;

/**
 * Customer body for remote CDK requests.
 *
 * @param id customer primary id
 * @param userId customer user id
 * @param firstName first name
 * @param lastName last name
 * @param email email
 * @param phone phone
 * @param type customer type
 * @param status customer status
 */
@Builder
public record CustomerBody(
    Long id,
    String userId,
    String firstName,
    String lastName,
    String email,
    String phone,
    Customer.CustomerType type,
    Customer.CustomerStatus status
) {

    /**
     * A null customer gives null rather than an empty body, so the request's customer may be
     * missing.
     */
    public static CustomerBody from(Customer customer) {
        if (customer == null) {
            return null;
        }
        return CustomerBody.builder()
            .id(customer.getId())
            .userId(customer.getUserId())
            .firstName(customer.getFirstName())
            .lastName(customer.getLastName())
            .email(customer.getEmail())
            .phone(customer.getPhone())
            .type(customer.getType())
            .status(customer.getStatus())
            .build();
    }
}
