/*
 * Pushes and pops log4j nested diagnostic context entries through reflection, so log4j is needed
 * only at run time. If the NDC class is absent at class load, push and pop do nothing. Errors and
 * runtime exceptions from NDC propagate; other failures are dropped.
 */
package com.belbelio.libs.log;

import java.lang.reflect.InvocationTargetException;

/**
 * Helper for NDC integration if log4j is provided.
 *
 */
public class Log4jNDC {

  static final String CLASSNAME_LOG4J_NDC = "org.apache.log4j.NDC";

  private static Class _ndc;

  static Class thisClass;
  static Class stringClass;

  static {
    try {
      // The NDC class is looked up through the class loader that loaded this class.
      _ndc = (thisClass == null ? thisClass = classForName("com.belbelio.libs.log.Log4jNDC") : thisClass)
        .getClassLoader().loadClass(CLASSNAME_LOG4J_NDC);
    } catch (ClassNotFoundException e) {
      _ndc = null;
    }
  }

  public static void push(String message) {
    if (_ndc != null) {
      try {
        // push and pop are static on NDC, so the receiver passed to invoke is ignored.
        _ndc.getMethod("push", new Class[] {stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass})
            .invoke(_ndc, new Object[] {message});
      } catch (InvocationTargetException e) {
        handleInvocationTargetException(e);
      } catch (Exception e) {
        // ignore
      }
    }
  }

  public static void pop() {
    if (_ndc != null) {
      try {
        _ndc.getMethod("pop", new Class[] {}).invoke(_ndc, new Object[] {});
      } catch (InvocationTargetException e) {
        handleInvocationTargetException(e);
      } catch (Exception e) {
        // ignore
      }
    }
  }

  private static void handleInvocationTargetException(InvocationTargetException e) {
    // A checked cause matches neither test and is silently dropped.
    if (e.getTargetException() instanceof Error)
      throw (Error) e.getTargetException();
    if (e.getTargetException() instanceof RuntimeException)
      throw (RuntimeException) e.getTargetException();
  }

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      // Turns a missing class into NoClassDefFoundError, keeping the original exception as its
      // cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
