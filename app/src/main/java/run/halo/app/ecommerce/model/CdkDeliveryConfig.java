package run.halo.app.ecommerce.model;

import lombok.Data;

/**
 * How a variant's CDKs are delivered: from the local pool (optionally replenished from a remote
 * server) or fetched from a remote server for each order item.
 */
@Data
public class CdkDeliveryConfig implements VirtualDeliveryConfigData {

    private Boolean isEnabled;

    private CdkGenerator generator;

    private RemoteServerConfig remoteServerConfig;

    private ReplenishmentConfig replenishmentConfig;

    public enum CdkGenerator {
        POOL,
        REMOTE
    }

    public record RemoteServerConfig(String url, String token) {
    }

    /**
     * When the pool's available capacity falls below threshold, batchSize codes are fetched from
     * url.
     */
    public record ReplenishmentConfig(String url, String token, Integer threshold,
                                      Integer batchSize) {
    }
}
