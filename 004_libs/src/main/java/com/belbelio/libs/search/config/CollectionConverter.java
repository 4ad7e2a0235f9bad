package com.belbelio.libs.search.config;

import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Arrays;
import java.util.List;

public class CollectionConverter extends com.thoughtworks.xstream.converters.collections.CollectionConverter {
  private final List _types;

  /*
   * To tell the converter on which set of classes to operate we hand a list of classes into the
   * constructor. All other classes are then resolved using the build in standard converters.
   */
  public CollectionConverter(Mapper mapper, Class[] types) {
    super(mapper);
    _types = Arrays.asList(types);
  }

  /**
   * Only the exact classes handed to the constructor match; subclasses of a listed class are left
   * to the other registered converters.
   */
  public final boolean canConvert(Class type) {
    return _types.contains(type);
  }
}
