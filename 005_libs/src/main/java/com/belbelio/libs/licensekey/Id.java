package com.belbelio.libs.licensekey;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Repräsentiert die mögliche IDs des verwendeten Computers.
 */
public class Id {

    private final Log _log = LogFactory.getLog(getClass());

    private final Set<String> _ids;

    /**
     * Joins two-digit lowercase hex bytes with colons, so a 6-byte address gives 17 characters,
     * e.g. "00:1a:2b:3c:4d:5e".
     */
    private static String getAddressString(final byte[] address) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < address.length; i++) {
            if (result.length() > 0) {
                result.append(':');
            }
            // mask to an unsigned value and pad, so that the last two hex digits are the byte
            int onebyte = (0x000000ff & address[i]) | 0xffffff00;
            // E.g. byte 0x0a becomes 0xffffff0a, "ffffff0a", and substring(6) leaves "0a".
            result.append(Integer.toHexString(onebyte).substring(6));
        }
        return result.toString().toLowerCase();
    }

    /**
     * matches() lowercases only the input, so entries must already be lowercase.
     */
    Id(final Set<String> ids) {
        _ids = ids;
    }

    /**
     * Erzeugt eine neue Instanz, die anhand der Netzwerkkonfiguration des Computers die
     * verschiedenen Ids bestimmt und speichert.
     */
    public Id() {
        this(new HashSet<String>());

        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface i = e.nextElement();
                try {
                    // A failure on one interface, such as one without a hardware address, only
                    // skips that interface.
                    Boolean loopback = (Boolean)i.getClass().getMethod("isLoopback").invoke(i);
                    if (!loopback) {
                        byte[] address =
                            (byte[])i.getClass().getMethod("getHardwareAddress").invoke(i);
                        _ids.add(getAddressString(address));
                    }
                } catch (Throwable t) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Cannot determine id for " + i.getName(), t);
                    } else {
                        _log.info("Cannot determine id for " + i.getName());
                    }
                }
            }

        } catch (SocketException e) {
            // cannot determine id, hardware/os not supported
            _log.error("Cannot determine id, hardware/os not supported: ", e);
        }
    }

    /**
     * Prüft, ob die übergebene Zeichenkette zu einem oder mehreren Ids dieser Instanz passen.
     */
    public boolean matches(final String id) {
        // Reads the id as back-to-back 17-character addresses. One hit suffices, a shorter tail is
        // ignored, and an empty set never matches.
        String remaining = id;
        while (remaining.length() >= 17) {
            if (_ids.contains(remaining.substring(0, 17).toLowerCase())) {
                return true;
            }
            remaining = remaining.substring(17);
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        // No separators, giving the fixed-width layout matches() reads.
        for (String i : _ids) {
            result.append(i);
        }
        return result.toString();
    }
}
