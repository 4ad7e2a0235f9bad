/*
 * Checked exception, without a message or fields, signalling that authentication is required.
 */
package com.belbelio.libs.htmlgui;

public class AuthenticationRequiredException extends Exception {
}
