/*
 * Fixed set of six log levels with lowercase names; the private constructor makes identity
 * comparison valid, and getLevel resolves a name through a table filled once at class load.
 */
package com.belbelio.libs.log;

import java.util.HashMap;
import java.util.Map;

public class Level {

  public static final Level TRACE = new Level("trace");

  public static final Level DEBUG = new Level("debug");

  public static final Level INFO = new Level("info");

  public static final Level WARN = new Level("warn");

  public static final Level ERROR = new Level("error");

  public static final Level FATAL = new Level("fatal");

  private static final Map LEVEL_BY_NAME = new HashMap();

  static {
    // The constants are declared above the map, so they are already built when this block runs.
    LEVEL_BY_NAME.put(TRACE.getName(), TRACE);
    LEVEL_BY_NAME.put(DEBUG.getName(), DEBUG);
    LEVEL_BY_NAME.put(INFO.getName(), INFO);
    LEVEL_BY_NAME.put(WARN.getName(), WARN);
    LEVEL_BY_NAME.put(ERROR.getName(), ERROR);
    LEVEL_BY_NAME.put(FATAL.getName(), FATAL);
  }

  public static Level getLevel(String name) {
    // Lookup is exact and case-sensitive: "debug" yields DEBUG, while "DEBUG" or an unknown name
    // yields null.
    return (Level) LEVEL_BY_NAME.get(name);
  }

  private final String _name;

  private Level(String name) {
    super();
    _name = name;
  }

  public String getName() {
    return _name;
  }

  public String toString() {
    return _name;
  }

}
