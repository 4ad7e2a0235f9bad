package com.belbelio.libs.ticket;

import java.io.IOException;

/**
 * Abstraction for throwable errors during communication with Ticket system.
 *
 */
public class TicketException extends IOException {

    /**
     * Since the superclass constructor takes no cause here, the cause is attached afterwards.
     */
    public TicketException(String msg, Throwable t) {
        super(msg);
        initCause(t);
    }

    public TicketException(String msg) {
        super(msg);
    }

}
