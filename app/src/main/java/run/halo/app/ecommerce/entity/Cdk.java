/*
 * Row of cdk: one code and secret in a variant's pool. Replenishment counts a null capacity as 1
 * and creates rows as AVAILABLE, leaving orderItemId, orderId and soldAt unset.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("cdk")
public class Cdk {

    @Id
    private Long id;

    private String code;

    private String secret;

    private Integer capacity;

    private CdkStatus status;

    private Long productVariantId;

    private Long orderItemId;

    private Long orderId;

    private Instant soldAt;

    public enum CdkStatus {
        AVAILABLE,
        SOLD
    }
}
