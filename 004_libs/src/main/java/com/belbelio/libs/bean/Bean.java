package com.belbelio.libs.bean;

/**
 * Objects of this class will be instantiated by spring.
 * An id is supported by every bean.
 */
public interface Bean {
  /*
   * Every object managed by this spring 
   * must have an identification.
   */
  String getId();
}
