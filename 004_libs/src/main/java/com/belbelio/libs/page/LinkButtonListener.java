package com.belbelio.libs.page;

import java.io.IOException;
import java.util.EventListener;

/**
 * An event handler interface.
 * These methods are called from the dispatch method of a LinkButton.
 * 
 * @see LinkButtonEvent
 * @see LinkButton
 */
public interface LinkButtonListener extends EventListener {

    /**
     * Called when a click event has been detected.
     * @param event
     * The LinkButtonEvent with details on the event.
     * @exception IOException
     * Propagated from an underlying InputOutputStream.
     * @exception PageException
     * Can be thrown by user code.
     */
    public void buttonPressed(LinkButtonEvent event) 
        throws IOException, PageException;

}
