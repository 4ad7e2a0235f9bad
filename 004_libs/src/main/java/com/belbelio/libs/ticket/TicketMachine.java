package com.belbelio.libs.ticket;

import com.belbelio.libs.bytearrayutil.ByteArrayUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletContext;

/**
 * This machine builds tickets for credentials and maps tickets back to their credentials later on.
 *
 */
public class TicketMachine {

    private Random _random;
    private Map _credentials;

    /** The key under which the instance of this class is placed into the servlet context. */
    private static final String INSTANCE_KEY = TicketMachine.class.getName();

    /**
     * Every ticket looks like "nps-" followed by the hex form of 16 random bytes.
     */
    private static final String TICKET_PREFIX = "nps-";

    /**
     * Timeout in milli-seconds between credential creation and the use of the corresponding ticket.
     * After the timeout has expired the ticket no longer yields its credential.
     */
    private static final int TICKET_TIMEOUT = 30000;

    /**
     * Returns an instance of TicketMachine. If there is no instance of this class yet in the given
     * servlet context, a new instance will be created and placed into the servlet context.
     *
     * @param context the servlet context where the TicketMachine is stored
     *
     * @return the TicketMachine
     */
    public static synchronized TicketMachine getInstance(ServletContext context) {
        TicketMachine machine = (TicketMachine) context.getAttribute(INSTANCE_KEY);
        if (machine == null) {
            machine = new TicketMachine();
            context.setAttribute(INSTANCE_KEY, machine);
        }
        return machine;
    }

    /** This class is not for direct use. Please use method getInstance(ServletContext). */
    private TicketMachine() {
        _random = new SecureRandom();
        _credentials = new HashMap();
    }

    /**
     * Generates a new unique ticket for the given Credential and memorizes both until the credential
     * has been retrieved by a ticket.
     *
     * @param credential the credential
     *
     * @return the new ticket
     */
    public synchronized String getTicket(Credential credential) {
        String ticket = createUniqueTicket();
        // A copy is stored, so its stamp marks when the ticket was issued.
        _credentials.put(ticket, new Credential(credential));
        return ticket;
    }

    /**
     * Returns the Credential for the given ticket.
     *
     * @param ticket the ticket
     *
     * @return the credential or null if no credential is mapped to the given ticket or it has timed out
     */
    public synchronized Credential getCredential(String ticket) {
        // Each ticket works only once: it is removed even when it has expired or is returned as
        // null.
        Credential result = (Credential) _credentials.remove(ticket);
        // Expired entries are dropped only when someone asks for them; tickets never redeemed stay
        // in the map.
        return result == null ? null : hasTimedOut(result) ? null : result;
    }

    /**
     * Returns whether the given credential is not live any longer.
     *
     * @param credential the credential
     *
     * @return whether the credential has timed out
     */
    private boolean hasTimedOut(Credential credential) {
        long now = System.currentTimeMillis();
        long creation = credential.getStamp();
        // A clock set backwards gives a negative age, which counts as not timed out.
        long age = now - creation;
        return age > TICKET_TIMEOUT;
    }

    /**
     * Creates a new ticket that is guaranteed to be unique.
     *
     * @return the new unique ticket
     */
    private synchronized String createUniqueTicket() {
        String ticket;
        // Tries again only on a collision with a live ticket. Tickets already redeemed may be
        // reused.
        do {
            ticket = createRandomTicket();
        } while (_credentials.containsKey(ticket));
        return ticket;
    }

    /**
     * Creates a new, possible non-unique ticket.
     *
     * @return a new ticket
     */
    private String createRandomTicket() {
        // 16 bytes give 128 random bits, which is 32 hex characters after the prefix.
        byte[] bytes = new byte[16];
        _random.nextBytes(bytes);
        return new StringBuffer()
                .append(TICKET_PREFIX)
                .append(ByteArrayUtil.byteArrayToHexString(bytes))
                .toString();
    }

}
