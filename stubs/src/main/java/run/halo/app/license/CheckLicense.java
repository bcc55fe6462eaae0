package run.halo.app.license;

import reactor.core.publisher.Mono;

/**
 * Stand-in for the licence check: there is no licence server here, so no product is ever
 * licensed.
 */
public final class CheckLicense {

    private CheckLicense() {
    }

    public static Mono<Boolean> hasLicensedMono(String product) {
        return Mono.just(false);
    }
}
