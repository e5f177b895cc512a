/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no package registry serves.
 * Not its code: written from the app's own calls (kz.alnenia.models) to do the same work.
 *
 * Marks a model field stored in a table column. unique = true adds a UNIQUE constraint whose
 * conflict clause is onUniqueConflict (e.g. REPLACE: a row with the same value replaces the old).
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /** SQLite conflict clauses. */
    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }

    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;
}
