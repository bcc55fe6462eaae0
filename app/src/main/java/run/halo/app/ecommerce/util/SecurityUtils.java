/*
 * Reads the current user's name from the reactive security context carried in the Reactor
 * subscriber context.
 */
package run.halo.app.ecommerce.util;

import java.util.function.Predicate;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

import run.halo.app.infra.AnonymousUserConst;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * The signed-in user's name; empty when nobody, or only an anonymous user, is signed in.
     */
    public static Mono<String> currentUsername() {
        // The context travels in the subscriber context, so this must be composed into the
        // request's own chain. A subscription made outside that chain finds no context and
        // completes empty.
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(Authentication::isAuthenticated)
            .map(Authentication::getName)
            .filter(Predicate.not(AnonymousUserConst::isAnonymousUser));
    }
}
