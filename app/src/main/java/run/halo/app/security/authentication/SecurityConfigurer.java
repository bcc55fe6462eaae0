package run.halo.app.security.authentication;

import org.springframework.security.config.web.server.ServerHttpSecurity;

/**
 * Adds its filters to the one security chain; beans are applied in their order.
 */
public interface SecurityConfigurer {

    void configure(ServerHttpSecurity http);
}
