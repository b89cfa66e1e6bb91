/*
 * Checks that EndpointConfig.isPublicOrigin accepts a bare https origin and refuses one with a
 * port, a path or trailing slash, user info, plain http, a local, internal or localhost host, or
 * null.
 */
package ar.soltanix.escucha;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndpointConfigTest {
  @Test
  public void acceptsOnlyABarePublicHttpsOrigin() {
    assertTrue(EndpointConfig.isPublicOrigin("https://api.soltanix.example"));
    for (String refused : new String[] {"https://api.soltanix.example:443", "https://api.soltanix.example/",
        "https://api.soltanix.example/api", "https://escucha.local", "https://servidor.internal",
        "http://api.soltanix.example", "https://user@api.soltanix.example", "https://localhost", null})
      assertFalse(refused, EndpointConfig.isPublicOrigin(refused));
  }
}
