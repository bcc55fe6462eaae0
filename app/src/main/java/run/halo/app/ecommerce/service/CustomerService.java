/*
 * Looks customers up by id, and finds or creates the customer of a user name by copying the user's
 * display name, email and phone into a new active USER customer.
 */
package run.halo.app.ecommerce.service;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.extension.ReactiveExtensionClient;

@Service
@RequiredArgsConstructor
public class CustomerService {

    private final CustomerRepository customerRepository;

    private final ReactiveExtensionClient client;

    public Mono<Customer> findById(Long id) {
        return customerRepository.findById(id);
    }

    /**
     * The user's customer, made from the user's display name, email and phone on first use;
     * empty when there is no such user.
     */
    public Mono<Customer> ensureCustomerByUserId(String username) {
        // Mono.defer makes the user fetch happen only when no customer row exists yet. The whole
        // display name is stored as lastName and firstName is set to an empty string. If the user
        // is not found, nothing is saved and the result is empty.
        return customerRepository.findByUserId(username)
            .switchIfEmpty(Mono.defer(() -> client.fetch(User.class, username)
                .map(user -> Customer.builder()
                    .userId(username)
                    .firstName("")
                    .lastName(user.getSpec().getDisplayName())
                    .email(user.getSpec().getEmail())
                    .phone(user.getSpec().getPhone())
                    .type(Customer.CustomerType.USER)
                    .status(Customer.CustomerStatus.ACTIVE)
                    .build())
                .flatMap(customerRepository::save)));
    }
}
