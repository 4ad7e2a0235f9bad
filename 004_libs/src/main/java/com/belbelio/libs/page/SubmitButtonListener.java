package com.belbelio.libs.page;

import java.io.IOException;
import java.util.EventListener;

/**
 * Receives {@link SubmitButtonEvent submit button events}.
 *
 */
public interface SubmitButtonListener extends EventListener {

  /**
   * Processes the specified submit button event.
   *
   * @param event the event that occurred in this listener's button.
   * @throws IOException if an I/O-Exception occurs in the handling
   * of the event.
   * @throws PageException if an error occurs in the processing of the event.
   */
  public void buttonPressed(SubmitButtonEvent event)
    throws IOException, PageException;

}
