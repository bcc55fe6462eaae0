/*
 * Login response body carrying the JWT value and its issue and expiry instants.
 */
package run.halo.app.security.authentication.mp;

import java.time.Instant;

import lombok.Builder;

@Builder
public record MiniProgramLoginResponse(String tokenValue, Instant issuedAt, Instant expiresAt) {
}
