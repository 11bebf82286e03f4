package com.cynelor.laguunguband;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The label of the index-th activity of activity_000_classes (names relative to the package).
     * An index outside the array, or a class the manifest lacks, gives the application's label.
     */
    public static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the application label.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
