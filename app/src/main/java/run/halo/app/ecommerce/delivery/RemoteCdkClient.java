/*
 * Sends CDK requests to a configured remote server and turns each response into a
 * RemoteCdkInvocationResult. That result holds the status, the raw body, and either the parsed
 * CDKs or a parse error. invoke reports any response it receives. fetchCdks turns a non-2xx status
 * or a parse error into an error signal and otherwise yields the list.
 */
package run.halo.app.ecommerce.delivery;

import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CdkDeliveryConfig;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * Posts a RemoteCdkBody as JSON to a remote CDK server, with its token as a bearer header; the
 * server answers a JSON array of CDKs.
 */
@Component
class RemoteCdkClient {

    /**
     * One WebClient with default settings serves every call; the URL comes from each config.
     */
    private final WebClient webClient = WebClient.create();

    private final JsonMapper mapper = JsonMapper.shared();

    /**
     * exchangeToMono hands over the response instead of raising on error codes, so a result is
     * built for any status. An empty body is read as an empty string, so a result is still
     * emitted. Connection failures still end the Mono with an error.
     */
    Mono<RemoteCdkInvocationResult> invoke(CdkDeliveryConfig.RemoteServerConfig config,
        RemoteCdkBody body) {
        return webClient.post()
            .uri(config.url())
            .contentType(MediaType.APPLICATION_JSON)
            .headers(headers -> {
                // The header is left out when the token is null or blank.
                if (StringUtils.hasText(config.token())) {
                    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + config.token());
                }
            })
            .bodyValue(mapper.writeValueAsString(body))
            .exchangeToMono(response -> response.bodyToMono(String.class)
                .defaultIfEmpty("")
                .map(responseBody -> toResult(response.statusCode().value(), responseBody)));
    }

    /**
     * The CDKs of a successful call; a failed call or an unreadable answer is an error.
     */
    Mono<List<RemoteCdkResponse>> fetchCdks(CdkDeliveryConfig.RemoteServerConfig config,
        RemoteCdkBody body) {
        return invoke(config, body).flatMap(result -> {
            // Status is checked first, because a non-2xx result has neither responses nor
            // parseError set and would otherwise fall through to a null list.
            if (!result.isSuccessful()) {
                return Mono.error(new IllegalStateException(
                    "Remote CDK server answered status " + result.statusCode()));
            }
            if (result.parseError() != null) {
                return Mono.error(new IllegalStateException(result.parseError()));
            }
            return Mono.just(result.responses());
        });
    }

    /**
     * Parses only 2xx bodies; other statuses keep responses and parseError null.
     */
    private RemoteCdkInvocationResult toResult(int statusCode, String responseBody) {
        var result = new RemoteCdkInvocationResult(statusCode, responseBody, null, null);
        if (!result.isSuccessful()) {
            return result;
        }
        try {
            List<RemoteCdkResponse> items = mapper.readValue(responseBody, new TypeReference<>() {
            });
            // A body of JSON null reads as a null list rather than throwing, so it is reported
            // like a malformed body.
            if (items == null) {
                return new RemoteCdkInvocationResult(statusCode, responseBody, null,
                    "Remote response is not a JSON array of CDK items");
            }
            return new RemoteCdkInvocationResult(statusCode, responseBody, items, null);
        } catch (JacksonException e) {
            // Jackson failures, such as an object where an array is expected, become a parse error
            // string instead of an exception, so the raw body still reaches the caller.
            return new RemoteCdkInvocationResult(statusCode, responseBody, null,
                "Remote response is not a JSON array of CDK items: " + e.getOriginalMessage());
        }
    }
}
