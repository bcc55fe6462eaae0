package run.halo.app.ecommerce.delivery;

/**
 * One CDK in a remote server's answer; a missing capacity counts as 1.
 */
public record RemoteCdkResponse(String code, String secret, Integer capacity) {
}
