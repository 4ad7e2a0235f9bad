package com.belbelio.libs.page;

import java.io.IOException;

/**
 * A single sub-component of a form.
 * The method update() is a callback method that the form calls
 * when it is being processed. FormComponent's in a form
 * typically have this in common.
 * An important callback method is <code>dispatchSubmitButtons()</code>.
 * It is similar to the <code>dispatch()</code> method defined in
 * Component but instead of being called by the active page it is called
 * by a form. When a form has processed the request it should normally
 * call the <code>dispatchSubmitButtons()</code>.
 * This mechanism exists so that the question if a submit button
 * has been clicked 1. only has to be answer from inside the object 2.
 * has to be dedicated in special ways inside the form object.<p>
 * 
 * An example of a component A that reacts in a special way on
 * an event from component B could be an input field that does
 * instant validation when clicking on the submit button. The submit
 * button itself does not know about the input field, so it cannot
 * reject the click on itself. But the label can. So a label should
 * do the logic required.<br>
 * Also, components inside forms should not bind themselves to 
 * responding to version updates, because they cannot detect
 * whether the page is still current and reacting to such a
 * notification would restrict their applicability considerably.
 * 
 * <dl>
 * <dt>update()</dt>
 * <dd>Use to update the component internal state from the incoming
 * post/get request.</dd>
 * <dt>dispatch()</dt>
 * <dd>React to the call. Press button X, and so on. Do not
 * acts on user input.</dd>
 * </dl>
 * 
 * @see Container
 * @see Form
 * @see Button
 * @see CheckBox
 * @see RadioButton
 * @see TextEdit
 */
public interface FormComponent extends BaseComponent {
    
    /**
     * Set the object's state to that which can be expected after
     * having incoming parameters from a post/get acquired.
     * 
     * @param context
     * The RequestContext.
     * @exception IOException
     * Thrown from whatever code you put here.
     * @throws InvalidRequestException
     * Propagated from a component.
     */
    public void update(RequestContext context) 
            throws InvalidRequestException, IOException;
    
    /**
     * Dispatch a request from a submit button. Each object acting as a 
     * submit button can recognize whether the user clicked it by 
     * comparing the componentName parameter with the known name of 
     * the object (this is naturally only usable on objects that are 
     * inserted into forms, which is the case for submit buttons). 
     * If the form has been clicked and if and only if 
     * the request at hand has been triggered by this component then 
     * <b>do not return until</b>
     * <li> context.redirect() has been called to leave the page.
     * <li> getContext.extendForRender() has been called to signal that
     * a new page is about to be rendered.
     * 
     * @param context
     * The RequestContext.
     * @exception IOException
     * Propagated from a component.
     * @exception OutOfSequenceException
     * Propagated from a component.
     * @exception PageException
     * Propagated from a component.
     * @exception InvalidRequestException
     * Propagated from a component.
     */
    public void dispatchSubmitButtons( 
        RequestContext context
    ) throws InvalidRequestException, IOException, 
        OutOfSequenceException, PageException;
    
    /**
     * Get the full name of this component within the connected page.
     * @param context
     * The RequestContext.
     * @return
     * The fully qualified name or <code>null</code> when this 
     * component is not contained in a page.
     */
    public String getFullyQualifiedName(RequestContext context);

    /**
     * Validate the user's input. This method must always return
     * <code>true</code> for components that cannot generate illegal
     * input by definition, such as buttons, for example.
     * @return
     * <code>true</code> when the data is valid. <code>false</code>
     * if not.
     */
    public boolean validateInput();

}
