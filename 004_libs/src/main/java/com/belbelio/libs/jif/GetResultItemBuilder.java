package com.belbelio.libs.jif;

import com.belbelio.libs.xmlapi.XMLAPIRemoteAccessException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;

import org.w3c.dom.Element;

/**
 * Builds result items out of the elements of get requests.
 */
public interface GetResultItemBuilder {

  
  /**
   * @param targetElement
   * @param dbType
   * @return result of getElement request
   * @throws XMLAPIRemoteAccessException
   * @throws XMLAPISyntaxException
   */
  public Object buildItem(String dbType, Element targetElement) 
  throws XMLAPISyntaxException, XMLAPIRemoteAccessException;
  
  /**
   * @param targetElement
   * @param resultItemClass should be KAllResultItem, KPartResultItem etc.
   * @return result of get-request
   * @throws XMLAPIRemoteAccessException
   * @throws XMLAPISyntaxException
   */
  public Object buildItem(Class resultItemClass, Element targetElement) 
  throws XMLAPISyntaxException, XMLAPIRemoteAccessException;
  
}
