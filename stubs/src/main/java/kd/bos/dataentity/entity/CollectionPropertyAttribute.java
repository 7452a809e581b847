// Stand-in for the host platform: marks a serialised collection property.
package kd.bos.dataentity.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionPropertyAttribute {
    String name() default "";

    Class<?> collectionItemPropertyType() default Object.class;
}
