package com.belbelio.libs.page;

import java.io.IOException;
import java.util.Map;

/**
 * A form contains a number of FormComponent-objects.
 * 
 * It is possible to use both Component and FormComponent objects
 * as children.
 * 
 * @see PageFrameForm
 */
public abstract class AbstractForm extends Control implements Component {

    /**
     * The contained components.
     */
    private GenericContainer _container;
    /**
     * Defaults to false; it is changed only through setRequiresMultipartRequest.
     */
    private boolean _requiresMultipartRequest;

    /**
     * Initialize a form.
     * @param name
     * The string which identifies this component.
     * @exception IllegalArgumentException
     * Thrown when the <code>name</name> parameter is
     * invalid.
     */
    protected AbstractForm(String name) 
            throws IllegalArgumentException {
        super();
        _container = new GenericContainer(name);
    }
    
    /**
     * Get the component name.
     * @return
     * The component name.
     */
    public String getName() {
        return _container.getName();
    }
    
    /**
     * Get the uri suitable for using as an action string of an html form.
     * This method is provided so that JSP pages do not have to use
     * scriptlet code and/or <%= %>.
     * @param context
     * The RequestContext.
     * @return 
     * The action uri, HTML-encoded 
     * (HTML-markup quoted, special characters escaped).
     */
    public synchronized String getEncodedActionUriString(
        RequestContext context
    ) {
        return Util.encodeAsHtml(
            context.getPage().getEncodedActionUri(this, context).toString()
        );
    }

    /**
     * Get the HTML for the hidden fields this form requires.
     * @param context
     * The RequestContext.
     * @return 
     * Required html markup.
     */
    public synchronized String getRequiredHiddenField(RequestContext context) {
        StringBuffer sb = new StringBuffer();
        
        // get the hidden field with the name of the fully qualified form 
        // name
        sb.append("<input type=\"hidden\" name=\"action\" value=\"");
        // Null means the page never gathered this form, and the hidden action field cannot be
        // written without a name, so this is treated as an internal error.
        String action = context.getPage().getFullyQualifiedName(this); 
        if (action == null) {
            throw new InternalError("Form not registered: " + this);
        }
        sb.append(action).append("\">");

        // add pc
        if (getSequenceRestriction() == Control.PAGE) {
            sb.append("<input type=\"hidden\" name=\"").append(
                    Control.PAGE_COUNT).append("\" value=\"");
                sb.append(context.getPage().getRenderCount()).
                    append("\">");
        }
        
        return sb.toString();
    }

    /**
     * Remove a component from this form. It is allowed to remove
     * a component that does not exist. No error is thrown then.
     * @param name
     * The name of the component to be removed.
     */
    protected synchronized void remove(String name) {
        _container.remove(name);
    }

    /**
     * Get a component.
     * @param name
     * The name of the component.
     * @return
     * The requested component.
     */
    protected synchronized BaseComponent get(String name) {
        Map children = _container.getChildren();
        // Returns null both when no child has this name and when the form has no children at all.
        return children == null ? null : (BaseComponent) children.get(name);
    }

    /**
     * Tell whether this form knows a component with the given name.
     * @param name
     * The name to look for.
     * @return
     * <code>true</code> when a component with this
     * name has been added to this form.
     */
    protected synchronized boolean contains(String name) {
        return _container.contains(name);
    }
    
    /**
     * Add a component.
     * @param component
     * The component to add. May not be <code>null</code>.
     * @exception IllegalArgumentException
     * Thrown when the component could not be added due to the
     * name of the given component.
     */
    protected synchronized void add(
        BaseComponent component
    ) throws IllegalArgumentException {
        _container.add(component);
    }

    /**
     * Add a component or replace a component having the same name.
     * @param component
     * The component to add. May not be <code>null</code>.
     */
    protected synchronized void addOrReplace(BaseComponent component) {
        _container.addOrReplace(component);
    }

    /**
     * Dispatch a request to the appropriate sub component.
     * @param action
     * The name of the Component or Control that triggered
     * the request. 
     * @param context
     * The RequestContext.
     * @exception InvalidRequestException
     * Thrown when the request context cannot be used to identify
     * the component that triggered the request.
     * @exception IOException
     * Propagated from <code>update()</code> or a component.
     * @exception OutOfSequenceException
     * Propagated from a component.
     * @exception PageException
     * Propagated from a component.
     */
    public final synchronized void dispatch(
        String action, RequestContext context
    ) throws InvalidRequestException, IOException, 
            OutOfSequenceException, PageException {

        // The sequence is checked before any child sees the request, so an out-of-sequence submit
        // changes no state.
        enforceSequence(context);
        
        _container.dispatch(action, context);
        // A child that already redirected ends processing here; update and submit-button dispatch
        // are skipped.
        if (context.isRedirectedAway()) {
            return;
        }
        // update must run before dispatchSubmitButtons, so buttons and their listeners see the
        // values submitted with this request.
        _container.update(context);
        _container.dispatchSubmitButtons(context);
    }

    public void gatherComponents(
        Map map, 
        String prefix, boolean isInsideForm
    ) throws InvalidComponentHierarchyException {
        
        // Forms may not nest; the whole subtree below is gathered with isInsideForm set to true,
        // so any inner form is caught here.
        if (isInsideForm) {
            throw new InvalidComponentHierarchyException(
                "Found a form inside a form." 
                    + " Parent = " + prefix 
                    + ", inner form = " + this);
        }
                
        map.put(this,
            (prefix == null) ? getName() : 
                new StringBuffer().append(prefix).append(SEPARATOR).append(
                    getName()
                ).toString()
        );
        _container.gatherComponents(map, prefix, true);
    }
    
    /**
     * Creates a string representation.
     * @return
     * A string representation.
     */
    public String toString() {
        return new StringBuffer().append("{ ").append(
                getClass().getName()
            ).append(" container = ").append(_container).
                append(" }").
        toString();    
    }

    /**
     * Validate the user's input.
     * <br>This method is not thread-safe.
     * @return 
     * <code>true</code> when the forms data is valid. <code>false</code>
     * if not.
     */
    public boolean validateInput() {
        // Not synchronized, unlike the other methods, as the Javadoc above states.
        return _container.validateInput();
    }

    /**
     * Removes all children. Will leave a GenericContainer object
     * around however. Thread safe.
     * @see GenericContainer#empty
     */
    protected synchronized void empty() {
        // The name is kept; only the child map is discarded.
        _container.empty();
    }

    protected boolean requiresMultipartRequest() {
        return _requiresMultipartRequest;
    }

    protected void setRequiresMultipartRequest(
        boolean value
    ) {
        _requiresMultipartRequest = value;
    }

}
