/*
 * Shared claim names, role names and token lifetime for mini-program authentication.
 */
package run.halo.app.security.authentication.mp;

import java.time.Duration;

public enum MiniProgramConstant {
    /**
     * The enum has no constants, so it cannot be instantiated and serves only as a holder for
     * static values.
     */
    ;
    public static final String OPENID_CLAIM_NAME = "openid";
    public static final String PROVIDER_CLAIM_NAME = "provider";
    public static final String SHOP_MP_USER_ROLE = "shop-mp-authenticated";
    public static final String SHOP_MP_ANONYMOUS_ROLE = "shop-mp-anonymous";

    public static final Duration TOKEN_TTL = Duration.ofHours(2);
}
