/*
 * Resolves a phone number to Spring Security user details in two steps. It lists non-deleting User
 * extensions whose spec.phone equals the number, then loads details for the first match by its
 * metadata name through the general user details service.
 */
package run.halo.app.security.authentication.phone;

import static run.halo.app.extension.ExtensionUtil.defaultSort;
import static run.halo.app.extension.ExtensionUtil.notDeleting;
import static run.halo.app.extension.index.query.QueryFactory.equal;

import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;

@Service
public class DefaultPhoneUserDetailsService implements PhoneUserDetailsService {

    private final ReactiveExtensionClient client;

    private final ReactiveUserDetailsService userDetailsService;

    public DefaultPhoneUserDetailsService(ReactiveExtensionClient client,
        ReactiveUserDetailsService userDetailsService) {
        this.client = client;
        this.userDetailsService = userDetailsService;
    }

    @Override
    public Mono<UserDetails> findByPhone(String phone) {
        var listOptions = ListOptions.builder()
            .andQuery(equal("spec.phone", phone))
            .andQuery(notDeleting())
            .build();
        // Under defaultSort the first match wins when several users share a phone; no match leaves
        // the Mono empty, which callers must handle.
        return client.listAll(User.class, listOptions, defaultSort())
            .next()
            .flatMap(user -> userDetailsService.findByUsername(user.getMetadata().getName()));
    }
}
