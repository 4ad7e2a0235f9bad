package com.belbelio.libs.page;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class <code>Subpage</code> is informally called an <i>embedded
 * window</i>. The subpage is a separate page that can be activated exactly
 * once. If a subpage is called from a page using the {@link #enter(RequestContext, String,
 * Object, PageReturnListener)} method then the subpage used a special URL
 * as target which is reachable only one time. If this URL is visited again then a
 * {@linkplain OutOfSequenceException} exception occurs. As the subpage is
 * entered a return listener has to be provided by the entering page. This
 * return listener will be informed when the subpage was left by the user.
 * The subpage should treated as a black-box subroutine. The example below
 * shows a simple use of a subpage.
 * 
 *   <pre>
        // in class "source"
        
        Subpage.enter(ctx, "targetPage", null, new PageReturnListener() {
            
            public void returning(PageReturnEvent e) throws Exception {
                String result = (String)e.getResult();
                
            }
        });
      
 *   </pre>
 *  
 * It is possible to let the user select a value on the subpage. Here an
 * example how a value could be passed to the subpage using the generic <code>data</code> parameter.
 * 
 *   <pre>
        // in class "result"
        
        public static class Search extends Page {
        
            public Search(String name) {
                super(name);
            }
        
            protected void generateHtml(RequestContext ctx) throws IOException, PageException {
                super.generateHtml(ctx);
                HtmlPayloadGenerator form = new HtmlPayloadGenerator();
                form.addForm(ctx);
                form.addSubmitExitButton("Go");
                ctx.setPayload(form);
            }
          
            protected void submit(RequestContext ctx, boolean isButtonAddress) throws IOException, PageException {
                HttpServletRequest req = ctx.getRequest();
                PageReturnListener listener = new PageReturnListener() {
                    
                    public void returning(PageReturnEvent e) throws Exception {
                        String result = (String)e.getResult();
                    }
                };
                Subpage.enter(ctx, "searchAliases", "This is a message", listener);
            }
        
        }
        
        // in class "SearchPage"
        
        protected void entered(RequestContext ctx, Object data) throws IOException, PageException {
            String message = (String)data;
        }
      
 *   </pre>
 * 
 *
 * @see com.belbelio.libs.page.Page
 * 
 */
public abstract class Subpage extends Page implements DialogPage {
    
    private static Log _log = LogFactory.getLog(Subpage.class);
    private Page _returnPage = null;
    private PageReturnListener _returnListener = null;
    private boolean _entered;
    private static final String ENTERED = "entered";
    private boolean _needsToBeClosed = false;
    
    protected Subpage(String name) {
        super(name);
        _entered = false;
    }
    
    /**
     * Shared by both public enter methods and by forward. The return page, listener and close flag
     * are stored before entered() runs, so entered() and any later leave() see them already set.
     */
    private final synchronized void enter(
        RequestContext context,
        Object data,
        PageReturnListener returnListener,
        Page returnPage,
        boolean needsToBeClosed)
        throws IOException, PageException {
            
        // A page that has already redirected cannot also hand its request over to a subpage, so
        // this fails at once instead of issuing a second redirect.
        if (context.isRedirectedAway()) {
            throw new IllegalStateException(
                "Page '"
                    + getFullName()
                    + "'cannot be entered, "
                    + "redirected away!");
        }
        
        _returnPage = returnPage;
        _returnListener = returnListener;
        _needsToBeClosed = needsToBeClosed;
        
        // The one-time URL carries the request count the next request will have. For example, if
        // the current count is 7 the URL ends in "?entered=8", and dispatch accepts it only while
        // the context count is exactly 8.
        StringBuffer myUri = PageServlet.getRawPageUri(context, getFullName());
        myUri.append('?');
        myUri.append(ENTERED);
        myUri.append('=');
        myUri.append(context.getRequestCount() + 1);
        // This message reads returnPage.getFullName() even at debug level, so a null return page
        // fails here. The public enter method never passes null.
        _log.debug(
            "Entering '"
                + getFullName()
                + "' from '"
                + context.getPage().getFullName()
                + "'. Return page: "
                + returnPage.getFullName());
        
        // The target page must be set before entered() runs, so that whatever entered() does to
        // the context applies to this subpage.
        context.setTargetPage(this);
        entered(context, data);
        _log.debug("Entered '" + getFullName() + "'.");
        
        // While _entered stays false here, the first request to the subpage must come through the
        // redirect URL and pass the count check in dispatch.
        if (! context.isRedirectedAway()) {
            //entered() call has not changed the redirect
            
            redirect(context, URI.create(myUri.toString()));
        } else {
            //entered() call has issued immediate redirect,
            // do not redirect again
            
            _entered = ((returnPage != null));
        }
        
    }
    
