/*
 * Where a payment is made; PC_WEB is the only scene.
 */
package run.halo.app.ecommerce.entity;

public enum PaymentScene {
    PC_WEB
}
