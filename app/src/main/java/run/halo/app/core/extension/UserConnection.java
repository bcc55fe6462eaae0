package run.halo.app.core.extension;

import lombok.Data;

import run.halo.app.extension.Extension;
import run.halo.app.extension.Metadata;

/**
 * Binds an account of an outside provider, such as a mini-program openid, to a user.
 */
@Data
public class UserConnection implements Extension {

    private Metadata metadata;

    private UserConnectionSpec spec;

    @Data
    public static class UserConnectionSpec {

        private String registrationId;

        private String providerUserId;

        private String username;
    }
}
