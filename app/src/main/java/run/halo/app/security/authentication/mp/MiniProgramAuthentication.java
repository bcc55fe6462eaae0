/*
 * JWT authentication that also records the mini-program provider and openid of the token;
 * @Transient tells Spring Security's context repositories not to save it.
 */
package run.halo.app.security.authentication.mp;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.Transient;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.util.Assert;

@Transient
public class MiniProgramAuthentication extends JwtAuthenticationToken {

    private final MiniProgramProvider provider;

    private final String openId;

    /**
     * Copies token and authorities from an existing JWT token, then restores that token's
     * authenticated flag, because the delegated constructor always sets it to true.
     */
    public MiniProgramAuthentication(JwtAuthenticationToken jat, MiniProgramProvider provider, String openId) {
        this(jat.getToken(), jat.getAuthorities(), provider, openId);
        setAuthenticated(jat.isAuthenticated());
    }

    public MiniProgramAuthentication(Jwt jwt, Collection<? extends GrantedAuthority> authorities,
        MiniProgramProvider provider, String openId) {
        super(jwt, authorities);
        // Both provider and openId must be non-null; a null value throws IllegalArgumentException.
        Assert.notNull(provider, "MiniProgramProvider must not be null");
        Assert.notNull(openId, "OpenId must not be null");
        this.provider = provider;
        this.openId = openId;
        setAuthenticated(true);
    }

    public MiniProgramProvider getProvider() {
        return provider;
    }

    public String getOpenId() {
        return openId;
    }
}
