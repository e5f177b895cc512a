/*
 * Stands in for the i18n plurals library (com.seppius.i18n.plurals), which no registry serves.
 * Written from the app's calls only: Android's own plural rules do the work.
 */
package com.seppius.i18n.plurals;

import android.content.res.Resources;

public class PluralResources {
    private final Resources resources;

    public PluralResources(Resources resources) throws SecurityException, NoSuchMethodException {
        this.resources = resources;
    }

    public String getQuantityString(int id, int quantity) {
        return resources.getQuantityString(id, quantity);
    }
}