    /**
     * Forwards to another page. Uses the same parameters as {@link #enter}.
     */
    protected final synchronized void forward(RequestContext context,
        String pageName, Object data)
        throws IOException, PageException {
            
        // The target name must denote a Subpage, or this cast throws ClassCastException.
        HttpServletRequest request = context.getRequest();
        PageManager pageManager = PageManager.getInstance(request);
        Subpage subpage = (Subpage) pageManager.getPage(pageName);
        
        _log.debug("Forward to '"+pageName+"'");
        
        // This page gives up its state and is removed before the next subpage is entered. The
        // return listener, return page and close flag pass to the next subpage unchanged, so
        // leaving it returns to the original caller.
        _entered = false;
        pageManager.removePage(getFullName());
        
        subpage.enter(
            context,
            data,
            _returnListener,
            _returnPage,
            _needsToBeClosed);
    }
    
    /**
     * Enters a subpage from the current page.
     *
     * @param ctx              The currently active context.
     * @param pageName         The logical internal name of the page to be
     *                         entered.
     * @param data             An arbitrary data object that will be passed to
     *                         the <code>entered</code> method on the target
     *                         page called <code>pageName</code>.
     * @param listener         A return listener that will be called when a
     *                         return happens for target page
     *                         <code>pageName</code>
     * @param returnPage       A link to the page that the user is returned
     *                         when the return happens. If <code>null</code>,
     *                         the page of the current context is used.
     * @param needsToBeClosed  True if the target page has to be closed when a
     *                         return happens, false otherwise. This
     *                         parameter can be <code>null</code>; then it is
     *                         true unless the return page is a
     *                         <code>DialogPage</code>.
     *
     * @throws IOException
     * @throws PageException
     */
    public static void enter(
                             RequestContext ctx,
                             String pageName,
                             Object data,
                             PageReturnListener listener,
                             Page returnPage,
                             Boolean needsToBeClosed)
                             throws IOException, PageException {
        HttpServletRequest request = ctx.getRequest();
        PageManager pageManager = PageManager.getInstance(request);
        // If no return page is given, the current page is used as the return page.
        if(returnPage == null){
            returnPage = ctx.getPage();
        }
        Subpage subpage = (Subpage) pageManager.getPage(pageName);
        
        // A null flag means the subpage is closed on return unless the return page is a
        // DialogPage.
        boolean close = (needsToBeClosed == null) ? ! (returnPage instanceof DialogPage)
                       :needsToBeClosed.booleanValue();
        
        subpage.enter(
                      ctx,
                      data,
                      listener,
                      returnPage,
                      close);
    }
    
    /**
     * The simple form of the {@link #enter(RequestContext, String, Object, PageReturnListener,
     * Page, Boolean)} method takes the return page from the current context.
     * If the return page is a <code>DialogPage</code> then the parameter
     * <code>needsToBeClosed</code> takes the value <code>false</code>. If the
     * return page is not a dialog page then this parameter will be set to
     * <code>true</code>.
     */
    public static void enter(
                             RequestContext ctx,
                             String pageName,
                             Object target,
                             PageReturnListener listener)
                             throws IOException, PageException {
            
        enter(ctx, pageName, target, listener, null, null);
    }
    
