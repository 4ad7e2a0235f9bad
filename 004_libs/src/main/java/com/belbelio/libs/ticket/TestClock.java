/*
 * Implements the ticket machine clock by returning TicketMachineTest.currentTimeMillis for the
 * test instance passed in.
 */
package com.belbelio.libs.ticket;

class TestClock implements TicketMachine.Clock {

    private final TicketMachineTest test;
    
    TestClock(TicketMachineTest test) {
        this.test = test;
    }

    public long getCurrentTimeMillis() {
        return TicketMachineTest.currentTimeMillis(test);
    }
}
