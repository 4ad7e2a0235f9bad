package com.belbelio.libs.page;

import java.util.EventObject;

/**
 * This event is received by a {@link PageReturnListener}
 * when a sub-page returns.
 */
public class PageReturnEvent extends EventObject {

  private Object result;
  private RequestContext context;

  /**
   * Constucts this object.
   * @param source of the event
   */
  public PageReturnEvent(Subpage source, Object result, RequestContext context) {
    // EventObject rejects a null source with IllegalArgumentException, so the returning subpage
    // must be given.
    super(source);
    this.result = result;
    this.context = context;
  }

  /**
   * Returns the request context at the moment
   * the event was created.
   */
  public RequestContext getContext() {
    return context;
  }

  /**
   * Returns result of this event
   * @return the result passed back, may be <b>null</b>
   */
  public Object getResult() {
    return result;
  }

}
