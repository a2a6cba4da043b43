// Replacement for android-browser-helper's TwaProviderPicker, which no registry here serves:
// only what this app calls, written from its caller.
package com.google.androidbrowserhelper.trusted;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

public final class TwaProviderPicker {
    public static final class Action {
        /** The package of the browser that provides the Trusted Web Activity, or null when none does. */
        public final String provider;

        Action(String provider) {
            this.provider = provider;
        }
    }

    private TwaProviderPicker() {}

    /** Picks the first installed browser that handles https links and offers the custom tabs service. */
    public static Action pickProvider(PackageManager pm) {
        Intent browsable = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        for (ResolveInfo browser : pm.queryIntentActivities(browsable, PackageManager.MATCH_ALL)) {
            String name = browser.activityInfo.packageName;
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(name);
            if (pm.resolveService(service, 0) != null) return new Action(name);
        }
        return new Action(null);
    }
}
