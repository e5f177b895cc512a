/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no package registry serves.
 * Not its code: written from the app's own calls (kz.alnenia.models) to do the same work.
 *
 * Names the SQLite table a model class is stored in.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    String name();
}
