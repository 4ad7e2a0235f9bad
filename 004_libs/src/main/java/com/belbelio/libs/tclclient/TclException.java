/*
 * Reports a failed Tcl command together with the error text and command it carried.
 */
package com.belbelio.libs.tclclient;

public class TclException extends Exception {

  private final String _tclErrorMessage;
  private final String _tclCommand;

  public TclException(String message, String tclErrorMessage, String tclCommand) {
    super(message);
    _tclErrorMessage = tclErrorMessage;
    _tclCommand = tclCommand;
  }

  public String getTclErrorMessage() {
    return _tclErrorMessage;
  }

  public String getTclCommand() {
    return _tclCommand;
  }

  /**
   * Adds the Tcl error message and the command to the standard text.
   */
  public String toString() {
    return super.toString() + " (Tcl error: '" + _tclErrorMessage + "', command was '"
        + _tclCommand + "'.";
  }
}
