package run.halo.app.core.extension;

import java.time.Instant;
import java.util.Set;

import lombok.Data;

import run.halo.app.extension.Extension;
import run.halo.app.extension.Metadata;

@Data
public class User implements Extension {

    private Metadata metadata;

    private UserSpec spec;

    @Data
    public static class UserSpec {

        private String displayName;

        private String email;

        private boolean emailVerified;

        private String phone;

        private Instant registeredAt;

        /**
         * Encoded with its id prefix, such as "{bcrypt}…"; empty for users without one.
         */
        private String password;

        private Set<String> roles;
    }
}
