/*
 * Checks that CheckPorts.checkPorts returns only the ports in use. One port stays bound for the
 * whole call, while the other came from an ephemeral socket that was closed first, so it is
 * expected to be free.
 */
package com.belbelio;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class CheckPortsTest extends TestCase {

    public void testReportsOnlyThePortThatIsHeld() throws Exception {
        ServerSocket held = new ServerSocket(0);
        ServerSocket probe = new ServerSocket(0);
        int free = probe.getLocalPort();
        probe.close();
        try {
            List<Integer> used = new CheckPorts().checkPorts(
                Arrays.asList(new Integer[] { held.getLocalPort(), free }));
            assertEquals(Arrays.asList(new Integer[] { held.getLocalPort() }), used);
        } finally {
            held.close();
        }
    }
}
