/*
 * Report of a remote CDK test: the request sent, the server's status and raw body, the parsed
 * items, their total capacity, whether they match expectations and any validation errors.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.delivery.RemoteCdkBody;
import run.halo.app.ecommerce.delivery.RemoteCdkResponse;

@Builder
public record CdkRemoteTestResponse(
    String url,
    Boolean tokenConfigured,
    RemoteCdkBody requestBody,
    Integer statusCode,
    String rawResponseBody,
    List<RemoteCdkResponse> responseItems,
    Integer totalCapacity,
    Boolean matchesExpectation,
    List<String> validationErrors
) {
}
