// Replacement for android-browser-helper's SharedPreferencesTokenStore, which no registry here serves:
// only what this app calls, written from its caller; the Token itself is androidx.browser's.
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import androidx.browser.trusted.Token;

/**
 * Unlike the library's store, this one can only save a token, never load one.
 */
public final class SharedPreferencesTokenStore {
    private static final String KEY = "verified-provider";
    private final SharedPreferences prefs;

    public SharedPreferencesTokenStore(Context context) {
        prefs = context.getSharedPreferences("twa-token-store", Context.MODE_PRIVATE);
    }

    /** Stores the token of the provider's package and signature, or forgets it when there is none. */
    public void setVerifiedProvider(String provider, PackageManager pm) {
        Token token = Token.create(provider, pm);
        prefs.edit().putString(KEY, token == null ? null
                : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
    }
}
