/*
 * Contract for loading Spring Security user details by phone number during phone login.
 */
package run.halo.app.security.authentication.phone;

import org.springframework.security.core.userdetails.UserDetails;

import reactor.core.publisher.Mono;

public interface PhoneUserDetailsService {

    Mono<UserDetails> findByPhone(String phone);
}
