/*
 * Row of sales_channel: a channel, web or mini program, that orders come through; isDefault marks
 * the default one.
 */
package run.halo.app.ecommerce.entity;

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
@Table("sales_channel")
public class SalesChannel {

    @Id
    private Long id;

    private SalesChannelCode code;

    private Boolean isDefault;

    public enum SalesChannelCode {
        WEB,
        MINI_PROGRAM
    }
}
