/*
 * Turns a raw launch URI into an address to open. Custom-scheme links whose host is obdenex map to
 * the account page. HTTPS links on the app host with default port and no user info pass through.
 * Everything else, including unparsable input, falls back to HOME.
 */
package com.obdenex.app.play;

import java.net.URI;
import java.net.URISyntaxException;

public final class LaunchPolicy {
  public static final String HOME = "https://app.shelf.example/";
  public static final String ACCOUNT = HOME + "#/account";

  private LaunchPolicy() {}

  public static String sanitize(String raw) {
    // Oversized or null input is rejected before parsing.
    if (raw == null || raw.length() > 8192) return HOME;
    try {
      URI uri = new URI(raw);
      String scheme = uri.getScheme(), host = uri.getHost();
      if (("sabketoapp".equalsIgnoreCase(scheme) || "obdenex".equalsIgnoreCase(scheme))
          && "obdenex".equalsIgnoreCase(host)) {
        // User info or a port makes the link fall back to HOME.
        if (uri.getRawUserInfo() != null || uri.getPort() != -1) return HOME;
        return ACCOUNT;
      }
      if ("https".equalsIgnoreCase(scheme) && "app.shelf.example".equalsIgnoreCase(host)
          && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)) {
        return uri.toASCIIString();
      }
    } catch (URISyntaxException ignored) {}
    return HOME;
  }
}
