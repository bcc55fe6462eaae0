/*
 * Tells checkout whether items must match the customer's cart lines.
 */
package run.halo.app.ecommerce.model;

public enum CheckoutSource {
    CART,
    BUY_NOW
}
