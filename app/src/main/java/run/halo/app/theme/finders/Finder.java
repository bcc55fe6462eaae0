/*
 * Marks a class as a component whose required name, set through value, is both its bean name and
 * the variable theme templates use to reach it.
 */
package run.halo.app.theme.finders;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/**
 * A bean that theme templates reach under its name.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface Finder {

    @AliasFor(annotation = Component.class)
    String value();
}
