package run.halo.app.ecommerce.model;

/**
 * Configuration data of a virtual delivery type.
 */
public interface VirtualDeliveryConfigData {
}
