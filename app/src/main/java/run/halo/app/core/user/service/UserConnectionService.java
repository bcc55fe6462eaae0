/*
 * Looks up, removes and creates the bindings between an outside provider's account and a user, all
 * through the reactive extension client. Lookup and removal share one query on registration id and
 * provider user id that skips bindings marked for deletion, so such a binding is neither returned
 * nor deleted again.
 */
package run.halo.app.core.user.service;

import static run.halo.app.extension.index.query.QueryFactory.equal;

import lombok.RequiredArgsConstructor;

import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.UserConnection;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

@Service
@RequiredArgsConstructor
public class UserConnectionService {

    private final ReactiveExtensionClient client;

    /**
     * Takes the first match in the default sort order and ignores any further matches; completes
     * empty when no binding matches.
     */
    public Mono<UserConnection> getByProviderUserId(String registrationId, String providerUserId) {
        return listByProviderUserId(registrationId, providerUserId).next();
    }

    /**
     * Deletes the matching bindings one after another, since concatMap waits for each delete
     * before starting the next; completes empty when none match.
     */
    public Mono<Void> removeByProviderUserId(String registrationId, String providerUserId) {
        return listByProviderUserId(registrationId, providerUserId)
            .concatMap(client::delete)
            .then();
    }

    /**
     * Binds the provider user, named by oauth2User's name, to the given username.
     */
    public Mono<UserConnection> createUserConnection(String username, String registrationId,
        OAuth2User oauth2User) {
        var connection = new UserConnection();
        connection.setMetadata(new Metadata());
        // The name is generated from this prefix, so a registration id of google gives a name
        // starting with google-.
        connection.getMetadata().setGenerateName(registrationId + "-");
        connection.setSpec(new UserConnection.UserConnectionSpec());
        connection.getSpec().setUsername(username);
        connection.getSpec().setRegistrationId(registrationId);
        connection.getSpec().setProviderUserId(oauth2User.getName());
        return client.create(connection);
    }

    private Flux<UserConnection> listByProviderUserId(String registrationId,
        String providerUserId) {
        // All three conditions must hold; notDeleting leaves out bindings already marked for
        // deletion.
        var options = ListOptions.builder()
            .andQuery(equal("spec.registrationId", registrationId))
            .andQuery(equal("spec.providerUserId", providerUserId))
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        return client.listAll(UserConnection.class, options, ExtensionUtil.defaultSort());
    }
}
