package com.belbelio.libs.auth;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.BitSet;

/**
 * Holds an IPv4 network as 32-bit BitSets in the bit order of asBitSet. Only 4-byte addresses are
 * accepted, so IPv6 input throws IllegalArgumentException.
 */
public class IpSubnet {
    private static final String MASKSEPARATOR = "/";
    
    private final BitSet _network;
    private final BitSet _broadcast;
    private final BitSet _mask;
    private final int _maskBits;
    
    /**
     * Accepts "a.b.c.d" or "a.b.c.d/m". Without "/m" the subnet is the single host, a /32. A
     * dotted netmask after the slash is rejected.
     */
    public static IpSubnet fromCombinedString(String text) {
        String[] t = text.split(MASKSEPARATOR);
        String ipBase = t[0];
        ipBase.split(".");
        if (t.length == 2) {
            String mask = t[1];
            if (mask.indexOf(".") != -1) {
                throw new IllegalArgumentException("Netmask format not support: use a.b.c.d"
                                                       + MASKSEPARATOR + "m");
            }
            return new IpSubnet(asInetAddress(ipBase), asCiscoMask(t[1]));
        } else if (t.length == 1) {
            return new IpSubnet(asInetAddress(ipBase), 32);
        } else {
            throw new IllegalArgumentException("format '" + text
                                                   + "' not support: use a.b.c.d"
                                                   + MASKSEPARATOR + "m");
        }
    }
    
    public IpSubnet(InetAddress address, int maskBits) {
        assertValidMask(maskBits);
        _maskBits = maskBits;
        BitSet range = asBitSet(address);
        
        _mask = new BitSet(32);
        // The mask fills the high bits. For maskBits 24, bits 8..31 are set and the last octet is
        // left clear. For maskBits 0 nothing is set, so every IPv4 address matches.
        _mask.set(32 - maskBits, 32, true);
        
        _network = (BitSet)range.clone();
        _network.and(_mask);

        _broadcast = (BitSet)_network.clone();
        BitSet invMask = (BitSet)_mask.clone();
        invMask.flip(0, 32);
        _broadcast.or(invMask);
    }
    
    public int getMaskBits() {
        return _maskBits;
    }
    
    public boolean contains(InetAddress address) {
        assertValidIpv4(address);
        BitSet ip = asBitSet(address);
        ip.and(_mask);
        
        // The address is inside the subnet exactly when its masked bits equal the network bits.
        return _network.equals(ip);
    }
    
    public InetAddress getNetwork() {
        return asInetAddress(formatAsIpAdress(_network));
    }
    
    public String toString() {
        // Only a /32 has a network equal to its broadcast, so it prints as one address instead of
        // a range.
        if (_network.equals(_broadcast)) {
            return formatAsIpAdress(_network);
        } else {
            return formatAsIpAdress(_network) + "-" + formatAsIpAdress(_broadcast);
        }
    }

    private static String formatAsIpAdress(BitSet bitSet) {
        return new StringBuffer()
                .append(getPartAsInt(bitSet, 3)).append(".")
                .append(getPartAsInt(bitSet, 2)).append(".")
                .append(getPartAsInt(bitSet, 1)).append(".")
                .append(getPartAsInt(bitSet, 0))
                .toString();
    }

    /**
     * byteNum 3 is the first octet. Bits are read from high to low, which rebuilds the octet value
     * from 0 to 255.
     */
    private static int getPartAsInt(BitSet bitSet, int byteNum) {
        int part = 0;
        for (int i = 7; i >= 0; --i) {
            part = (part << 1) | (bitSet.get(i + byteNum * 8) ? 1 : 0);
        }
        return part;
    }

    // Bit 0 is the least significant bit of the last octet, bit 31 the most significant of the first.
    private static BitSet asBitSet(InetAddress address) {
        assertValidIpv4(address);
        BitSet result = new BitSet(32);
        byte[] bytes = address.getAddress();
        assert(bytes.length == 4);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                // Bit j of octet i goes to index 24 - 8*i + j, so octet 0 fills 24..31 and octet 3
                // fills 0..7.
                result.set(32 - ((i + 1) * 8) + j, ((bytes[i] >> j) & 1) == 1);
            }
        }
        return result;
    }
    
    private static void assertValidIpv4(InetAddress address) {
        if (address.getAddress().length != 4) {
            throw new IllegalArgumentException("invalid IPv4 address: " + address.getHostAddress());
        }
    }
    
    private static void assertValidMask(int mask) {
        if (mask > 32 || mask < 0) {
            throw new IllegalArgumentException("invalid IPv4 mask: " + mask);
        }
    }
    
    private static int asCiscoMask(String mask) {
        try {
            int result = Integer.parseInt(mask);
            if (result < 0 || result > 32) {
                throw new IllegalArgumentException("mask must be integer between 0 and 32: " + mask);
            } else {
                return result;
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("mask must be integer: " + mask);
        }
    }

    /**
     * getByName also accepts host names, which may need a name lookup.
     */
    private static InetAddress asInetAddress(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("invalid IPv4 address: " + ip);
        }
    }
}
