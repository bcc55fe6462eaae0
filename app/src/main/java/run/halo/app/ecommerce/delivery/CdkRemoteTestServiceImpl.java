/*
 * Checks that a CDK delivery config uses a remote generator with a URL, sends a fixed dry-run
 * request to that server through RemoteCdkClient, and turns the outcome into a test report. A call
 * that returns is checked for a non-2xx status, a parse error, empty or duplicated codes, and
 * total capacity against the mock quantity. Any error emitted during the call becomes a failure
 * report, so the returned Mono completes with a response. Config checks run before the Mono is
 * built, so invalid input throws ServerWebInputException directly to the caller.
 */
package run.halo.app.ecommerce.delivery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.CdkRemoteTestResponse;

/**
 * Service for remote CDK server test calls.
 */
@Component
@RequiredArgsConstructor
class CdkRemoteTestServiceImpl implements CdkRemoteTestService {

    /**
     * The mock request asks for this quantity and buildResponse compares the summed capacity
     * against it, so the two stay in step.
     */
    private static final int MOCK_QUANTITY = 1;

    private final RemoteCdkClient remoteCdkClient;

    @Override
    public Mono<CdkRemoteTestResponse> test(CdkDeliveryConfig config) {
        // Runs eagerly: a bad config throws here, outside the reactive chain, and never reaches
        // onErrorResume.
        validateConfig(config);
        var requestBody = buildMockRequestBody();
        var remoteConfig = config.getRemoteServerConfig();
        // onErrorResume also catches exceptions thrown inside buildResponse, so those also end up
        // as a failure report instead of an error signal.
        return remoteCdkClient.invoke(remoteConfig, requestBody)
            .map(result -> buildResponse(remoteConfig, requestBody, result))
            .onErrorResume(ex -> Mono.just(buildFailureResponse(remoteConfig, requestBody, ex)));
    }

    private void validateConfig(CdkDeliveryConfig config) {
        if (config == null) {
            throw new ServerWebInputException("CDK delivery config is required");
        }
        if (config.getGenerator() == null) {
            throw new ServerWebInputException("CDK generator is required");
        }
        // The null generator is checked first so it gets its own message; any non-REMOTE generator
        // is rejected here.
        if (!CdkDeliveryConfig.CdkGenerator.REMOTE.equals(config.getGenerator())) {
            throw new ServerWebInputException("CDK generator must be REMOTE for remote testing");
        }
        if (config.getRemoteServerConfig() == null) {
            throw new ServerWebInputException("Remote server config is required");
        }
        // Only the URL must contain non-whitespace text; the token is optional and only reported
        // as configured or not.
        if (!StringUtils.hasText(config.getRemoteServerConfig().url())) {
            throw new ServerWebInputException("Remote server URL is required");
        }
    }

    /**
     * A new body is built on every call with fixed placeholder ids and customer data, and dryRun
     * is set to true to mark the call as a test.
     */
    private RemoteCdkBody buildMockRequestBody() {
        var variantSnapshot = OrderItem.ProductVariantSnapshot.builder()
            .productVariantId(1L)
            .shippingRequired(false)
            .build();
        var orderItem = OrderItemBody.builder()
            .id(1L)
            .orderId(1L)
            .productId(1L)
            .quantity(MOCK_QUANTITY)
            .itemTitle("Mock CDK Remote Delivery")
            .itemImageUrl("https://example.com/mock-cdk.png")
            .productVariantSnapshot(variantSnapshot)
            .build();
        var customer = CustomerBody.builder()
            .id(1L)
            .userId("mock-user")
            .firstName("Mock")
            .lastName("Customer")
            .email("mock-customer@example.com")
            .phone("13800000000")
            .type(Customer.CustomerType.USER)
            .status(Customer.CustomerStatus.ACTIVE)
            .build();
        return RemoteCdkBody.builder()
            .orderItem(orderItem)
            .customer(customer)
            .dryRun(true)
            .build();
    }

    private CdkRemoteTestResponse buildResponse(CdkDeliveryConfig.RemoteServerConfig remoteConfig,
        RemoteCdkBody requestBody, RemoteCdkInvocationResult result) {
        // Errors are collected instead of stopping at the first, so one report lists every problem
        // found.
        var validationErrors = new ArrayList<String>();
        var responseItems = result.responses();
        var totalCapacity = 0;

        if (!result.isSuccessful()) {
            validationErrors.add("Remote endpoint returned non-2xx status: " + result.statusCode());
        }
        if (result.parseError() != null) {
            validationErrors.add(result.parseError());
        }
        // When the item list is null, the item and capacity checks are skipped and totalCapacity
        // stays 0. An empty non-null list yields two errors: the missing-item error, and then
        // insufficient capacity, since 0 is less than 1.
        if (responseItems != null) {
            if (responseItems.isEmpty()) {
                validationErrors.add("Remote response must contain at least one CDK item");
            }
            var codes = new HashSet<String>();
            for (var item : responseItems) {
                if (!StringUtils.hasText(item.code())) {
                    validationErrors.add("Remote response contains an empty code");
                } else if (!codes.add(item.code())) {
                    validationErrors.add("Remote response contains duplicated code: " + item.code());
                }
                // A null capacity counts as 1; capacities 3, null and 0 sum to 4.
                totalCapacity += item.capacity() != null ? item.capacity() : 1;
            }
            if (totalCapacity < MOCK_QUANTITY) {
                validationErrors.add(
                    "Remote response capacity is insufficient for requested quantity: " + MOCK_QUANTITY);
            }
        }

        // matchesExpectation is true only when no error was collected; the errors are copied into
        // an unmodifiable list.
        return CdkRemoteTestResponse.builder()
            .url(remoteConfig.url())
            .tokenConfigured(StringUtils.hasText(remoteConfig.token()))
            .requestBody(requestBody)
            .statusCode(result.statusCode())
            .rawResponseBody(result.responseBody())
            .responseItems(responseItems)
            .totalCapacity(totalCapacity)
            .matchesExpectation(validationErrors.isEmpty())
            .validationErrors(List.copyOf(validationErrors))
            .build();
    }

    /**
     * No response exists, so status, body and items are null and capacity is 0; a null exception
     * message appears as the text "null".
     */
    private CdkRemoteTestResponse buildFailureResponse(CdkDeliveryConfig.RemoteServerConfig remoteConfig,
        RemoteCdkBody requestBody, Throwable throwable) {
        return CdkRemoteTestResponse.builder()
            .url(remoteConfig.url())
            .tokenConfigured(StringUtils.hasText(remoteConfig.token()))
            .requestBody(requestBody)
            .statusCode(null)
            .rawResponseBody(null)
            .responseItems(null)
            .totalCapacity(0)
            .matchesExpectation(false)
            .validationErrors(List.of(
                "Remote request failed before receiving a response: " + throwable.getMessage()))
            .build();
    }

}
