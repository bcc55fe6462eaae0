package run.halo.app.ecommerce.delivery;

import java.util.List;

/**
 * A remote CDK call's status and raw body; responses is set when a 2xx body parsed, parseError
 * when it did not.
 */
public record RemoteCdkInvocationResult(Integer statusCode, String responseBody,
                                        List<RemoteCdkResponse> responses, String parseError) {

    public boolean isSuccessful() {
        return statusCode != null && statusCode >= 200 && statusCode < 300;
    }
}
