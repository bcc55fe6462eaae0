/*
 * Row of virtual_delivery_config: how a product variant's virtual goods are delivered, as a
 * delivery type plus that type's settings in JSON. Each DeliveryType names the class its JSON is
 * read into; CDK uses CdkDeliveryConfig.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("virtual_delivery_config")
public class VirtualDeliveryConfig {

    @Id
    private Long id;

    private Long productVariantId;

    private DeliveryType deliveryType;

    /**
     * The delivery type's configuration data as JSON.
     */
    private String config;

    public enum DeliveryType {
        CDK(CdkDeliveryConfig.class);

        /**
         * The VirtualDeliveryConfigData class that the config text is converted into for this
         * type.
         */
        private final Class<? extends VirtualDeliveryConfigData> dataType;

        DeliveryType(Class<? extends VirtualDeliveryConfigData> dataType) {
            this.dataType = dataType;
        }

        public Class<? extends VirtualDeliveryConfigData> getDataType() {
            return dataType;
        }
    }
}
