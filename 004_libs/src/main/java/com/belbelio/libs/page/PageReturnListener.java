package com.belbelio.libs.page;

import java.io.IOException;
import java.util.EventListener;

/**
 * Instances of this class can receive notifications if
 * a sub-page returns.
 *
 */
public interface PageReturnListener extends EventListener {

  /**
   * This method is invoked if the sub-page returns.
   * @param event carries the returning subpage
   */
  public void returning(PageReturnEvent event) throws IOException, PageException;

}
