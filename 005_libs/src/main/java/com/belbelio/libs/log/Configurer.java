/*
 * Reads and changes the effective level of a commons-logging Log using this package's Level
 * values. getLevel probes from most to least verbose and returns the first enabled level, or null
 * when none is enabled. setLevel picks a translation by the Log's concrete adapter class and
 * applies it to the backend logger; a NoOpLog is left alone, and any other adapter raises
 * UnsupportedOperationException.
 */
package com.belbelio.libs.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Jdk14Logger;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.NoOpLog;
import org.apache.commons.logging.impl.SimpleLog;

public class Configurer {

  public static Level getLevel(Log log) {
    if (log.isTraceEnabled())
      return Level.TRACE;
    else if (log.isDebugEnabled())
      return Level.DEBUG;
    else if (log.isInfoEnabled())
      return Level.INFO;
    else if (log.isWarnEnabled())
      return Level.WARN;
    else if (log.isErrorEnabled())
      return Level.ERROR;
    else if (log.isFatalEnabled())
      return Level.FATAL;
    else
      return null;
  }

  public static void setLevel(Log log, Level level) {
    // For the log4j and JDK branches a null level fails on getName(), while the SimpleLog branch
    // accepts null.
    if (log instanceof Log4JLogger)
      adjustLog4j((Log4JLogger) log, level.getName());
    else if (log instanceof Jdk14Logger)
      adjustJdk((Jdk14Logger) log, level.getName());
    else if (log instanceof SimpleLog)
      adjustSimple((SimpleLog) log, level);
    else if (!(log instanceof NoOpLog))
      throw new UnsupportedOperationException(
          "Adjustment of log level not impleemnted for " + log.getClass());
  }

  private static void adjustSimple(SimpleLog log, Level level) {
    int l;
    // Level has a private constructor and only six constants, so identity comparison is enough;
    // only null reaches the final branch, which switches the log off.
    if (level == Level.TRACE)
      l = SimpleLog.LOG_LEVEL_TRACE;
    else if (level == Level.DEBUG)
      l = SimpleLog.LOG_LEVEL_DEBUG;
    else if (level == Level.WARN)
      l = SimpleLog.LOG_LEVEL_WARN;
    else if (level == Level.INFO)
      l = SimpleLog.LOG_LEVEL_INFO;
    else if (level == Level.ERROR)
      l = SimpleLog.LOG_LEVEL_ERROR;
    else if (level == Level.FATAL)
      l = SimpleLog.LOG_LEVEL_FATAL;
    else
      l = SimpleLog.LOG_LEVEL_OFF;
    log.setLevel(l);
  }
  
  /**
   * Level names are mapped to the JDK levels used by Jdk14Logger; other names go to the JDK
   * parser, which throws IllegalArgumentException for names it does not accept.
   */
  private static void adjustJdk(Jdk14Logger log, String level) {
    java.util.logging.Level l;
    // For example "info" matches none of these tests and is parsed as "INFO", giving the JDK INFO
    // level.
    if ("TRACE".equalsIgnoreCase(level))
      l = java.util.logging.Level.FINEST;
    else if ("DEBUG".equalsIgnoreCase(level))
      l = java.util.logging.Level.FINE;
    else if ("WARN".equalsIgnoreCase(level))
      l = java.util.logging.Level.WARNING;
    else if ("ERROR".equalsIgnoreCase(level) || "FATAL".equalsIgnoreCase(level))
      l = java.util.logging.Level.SEVERE;
    else
      l = java.util.logging.Level.parse(level.toUpperCase(java.util.Locale.ROOT));
    // The level is set on the underlying java.util.logging.Logger, so it holds for every user of
    // that logger.
    log.getLogger().setLevel(l);
  }

  private static void adjustLog4j(Log4JLogger log, String level) {
    // log4j's toLevel matches names regardless of case, so "warn" becomes WARN.
    log.getLogger().setLevel(org.apache.log4j.Level.toLevel(level));
  }

}
