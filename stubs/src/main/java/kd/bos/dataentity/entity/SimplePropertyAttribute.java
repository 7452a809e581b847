// Stand-in for the host platform: marks a serialised simple property.
package kd.bos.dataentity.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SimplePropertyAttribute {
    String name() default "";

    boolean isPrimaryKey() default false;
}