    protected final void dispatch(RequestContext context)
        throws InvalidRequestException, IOException, OutOfSequenceException, PageException {
            
        // Once _entered is set, later requests skip the check. Before that, the request must carry
        // the "entered" count issued by enter.
        if (!_entered) {
            RequestParameters parameters = context.getParameters();
            _log.debug("parameters = " + parameters);
            String countString = (String) parameters.get(ENTERED);
            
            if (countString == null) {
                throw new OutOfSequenceException(
                    context,
                    "This page cannot be requested directly: "
                        + getName());
            }
            
            try {
                
                int count = Integer.parseInt(countString);
                // A stale or repeated URL carries an older count and fails here. This is what
                // makes the subpage URL usable only once.
                if (count != context.getRequestCount()) {
                    throw new OutOfSequenceException(
                        context,
                        "This page '"
                            + getName()
                            + "' is requested out of sequence. "
                            + "URL enter count = "
                            + count
                            + ", "
                            + "context request count = "
                            + context.getRequestCount()
                            + ".");
                }
            } catch (NumberFormatException e) {
                // A count that is not a number is reported as a malformed request, not as an
                // out-of-sequence one.
                throw new InvalidRequestException(
                    "Cannot parse request count: " + countString);
            }
        }
        
        // Set before super.dispatch so that further requests to this page during the same entry
        // are accepted without the parameter.
        _entered = true;
        super.dispatch(context);
    }
    
    /**
     * Called whenever the subpage is entered.
     *
     * @param data  Any data object specified by the page that contained the subpage.
     */
    protected abstract void entered(RequestContext ctx, Object data)
        throws IOException, PageException;
        
    public final void leave(RequestContext context, boolean reloadParentFrame)
        throws IOException, PageException {
            
        leave(context, null, reloadParentFrame);
    }
    
    /**
     * Called whenever the subpage is left. The page is not redirected away
     * but is returned from.
     */
    protected void leave(RequestContext context, Object result,
        boolean reloadParentFrame) throws IOException, PageException {
            
        // _returnPage is only ever set by enter, so a subpage that was never entered cannot be
        // left.
        if (_returnPage == null) {
            throw new IllegalStateException("Cannot leave "
                                            + "because page was not entered:"
                                            + getName());
        }
        
        // return to the top-level page so that we always leave an embedded page
        Page pageToReload = _returnPage.getTopLevelPage();
        
        _log.debug(
            "Return from '"
                + PageServlet.getRawPageUri(context, getFullName())
                + "' to '"
                + _returnPage.getFullName()
                + "'.");
        
        // The listener runs before the close or redirect decision. If the listener itself
        // redirects, the isRedirectedAway branch below leaves that redirect in place.
        if (_returnListener != null) {
            _returnListener.returning(
                new PageReturnEvent(this, result, context));
        }
        
        _entered = false;
        if (! context.isRedirectedAway()) {
            // Closing a window relies on JavaScript. Without it, the browser is redirected to the
            // page instead.
            if (_needsToBeClosed && context.getSystemInfo().isJavaScriptEnabled()) {
                context.sendClose(reloadParentFrame, pageToReload);
            } else {
                redirect(context, pageToReload.getEncodedUri(context, null));
            }
        } else {
            // The page cannot be closed because a redirect was already issued. This is only
            // logged, not thrown.
            if (_needsToBeClosed) {
                _log.warn("The page '"
                    + PageServlet.getRawPageUri(context, getFullName())
                    + "' cannot be closed because a redirect "
                    + "was issued"
                    + (_returnListener == null
                        ? "."
                        : ", maybe by the returnListener '" + _returnListener + "'."));
            }
        }
        
        // The subpage is removed however the return happened, so a later request for it needs a
        // fresh enter.
        PageManager pageManager = PageManager.getInstance(context.getRequest());
        pageManager.removePage(getFullName());
        pageToReload.markAsTargetPage(context);
        
        _log.debug("Returned from '" + getFullName() + "'.");
    }
    
    /**
     * Returns the page that this subpage was entered from. This makes sense
     * only when this subpage is currently in the middle of an
     * {@link #enter(RequestContext, String, Object, PageReturnListener)}  and
     * {@link #leave(RequestContext, boolean)} sequence. Otherwise, the return value is
     * undefined.
     */
    public final Page getReturnPage() {
        return _returnPage;
    }
}
