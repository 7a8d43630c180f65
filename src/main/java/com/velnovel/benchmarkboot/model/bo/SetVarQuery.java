/*
 * Marks a request field with the statement to issue when that field is true; it is kept at run
 * time so reflection can read it.
 */
package com.velnovel.benchmarkboot.model.bo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SetVarQuery {

    String query();

}
