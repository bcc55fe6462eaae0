/*
 * The configured URI is bound once at startup and returned unchanged, while getURL derives a base
 * address from each request.
 */
package run.halo.app.infra;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The address users reach the program at: the halo.external-url property, or the one a request
 * was sent to.
 */
@Component
public class ExternalUrlSupplier {

    private final URI externalUrl;

    /**
     * The placeholder has no default, so startup fails when halo.external-url is not set.
     */
    public ExternalUrlSupplier(@Value("${halo.external-url}") URI externalUrl) {
        this.externalUrl = externalUrl;
    }

    public URI get() {
        return externalUrl;
    }

    public URL getURL(ServerHttpRequest request) {
        try {
            return UriComponentsBuilder.fromUri(request.getURI())
                .replacePath(null).replaceQuery(null).fragment(null)
                .build().toUri().toURL();
        } catch (MalformedURLException e) {
            // Turned into an unchecked error so callers need not declare it.
            throw new IllegalStateException("Invalid request URL", e);
        }
    }
}
