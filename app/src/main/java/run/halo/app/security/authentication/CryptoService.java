package run.halo.app.security.authentication;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Holds the RSA key that signs and verifies the program's tokens. It is made at start, so tokens
 * do not outlive the process.
 */
@Component
public class CryptoService {

    private final RSAKey jwk;

    public CryptoService() throws JOSEException {
        this.jwk = new RSAKeyGenerator(2048)
            .keyUse(KeyUse.SIGNATURE)
            .keyID(UUID.randomUUID().toString())
            .generate();
    }

    public RSAKey getJwk() {
        return jwk;
    }
}
