/*
 * Plain JVM test of LaunchPolicy.sanitize: app-scheme links map to ACCOUNT, matching site links
 * pass through unchanged, and every other input, null included, becomes HOME.
 */
package com.obdenex.app.play;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchPolicyTest {
    @Test
    public void theAppLinksOpenTheAccountAndSiteLinksPassThrough() {
        assertEquals(LaunchPolicy.ACCOUNT, LaunchPolicy.sanitize("sabketoapp://obdenex"));
        // Scheme matching ignores case, and the path and query of an app link are dropped.
        assertEquals(LaunchPolicy.ACCOUNT, LaunchPolicy.sanitize("OBDENEX://obdenex/anything?x=1"));
        assertEquals("https://app.shelf.example/book/1?page=2#top",
                LaunchPolicy.sanitize("https://app.shelf.example/book/1?page=2#top"));
        assertEquals("https://app.shelf.example:443/", LaunchPolicy.sanitize("https://app.shelf.example:443/"));
    }

    @Test
    public void everythingElseOpensHome() {
        // Each rejected input changes one thing: scheme, host suffix, user info, port, app-link
        // host or an 8192-character path. raw is the failure message, so a failure names its
        // input.
        for (String raw : new String[] {null, "not a link", "https://evil.example/", "http://app.shelf.example/",
                "https://app.shelf.example.evil/", "https://user@app.shelf.example/", "https://app.shelf.example:8443/",
                "obdenex://user@obdenex", "sabketoapp://obdenex:1", "obdenex://other",
                "https://app.shelf.example/" + "a".repeat(8192)})
            assertEquals(raw, LaunchPolicy.HOME, LaunchPolicy.sanitize(raw));
    }
}
