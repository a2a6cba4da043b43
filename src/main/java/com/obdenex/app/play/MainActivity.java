/*
 * Forwards each launch and finishes at once: while legacy data is pending it goes to
 * LegacyMigrationActivity first, otherwise LaunchPolicy's sanitized link opens in a view intent.
 */
package com.obdenex.app.play;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class MainActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        String link = getIntent().getDataString();
        String url = LaunchPolicy.sanitize(link);
        if (LegacyStorage.pending(this) && !getIntent().hasExtra("skipLegacyBridge")) {
            // Hands over the raw link; the sanitizing above applies only to the direct view path.
            startActivity(new Intent(this, LegacyMigrationActivity.class).putExtra("launchUrl", link));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        finish();
    }
}
