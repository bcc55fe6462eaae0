/*
 * Names the principal used for anonymous users and tests for it.
 */
package run.halo.app.infra;

public final class AnonymousUserConst {

    public static final String PRINCIPAL = "anonymousUser";

    private AnonymousUserConst() {
    }

    public static boolean isAnonymousUser(String principal) {
        // The constant goes first, so a null name gives false instead of throwing.
        return PRINCIPAL.equals(principal);
    }
}
