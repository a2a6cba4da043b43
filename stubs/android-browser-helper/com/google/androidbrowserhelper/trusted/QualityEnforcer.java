// Replacement for android-browser-helper's QualityEnforcer, which no registry here serves:
// only what this app uses, the CustomTabsCallback that LegacyMigrationActivity subclasses.
package com.google.androidbrowserhelper.trusted;

import androidx.browser.customtabs.CustomTabsCallback;

/**
 * Empty, unlike the library's class, which reacts to quality-enforcement callbacks.
 */
public class QualityEnforcer extends CustomTabsCallback {
}
