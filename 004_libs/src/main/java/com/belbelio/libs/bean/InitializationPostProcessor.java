package com.belbelio.libs.bean;

import com.belbelio.libs.xmlapi.XMLAPIException;

/**
 * Called once the implementor has been created and configured, to finish initialization that
 * depends on those settings.
 */
public interface InitializationPostProcessor {

  /**
   * Initializes some properties after creation.
   * @throws XMLAPIException
   */
  void initialized() throws XMLAPIException;
}
