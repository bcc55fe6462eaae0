/*
 * Holds one class per system settings group, for binding.
 */
package run.halo.app.infra;

import lombok.Data;

/**
 * Groups of the system settings.
 */
public final class SystemSetting {

    private SystemSetting() {
    }

    @Data
    public static class User {

        private boolean allowRegistration;

        private String defaultRole;
    }
}
