/*
 * Reduces a server address to scheme://host[:port] for http and https, with the scheme and host
 * lower-cased. Anything beyond the origin is refused, so the result can be compared and stored.
 */
package com.branovan.onestop.mobile;

import java.net.URI;
import java.util.Locale;

final class ServerPolicy {
    private ServerPolicy() { }

    static String normalize(String address) {
        URI uri;
        try { uri = new URI(address.trim()); }
        catch (Exception error) { throw new IllegalArgumentException("Server address is not valid", error); }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null || uri.getRawUserInfo() != null
                || !path.isEmpty() && !path.equals("/") || uri.getRawQuery() != null || uri.getRawFragment() != null)
            throw new IllegalArgumentException("Server address must be http:// or https:// and a host only");
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }
}
