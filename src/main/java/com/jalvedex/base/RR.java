/*
 * Turns resource names into ids within the current package, using Resources.getIdentifier on the
 * context Papaya holds.
 */
package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.Papaya;

/**
 * Looks up the ids of the module's resources by name.
 */
public final class RR {

    public static int drawableID(String name) {
        return resourceID(name, "drawable");
    }

    public static int layoutID(String name) {
        return resourceID(name, "layout");
    }

    public static int id(String name) {
        return resourceID(name, "id");
    }

    public static int resourceID(String name, String type) {
        Context context = Papaya.getApplicationContext();
        // getIdentifier returns 0 when no resource has that name and type, so a misspelt name only
        // shows up once the 0 id is used.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
