/*
 * Sets up Spring Data R2DBC so that entity tables and columns map to bare SQL names and the order
 * item snapshot is stored as a JSON string. A bean post processor turns off forced quoting on the
 * mapping context before that context initializes. Custom conversions for the H2 dialect register
 * a writing and a reading converter, both using the shared JSON mapper.
 */
package run.halo.app.ecommerce.config;

import java.util.List;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;
import org.springframework.data.r2dbc.dialect.H2Dialect;
import org.springframework.data.r2dbc.mapping.R2dbcMappingContext;

import run.halo.app.ecommerce.entity.OrderItem.ProductVariantSnapshot;

import tools.jackson.databind.json.JsonMapper;

/**
 * Table and column names go unquoted, as schema.sql writes them; an order item's variant snapshot
 * is kept as a JSON column.
 */
@Configuration
class EcommerceR2dbcConfig {

    /**
     * Declared static so the post processor can be created before this configuration class itself
     * and still apply to the mapping context as it is built.
     */
    @Bean
    static BeanPostProcessor unquotedNames() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                if (bean instanceof R2dbcMappingContext mappingContext) {
                    mappingContext.setForceQuote(false);
                }
                return bean;
            }
        };
    }

    /**
     * Registers both converters with the H2 dialect, so any property of type
     * ProductVariantSnapshot, such as the one on OrderItem, is held in one string column.
     */
    @Bean
    static R2dbcCustomConversions r2dbcCustomConversions() {
        return R2dbcCustomConversions.of(H2Dialect.INSTANCE,
            List.of(new SnapshotWritingConverter(), new SnapshotReadingConverter()));
    }

    @WritingConverter
    static class SnapshotWritingConverter implements Converter<ProductVariantSnapshot, String> {

        @Override
        public String convert(ProductVariantSnapshot source) {
            // A snapshot becomes its JSON text, for example an object with productVariantId,
            // title, price and shippingRequired.
            return JsonMapper.shared().writeValueAsString(source);
        }
    }

    @ReadingConverter
    static class SnapshotReadingConverter implements Converter<String, ProductVariantSnapshot> {

        @Override
        public ProductVariantSnapshot convert(String source) {
            // Reverses the writing converter; text that does not read as a snapshot throws, and
            // the row read fails.
            return JsonMapper.shared().readValue(source, ProductVariantSnapshot.class);
        }
    }
}
