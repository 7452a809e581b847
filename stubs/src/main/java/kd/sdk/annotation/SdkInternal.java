// Stand-in for the host platform: an SDK marker annotation.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {
}
