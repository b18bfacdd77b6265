/*
 * Checks ServerPolicy.normalize. The scheme and host are lower-cased, the port is kept, spaces and
 * a lone trailing slash are dropped, and normalizing twice gives the same origin. A path, user
 * info, a query, a scheme other than http or https, or no scheme at all is refused with
 * IllegalArgumentException.
 */
package com.branovan.onestop.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ServerPolicyTest {
    @Test public void normalizesHttpAndHttpsOrigins() {
        assertEquals("https://photos.example:8443", ServerPolicy.normalize(" HTTPS://Photos.Example:8443/ "));
        assertEquals("http://nas.local", ServerPolicy.normalize("http://nas.local"));
        assertEquals("https://photos.example:8443", ServerPolicy.normalize(ServerPolicy.normalize("HTTPS://Photos.Example:8443/")));
    }

    @Test public void rejectsAnythingBeyondTheOrigin() {
        for (var address : new String[]{"https://photos.example/api", "https://ada@photos.example", "https://photos.example?x=1", "ftp://photos.example", "photos.example"})
            assertThrows(address, IllegalArgumentException.class, () -> ServerPolicy.normalize(address));
    }
}
