/*
 * Marks a method for the endpoint logging aspect; name() becomes the label stored with each log
 * entry.
 */
package com.miriria.f27f.endpointlog.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LogEndpoint {

	String name();

}
