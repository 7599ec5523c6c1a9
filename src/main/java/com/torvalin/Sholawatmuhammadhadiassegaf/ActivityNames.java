package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in the activity_000_classes array.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /***
     * Return the label of the screen at an index, or the app's name when there is none.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array, or a class the package manager does not know
        // (NameNotFoundException), falls through to the application's label.
        if (index >= 0 && index < classNames.length) {
            try {
                PackageManager packageManager = context.getPackageManager();
                // Array entries are class names relative to the package. For example, "Foo"
                // becomes "<package>.Foo".
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
