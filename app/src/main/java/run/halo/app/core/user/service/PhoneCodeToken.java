package run.halo.app.core.user.service;

import java.time.Instant;

import lombok.Data;

/**
 * A sent phone code, kept under the hash of the token its sender holds.
 */
@Data
public class PhoneCodeToken {

    private String tokenHash;

    private String code;

    private String phone;

    private String username;

    private Instant expiresAt;
}
