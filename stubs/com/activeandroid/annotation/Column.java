/*
 * Stand-in for ActiveAndroid's @Column (ActiveAndroid cannot be had from the registries here):
 * marks a model field that is stored, under the given column name.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();
}
