/*
 * Keeps the host app's context in one static field and resolves the module's strings and drawables
 * by name through it, with RR turning each name into an id. setApplicationContext must run before
 * any other call here or in RR, since they all read that field.
 */
package com.jalvedex;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.jalvedex.base.RR;

/**
 * The module's entry point: the host app hands it its context once, and the other parts read
 * the context and the module's resources through it.
 */
public final class Papaya {

    private static Context applicationContext;

    public static void setApplicationContext(Context context) {
        // Stores the application context, not the one passed in, so a passed Activity is not held
        // by the static field.
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getString(String name) {
        return applicationContext.getString(RR.resourceID(name, "string"));
    }

    public static Drawable getDrawable(String name) {
        return applicationContext.getDrawable(RR.drawableID(name));
    }
}
