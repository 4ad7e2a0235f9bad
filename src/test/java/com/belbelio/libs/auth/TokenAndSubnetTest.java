/*
 * Tests TokenManager and IpSubnet. The token must be refused before setSecret. It must then be the
 * lower-case 32-digit hex MD5 of the login followed by the secret, and isValid accepts it only for
 * the same login and in the same case. The subnet tests cover the range a CIDR string spans, a
 * bare address as a single host, malformed input, and an IPv6 address given to an IPv4 subnet.
 */
package com.belbelio.libs.auth;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;

import junit.framework.TestCase;

public class TokenAndSubnetTest extends TestCase {

    public void testTokenIsHexMd5OfLoginAndSecret() throws Exception {
        TokenManager manager = new TokenManager();
        try {
            manager.createToken("alice");
            fail("secret not set");
        } catch (IllegalStateException expected) {
        }
        manager.setSecret("s3cret");
        String token = manager.createToken("alice").asString();
        // The login and the secret are joined with no separator, "alice" + "s3cret".
        byte[] md5 = MessageDigest.getInstance("MD5").digest("alices3cret".getBytes("UTF-8"));
        // BigInteger with sign 1 reads the digest as unsigned, and %032x keeps leading zeros, so
        // the hex string always has 32 digits.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), token);
        assertTrue(manager.isValid("alice", token));
        assertFalse(manager.isValid("bob", token));
        assertFalse(manager.isValid("alice", token.toUpperCase()));
        try {
            manager.isValid(null, token);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    public void testSubnetContainment() throws Exception {
        IpSubnet net = IpSubnet.fromCombinedString("192.168.11.7/23");
        assertEquals("192.168.10.0-192.168.11.255", net.toString());
        assertEquals(InetAddress.getByName("192.168.10.0"), net.getNetwork());
        assertTrue(net.contains(InetAddress.getByName("192.168.10.0")));
        assertTrue(net.contains(InetAddress.getByName("192.168.11.255")));
        assertFalse(net.contains(InetAddress.getByName("192.168.12.0")));
        assertFalse(net.contains(InetAddress.getByName("192.168.9.255")));

        IpSubnet host = IpSubnet.fromCombinedString("10.1.2.3");
        assertEquals("10.1.2.3", host.toString());
        assertFalse(host.contains(InetAddress.getByName("10.1.2.4")));
        // A /0 prefix matches every IPv4 address.
        assertTrue(IpSubnet.fromCombinedString("0.0.0.0/0").contains(InetAddress.getByName("203.0.113.9")));

        // The rejected forms are a prefix above 32, a dotted mask, a non-numeric prefix, and two
        // slashes.
        String[] bad = { "10.0.0.0/33", "10.0.0.0/255.0.0.0", "10.0.0.0/x", "1/2/3" };
        for (int i = 0; i < bad.length; i++) {
            try {
                IpSubnet.fromCombinedString(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            net.contains(InetAddress.getByName("::1"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
