/*
 * Completes registry setup in initialized(): bean resources are loaded first, then the beans
 * element a subclass supplies, when there is one, has its content beans appended; getElement helps
 * subclasses find that element.
 */
package com.belbelio.libs.bean;

import org.springframework.beans.BeansException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ConfigAdaptableBeanRegistry extends BeanRegistry implements InitializationPostProcessor {

  protected abstract Element getBeansElement();

  protected static Element getElement(Element document, String element) {
    NodeList nodeList = document.getElementsByTagName(element);
    // Gives the first matching descendant in document order, or null when no element has that tag
    // name.
    return nodeList.getLength() == 0 ? null : (Element) nodeList.item(0);
  }

  protected ConfigAdaptableBeanRegistry() {}

  /**
   * Loads the bean resources and appends the content beans, if any.
   * @throws BeansException 
   */
  public void initialized() throws BeansException {
    loadBeanResources();

    Element beansElement = getBeansElement();
    logger.debug("Append content beans: " + (beansElement != null));
    if (beansElement != null) {
      appendContentBeans(beansElement);
    }
  }
}
