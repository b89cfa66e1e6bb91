/*
 * Decides whether a configured API origin is a bare public HTTPS origin, and stops setup when it
 * is not.
 */
package ar.soltanix.escucha;

import java.net.URI;

public final class EndpointConfig {
    private EndpointConfig() {
    }

    /**
     * Needs https, a dotted hostname ending in a 2–63 letter label with no local-style suffix, and
     * no user info, port, path, query or fragment; IP literals fail the hostname pattern and a
     * trailing slash makes the path non-empty. Any parse error, null included, returns false.
     */
    public static boolean isPublicOrigin(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equals(uri.getScheme()) && host != null
                    && host.matches("(?i)([a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,63}")
                    && !host.matches("(?i).*[.](local|localhost|internal|lan|test|invalid)")
                    && uri.getRawUserInfo() == null && uri.getPort() == -1 && uri.getRawPath().isEmpty()
                    && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String require(String origin) {
        if (!isPublicOrigin(origin))
            throw new IllegalStateException(
                    "API pública HTTPS no configurada. Esta versión todavía no puede conectarse.");
        return origin;
    }
}
