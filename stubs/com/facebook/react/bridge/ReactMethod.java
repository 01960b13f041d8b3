// Stand-in for React Native's ReactMethod: marks a module method that the JavaScript side calls.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
    /** Whether JavaScript waits for the method and gets its return value. */
    boolean isBlockingSynchronousMethod() default false;
}
