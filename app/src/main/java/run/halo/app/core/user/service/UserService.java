package run.halo.app.core.user.service;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ReactiveExtensionClient;

@Service
@RequiredArgsConstructor
public class UserService {

    private final ReactiveExtensionClient client;

    /**
     * Named from metadata.generateName when no name is given; a taken name fails with
     * DuplicateNameException.
     */
    public Mono<User> createUser(User user, Set<String> roleNames) {
        user.getSpec().setRoles(Set.copyOf(roleNames));
        return client.create(user);
    }
}
