package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.InternalImplementationError;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.util.Localizing;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.text.Collator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.A;
import org.apache.ecs.html.IMG;
import org.apache.ecs.html.LI;
import org.apache.ecs.html.OL;

/**
 * generic superclass for all view elements
 * @todo Reihenfolge der Darstellung fixieren
 */
abstract public class View implements Localizing, HasSorter {
    
    public static final String KEY_VIEW = "view";
    

    /**
     * hash map for all sub views of any view. 
     * keys: view names (w/o path), values: sub view instances
     * **/
    protected HashMap subViews;
    
    /**
     * vector for all sub views.
     **/
    protected Vector subViewList;
    
    
    /** is the view that contains this view, can be the view itself if we don't have a super view **/
    private View _superView;
    
    /** the name of the view for the views path **/
    private String _name;
    
    
    /**
     * Creates a view with clean member values.
     */
    public View() {
        // Every constructor must end up here, because the subview maps and the self-referencing
        // super view must exist before any other method is called.
        resetInstance();
    }
    
    
    /**
     * Sets all member variables to clean values. Has to be called for every constructor. 
     */
    protected void resetInstance() {
        // Keys are subview names without a path. registerSubView keeps this map and subViewList
        // filled together.
        subViews = new HashMap();
        // Keeps registration order, unlike the HashMap. getSubViews returns this list itself.
        subViewList = new Vector();
        
        // A view that is its own super view counts as top level. isTopLevelView, getTopLevelView
        // and getViewPath all stop their recursion on this condition.
        _superView = this;
        // An empty name at top level makes a child's path start with a dot. For example, a child
        // "sub" of an unnamed top view has the path ".sub".
        _name = "";
    }
    

    //--------------------------------------------------------------------------
    // rendering
    //--------------------------------------------------------------------------

    /** initialize a view by setting it up to contain the basic (empty) data. 
     * Should be overwritten in all sublasses for initiating all needed data.
     *  On default this method is left empty.
     */
    protected void initialize() {
    }

    /**
     * Sets the view to clean/basic values.
     */
    protected void initializeAll() {
        // The parent is initialized before its subviews. The subviews come in HashMap order, which
        // is unspecified, so no subview may depend on a sibling being initialized first.
        initialize();
        if (subViews.size()>0) {
            Iterator subviewIterator = subViews.values().iterator();
            while (subviewIterator.hasNext()) {
                View view = ((View) subviewIterator.next());
                view.initializeAll();
            }
        }
    }
    
    
    /**
     * Has to be implemented by all subclasses!
     * @return the path to an implemented jsp-view.
     */
    protected String getJSPViewName() {
    	// This is reached only when printHTML takes the JSP route, which is the default because
    	// hasJSPView returns true. A subclass that keeps that default must override this method.
    	throw new InternalImplementationError(this, "getJSPViewName() must be implemented");
    }
    
    
    /**
     * rendering entry point. writes the element as HTML (or used LookAndFeel) 
     * @param out the writer to write into
     * @throws ServletException 
     */
    public void printHTML(JspWriter out, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // With the defaults, rendering goes through the JSP. Overriding asHTML alone has no effect
        // unless hasJSPView is also overridden to return false.
        if (hasJSPView()) printJSPView(out, request, response);
        else printAsHTML(out, request, response);
    }

    /**
     * Forwards the request to the jsp-view by using getJSPViewName(),
     * calling the jsp-view and writing to out.
     * @param out the writer to write into
     */
    public void printJSPView(JspWriter out, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	// The returned path goes straight to the request dispatcher, so it must be a path the
    	// container can resolve for an include.
    	String jspViewName = getJSPViewName();
		RequestDispatcher dispatcher = request.getRequestDispatcher(jspViewName);
		
			// Flushing first writes any buffered output of this page before the included JSP
			// writes its own, so the two parts appear in order.
			out.flush();
		
		//set this as attribute to read out in the jsp
			request.setAttribute("view", this);
		
		//include the view in the current servlet response
			dispatcher.include(request, response);
			
			// The attribute name matches KEY_VIEW. It is removed after the include, so a later
			// view on the same request does not see this one.
			request.removeAttribute("view");
    }

    /**
     * Tries to print the message itself without an jsp-view if 
     * the view should implement its own rendering.
     * May be overwritten.
     * @param out the writer to write into
     * @throws IOException
     * @throws ServletException
     */
    public void printAsHTML(JspWriter out, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	// By default asHTML returns an empty string, so this writes nothing unless asHTML is
    	// overridden.
    	out.write(asHTML());
    }
    
    /**
     * rendering implementation. returns the element as HTML (or used LookAndFeel) 
     * @return the element's HTML view
     */
    public String asHTML() {
        return "";
    }

    /**
     * Decides how printHTML() renders this view.
     * @return true, if printHTML() renders through the jsp-view,
     *         false, if it renders through printAsHTML().
     */
    public boolean hasJSPView() {
        return true;
    }

    /**
     * To be implemented for views to be used as stateless pages.
     * Transforms an HTTP-URL to a String within the View's context.
     * May be used to generate Pretty-URLs.
     * @param url a unmodified HTTP-URL
     * @return a transformed URL
     */ 
    public String urlAsString(HTTPURL url) {
            return url.toString();
    }
    
    
    /**
     * Transforms a http-URL to a String containing an HTML-Code specific URL within the View's context. 
     * @param url a unmodified HTTP-URL
     * @return a transformed URL
     */ 
    public String urlAsHTMLString(HTTPURL url) {
    	return url.toString();
    }
    

    
    //--------------------------------------------------------------------------
    //  views and sub views
    //--------------------------------------------------------------------------

    /**
     * Initialisierung der Views.
     * Implementierung in den Unterklassen.
     */
    protected void initSubViews() { 
    }

    /**
     * Registriert eine Sub-View bei der View unter dem angegebenen Namen
     * @param view Instanz der zu registrierenden View
     * @param viewName Name unter dem die View registriert wird
     */
    final protected void registerSubView(View view, String viewName) throws NameAlreadyUsedException {
        // A name that is already registered is rejected. This keeps subViews and subViewList the
        // same length and keeps every name unique.
        if (subViews.get(viewName) == null) {
            subViews.put(viewName, view);
            subViewList.add(view);
            // The super view and name are set only after the view is stored. setName throws for a
            // name containing a dot, and in that case the view has already been added to both
            // collections.
            view.setSuperView(this);
            view.setName(viewName);
        } else {
            throw new NameAlreadyUsedException(viewName);
        }
    }

    
    /**
     * Returns the View's name.
     * @return view name 
     */
    public final String getName() {
    	return _name;
    }
    
    /**
     * Sets new name for view.
     * Only for internal use for subviews.
     * 	Don't use this method in classes extending also other classes of
     *  the extended class is doing further work with the view's name.
     * @param viewName the new view name
     */ 
    public final void setName(String viewName) throws InvalidParameterException {
    	// Dots separate the levels of a view path, so a dot inside a name would break getViewPath
    	// and the lookup in getSubView. A null name throws a NullPointerException here.
    	if (viewName.indexOf('.') == -1) _name = viewName;
    	else throw new InvalidParameterException("view name must not contain any dots.");
    }

    /**
     * makes a correct field name out of a given view key.
     * Automatically replaces the path separation '.' with '_'.
     * @param key the view's key which we want to translate
     * @return a correctly translated key, ready to use
     */
    public String makeViewName(String key){
        // For example, "top.sub.field" becomes "top_sub_field".
        return key.replace('.', '_');
    }
    
    /**
     * Returns the super view of this view
     * @return super View or this if this is the super view (DEFAULT)
     */
    public final View getSuperView () {
        return _superView;
    }

    /**
     * Setzt die View, bei der diese View registriert ist.
     * @param view
     */
    final protected void setSuperView (View view) {
        _superView = view;
    }

    /**
     * Prüft ab, ob diese View die Top-Level-View ist.
     * @return true wennn die View keine Super-View besitzt (bzw. sich selbst als) Super-View angegeben hat
     */
    public final boolean isTopLevelView() {
        return (_superView == this);
    }
    
    /**
     * Returns the top level parent view for this view.
     * @return the most super view
     */
    public final View getTopLevelView(){
       // This walks up one super view at a time until it reaches a view that is its own super
       // view.
       return (isTopLevelView()) ? this : getSuperView().getTopLevelView();
    }

    
    /**
     * Creates the full qualified path to the view.
     * 	The view path is the path or full qualified name
     * 	of the view being used in the request parameters.
     * 	It contains all names of all views between the top level
     * 	parent view and and this view instance seperated by
     * 	a '.' character.
     * @return the view's path
     */
    final public String getViewPath() {
        // For a top view "page" with subview "list", the path of "list" is "page.list".
        return isTopLevelView() ? _name : 
            getSuperView().getViewPath() + "." + _name; 
    }
    
    /**
     * computes the fully qualified name of an element out of the 
     * requesting View's path.
     * @param fieldName name of the field within this view
     * @return the fully qualified field name
     */
    final public String getFullQualifiedFieldName(String fieldName){
    	// For example, field "name" in view "page.list" gives "page.list.name".
    	return getViewPath() + "." + fieldName;
    }

    
    //--------------------------------------------------------------------------
    // get/set top level view data
    //--------------------------------------------------------------------------
    
    /**
     * Returns the object by calling this child's get-method on the toplevel parent.
     * @param key the key of the requested value
     * @return the requested object
     */
    public final Object getFromTopLevelView(String key){
    	// Only the top level view's get is called. A subview's own get override is never used by
    	// this method.
    	if (isTopLevelView()) return get(key);
    	return getTopLevelView().getFromTopLevelView(key);
    }

    /**
     * Returns the object by calling this child's get-method on the toplevel parent
     * or if it is null, the given default value.
     * @param key the key of the requested value
     * @param defaultValue the default value if the value from get() is null
     * @return the requested object
     */
    public final Object getFromTopLevelView(String key, Object defaultValue){
        Object value = getFromTopLevelView(key);
        // A stored null and a missing value are treated the same way, so both yield defaultValue.
        if (value == null) value = defaultValue;
        return value;
    }

    
    /**
     * Sets a value to the toplevel parent by calling the child's set-method.
     * @param key
     * @param value
     */
    public final void setToTopLevelView(String key, Object value){
    	// Like the getter, this writes only through the top level view's set, which throws unless
    	// it is overridden.
    	if (isTopLevelView()) set(key, value);
    	else getTopLevelView().set(key, value);
    }
    
    /**
     * method for reading out properties from the superview.
     * Returns a String for displaying html-code.
     * @param key the key of the requested value
     * @return the requested object as a string
     */
    public String getDisplayValue(String key){
        // The value is read from the top level view, and the localizer also comes from the top, so
        // the top must implement both get and getLocalizer.
        return HtmlDisplayValue.htmlDisplayValue(getFromTopLevelView(key), getLocalizer());
    }
    

    /**
     * method for generating display strings for objects.
     * Used in cases where we want to display string values of objects.
     * @param obj the object to read out
     * @return html save display value of object
     */
    public String getDisplayValueForObject(Object obj){
         return HtmlDisplayValue.htmlDisplayValue(obj, getLocalizer());
    }
    
    
    /**
     * method for reading out values 
     * Should be implemented in descendants!
     * @throws InternalImplementationError
     * @param key the key of the requested value
     * @return the requested object
     */
    protected Object get(String key) {
    	// The base class accepts no keys. Every key read through getFromTopLevelView must be
    	// handled by the top level view's override.
    	throw new InternalImplementationError(this, "wrong get key '" + key + "'");
    }
    
    
    /**
     * method for setting values 
     * Should be implemented in descendants!
     * @throws InternalImplementationError
     * @param key the key to the value to set
     * @param value
     */
    protected void set(String key, Object value){
        throw new InternalImplementationError(this, "wrong set key '" + key + "'");
    }

    
    /**
     * returns a sub view defined by the passed view name.
     * The view name can be given short witout prepended path to the subview 
     *  (e.g. "subview") or as a full qualified parameter name including the
     *  view path.
     * In case of the full qualified parameter name the method will return the
     *  first subview found for the first view name found behind the first dot '.' 
     *  character (e.g. "subview" for "superview.subview.subsubview.anyviewparameter").
     * @param name the view's name (mind that we can use short or view parameter form here!)
     * @return the requested subview, null if no such subview exists.
     */
    public View getSubView (String name) {
    	
        // A name without a dot is a plain subview name. Anything with a dot is treated as a
        // qualified parameter name.
        if (name.indexOf('.') == -1) return (View) subViews.get (name);
        else return getSubViewFromParameterName(name);
    }
   
    
    /**
     * Tries to get the subview with this view's name by extracting it
     * from the full-qualified name.
     * E.g: "viewname.subview.componentname.contents"
     *   => get subview "subview"
     * @param fullQualifiedName the full qualified name of a subview parameter
     * @return the subview of this view the parameter belongs to,
     *  null if no such subview exists  
     */
    private View getSubViewFromParameterName(String fullQualifiedName){
        // The first segment is skipped without being checked against this view's name. The second
        // segment is used as the subview name. For example, "page.list.item.text" looks up "list".
        String theName = fullQualifiedName;
       	int index = theName.indexOf('.');
       	try {
            theName = theName.substring(index+1);
       	    index = theName.indexOf('.');
            // If no dot follows the second segment, index is -1 and substring throws. That case is
            // reported as an implementation error. For example, "page.list" has no third part and
            // fails.
            return (View) subViews.get(theName.substring(0, index));
       	}
       	catch (IndexOutOfBoundsException ex) {
            throw new InternalImplementationError("'"+fullQualifiedName+"' is not a valid view parameter theName");
       	}
    
    }
    
   	
    /**
     * returns set of all sub view names
     * @return set of sub view names (have to be strings)
     */
    public Set getSubViewNames() {
        // This is the map's live key view, so it reflects later registrations and removals made on
        // subViews.
        return subViews.keySet();
    }
    
    
    /**
     * returns all sub views as list
     */
    public List getSubViews() {
        return subViewList;
    }

    //--------------------------------------------------------------------------
    // localization
    //--------------------------------------------------------------------------

    /**
     * returns localizer of current top level parent view.
     * automatically searches from the most super view.
     * @return the toplevel parent's localizer
     */
    public Localizer getLocalizer() {
        // The top level view must override this method. Otherwise the lookup would recurse to
        // itself, so it throws instead.
        if (isTopLevelView()) {
            throw new InternalImplementationError(this, "A top level view must implement getLocalizer().");
        }
        return getTopLevelView().getLocalizer();
    }
    
    /**
     * Return the localized string for key.
     * The string is localized according to the most super view's current locale.
     * @param key of string within resources
     * @return the requested string in proper locale
     */
    public String getLocalizedString(String key){
        // This view is passed as the Localizing context, so the localizer can resolve keys
        // relative to it.
        return getLocalizer().getLocalizedString(key, this);
    }
        
    /**
     * Return the localized string for key.
     * The string is localized according to the most super view's current locale.
     * @param key of string within resources
     * @param params parameters to be replaced in value string
     * @return the requested string in proper locale
     */
    public String getLocalizedString(String key, Object[] params) {
       return getLocalizer().getLocalizedString(key, params, this);
    }
    
    /**
     * Returns a localized list from a list of keys.
     * @param keys
     * @return localized string list
     */
    public List getLocalizedList(List keys) {
       return getLocalizer().getLocalizedList(keys, this);
    }
    
    /**
     * get localized list of strings.
     * @param keys keys for string list to localize
     * @param params parameter list containing all parameter lists for the individual element of the
     *        keys list
     * @return localized string list sorted by keys list order
     */
    public List getLocalizedList(List keys, List params) {
       return getLocalizer().getLocalizedList(keys, params, this);
    }

    /**
     * returns the element's localized string for an absolute localization key.
     * the absolute localization key must be composed of the
     * locale identifier plus the dot-separated key path, e.g. <code>de.consistency.error.toomanyusers</code>
     * @param absoluteKey the absolute localization key
     * @return the localized string for the key
     * @see #getLocalizedString(String)
     */
    public String getLocalizedStringFromAbsoluteKey(String absoluteKey) {
        // No context view is passed, so the key must already carry the locale and the full path.
        return getLocalizer().getLocalizedString(absoluteKey);
    }
    

    //--------------------------------------------------------------------------
	// update of view structure
	//--------------------------------------------------------------------------
    
    /**
     * Method to be implemented for updating the views related model parts with
     * the request data. 
     * <p><b>Note</b>: This is <i>not</i> a pure abstract method. If it is not implemented in the View, 
     * the requested method is empty and does not do anything.</p>
     * @param requestIf Request.
     * @param contextSession Session in context of which the request occured.
     * @throws NormalErrorException
     */
    public void updateFromRequest(RequestParameters requestIf, Map contextSession) throws NormalErrorException {
        /* do nothing */
    }
    
    /**
     * Uses updateFromRequest() implementation to update the view data
     * of this view and all of its subviews.
     * @param requestIf Request.
     * @param contextSession Session in context of which the request occured.
     * @throws NormalErrorException
     */
    final public void updateAllFromRequest(RequestParameters requestIf, Map contextSession) throws NormalErrorException {
        // As with initializeAll, the parent is updated before its subviews, and the subviews come
        // in HashMap order. The first NormalErrorException stops all remaining updates.
        updateFromRequest(requestIf, contextSession);
        if (subViews.size()>0) {
            Iterator subviewIterator = subViews.values().iterator();
            while (subviewIterator.hasNext()) {
                View view = ((View) subviewIterator.next());
                view.updateAllFromRequest(requestIf, contextSession);
            }
        }
    }

 
    //--------------------------------------------------------------------------
    // buttons
    //--------------------------------------------------------------------------
     
    /**
     * Returns a complete list of all names of the submit buttons within this view
     * <p><b>implementation note:</b> Submit buttons within subviews must <b>NOT</b> be included in this list<p>
     * @return a list of all submit buttons names
     */
	public List getSubmitButtonNames(){
		// A new list is returned on every call, because getAllSubmitButtonNames adds to the list
		// it receives.
		return new LinkedList();
	}

	/**
	 * Returns a complete list of all names of the submit buttons within this view and all of its subviews.
	 *
	 * @return a list of all submit buttons names
	 */
	public List getAllSubmitButtonNames() {
		// The list returned by this view is extended in place with the names from all subviews. An
		// override must therefore return a modifiable list.
		List list = getSubmitButtonNames();
		if (subViews.size()>0) {
			Iterator subviewIterator = subViews.values().iterator();
			while (subviewIterator.hasNext()) {
				View view = ((View) subviewIterator.next());
				list.addAll(view.getAllSubmitButtonNames());
			}
		}
		return list;
	}
            
	
	/**
	 * Returns the button as html code.
	 * @param fieldname name of the button
	 * @param label name displayed on the button
	 * @return the button code
	 */
	public String getSubmitButtonAsHTML(String fieldname, String label) {
		return HtmlGUIUtils.getSubmitButtonAsHTML(fieldname, label);
	}

    /**
     * Code-Generator fuer Image-Buttons
     * 
     * @param fieldName
     *            Name des Feldes
     * @param imageUrl
     *            Das Bild
     * @return Eine Formulerbutton mit Bild Markup
     */
	public String getImageSubmitButtonAsHTML(String fieldName, HTTPURL imageUrl) {
		return HtmlGUIUtils.getImageSubmitButtonAsHTML(fieldName, imageUrl, null);
	}
	
    /**
     * Code-Generator fuer Image-Buttons
     * 
     * @param fieldName
     *            Name des Feldes
     * @param imageUrl
     *            Das Bild
     * @param imageAltLclKey
     *            der lokalisierte Key fuer den Alternativ-Text des Bildes
     * @return Eine Formulerbutton mit Bild Markup
     */
	public String getImageSubmitButtonAsHTML(String fieldName, HTTPURL imageUrl, String imageAltLclKey) {
		// The alt key is localized before the call. A null key would be passed on to
		// getLocalizedString, unlike in the overload without a key.
		return HtmlGUIUtils.getImageSubmitButtonAsHTML(fieldName, imageUrl, getLocalizedString(imageAltLclKey));
	}

	
	/**
	 * Puts the image into a link <a href=...>. The alt text is the localized
	 * text of imageAltLclKey. As id for the <a> is the given imageAltLclKey.
	 * 
	 * @param url The URL for the <a>
	 * @param imageUrl The url of the image
	 * @param imageAltLclKey the lokalized alt text of the image
	 */
	protected String getLinkedImageAsHTML(String url, HTTPURL imageUrl, String imageAltLclKey) {
		A link = new A(url);
        // The localization key itself, not its translation, becomes the element id.
        link.setID(imageAltLclKey);
        link.addElement(getImageAsHTML(imageUrl, imageAltLclKey));
		return link.toString();                                 
	}


    /**
     * Puts the image as tag. The alt text is the localized
     * text of imageAltLclKey.
     * 
     * @param imageUrl the url of the image
     * @param imageAltLclKey the localized alt text of the image
     * @return image as HTML
     */
    protected String getImageAsHTML(HTTPURL imageUrl, String imageAltLclKey) {
        return getImageAsHTML(imageUrl.toString(), imageAltLclKey);
    }


    /**
     * Puts the image as tag. The alt text is the localized
     * text of imageAltLclKey.
     * 
     * @param imageUrl the url of the image
     * @param imageAltLclKey the localized alt text of the image
     * @return image as HTML
     */
    protected String getImageAsHTML(HTTPURL imageUrl, String imageAltLclKey, String align) {
        return getImageAsHTML(imageUrl.toString(), imageAltLclKey, align);
    }
    
	
	/**
	 * Puts the image as tag. The alt text is the localized
	 * text of imageAltLclKey.
	 * 
     * @param imageUrl the url of the image
	 * @param imageAltLclKey the localized alt text of the image
	 * @return image as HTML
	 */
	protected String getImageAsHTML(String imageUrl, String imageAltLclKey) {
		// The second argument is the border width, so the image is drawn without a border.
		IMG img = new IMG(imageUrl, 0);
        // With a null key the image gets neither an alt nor a title attribute. Both attributes
        // receive the same localized text.
        if (imageAltLclKey != null) {
            img.setAlt(getLocalizedString(imageAltLclKey));
            img.setTitle(getLocalizedString(imageAltLclKey));
        }
        return img.toString();
	}

    
    /**
     * Puts the image as tag. The alt text is the localized
     * text of imageAltLclKey.
     * 
     * @param imageUrl the url of the image
     * @param imageAltLclKey the localized alt text of the image
     * @return image as HTML
     */
    protected String getImageAsHTML(String imageUrl, String imageAltLclKey, String align) {
        IMG img = new IMG(imageUrl, 0);
        // The align value is set even when it is null. The alt and title handling is the same as
        // in the overload without align.
        img.setAlign(align);
        if (imageAltLclKey != null) {
            img.setAlt(getLocalizedString(imageAltLclKey));
            img.setTitle(getLocalizedString(imageAltLclKey));
        }
        return img.toString();
    }

	
	/**
	 * Asks the absolutely top level view for the field name which has to be used for 
	 * source identification of the submit button which was used for performing the submit event.<br>
	 * 
	 * @return the form field name, null if no submit button was used
	 */
	public String getFormFieldForSubmitAction() {
		// As with getLocalizer, only the top level view answers this, and it must override the
		// method.
		if (isTopLevelView()) throw new InternalImplementationError("top level views have to implement getFormFieldForSubmitAction()");
		return getTopLevelView().getFormFieldForSubmitAction();
	}
    
  	/**
	 * Asks the absolutely top level view for the URL which has to be used for 
	 * source identification of the submit buttons when separate URLs are used for each button.<br>
	 * 
	 * @return the URL to use, null if the HTML default is to be used
	 */
	public String getUrlForSubmitAction() {
		if (isTopLevelView()) throw new InternalImplementationError("top level views have to implement getUrlForSubmitAction()");
		return getTopLevelView().getUrlForSubmitAction();
	}

	
	
	//--------------------------------------------------------------------------
	// error handling
	//--------------------------------------------------------------------------
    
    /**
     * Returns the error messages for the stateless page.
     * If this view didn't do the initial data update and create the messages
     * itself, it has to return the messages from the top level view, the one
     * being part of the processPost()-method.
     * @return all error messages
     */
    protected List getErrorMessages(){
        // Subviews share the top level view's message list. Only the top holds the messages.
        if (isTopLevelView()) throw new InternalImplementationError("top level views have to implement getErrorMessages()");
        return getTopLevelView().getErrorMessages();
    }
    
    /**
     * Returns the error-field-references for the page.
     * @return all error field references for the top level view
     */
    protected Map getErrorReferences(){
        if (isTopLevelView()) throw new InternalImplementationError("top level views have to implement getErrorReferences()");
        return getTopLevelView().getErrorReferences();
    }

	/**
	 * Methode zum Anlegen von Fehlermeldungen mit gleicher Konsequenz fuer verschiedene Fehler
	 * und gleichzeitiger Angabe eines betroffenen Feldes, das die Fehlermeldung ausloest
	 * Da States mit jeweils unterschiedlichem Kontext erzeugt werden, kann so auf Fehler reagiert werden.
	 * @param errorException Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz) ODER null
	 * @param serverException Server-Exception
	 * @param fieldNames betroffenes Feldname, ist dieses Feld im Formular enthalten, so wird es rot markiert
	 * @return Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz )
	 */
	public NormalErrorException registerError(NormalErrorException errorException, XMLAPIServerAnswerException serverException, List fieldNames) {
		// When errorException is null a new exception is created, so callers must keep the return
		// value rather than the argument.
		if (errorException != null) {
			errorException.registerError(serverException, fieldNames);
		} else {
			errorException = new NormalErrorException(serverException, fieldNames);
		}
		return errorException;
	}

	
	/**
	 * Methode zum Anlegen von Fehlermeldungen mit gleicher Konsequenz fuer verschiedene Fehler
	 * und gleichzeitiger Angabe eines betroffenen Feldes, das die Fehlermeldung ausloest
	 * Da States mit jeweils unterschiedlichem Kontext erzeugt werden, kann so auf Fehler reagiert werden.
	 * @param errorException Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz) ODER null
	 * @param serverException Server-Exception
	 * @return Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz )
	 */
	public NormalErrorException registerError(NormalErrorException errorException, XMLAPIServerAnswerException serverException) {
		if (errorException != null) {
			errorException.registerError(serverException);
		} else {
			errorException = new NormalErrorException(serverException);
		}
		return errorException;
	}
	
	/**
	 * Methode zum Anlegen von Fehlermeldungen mit gleicher Konsequenz fuer verschiedene Fehler
	 * und gleichzeitiger Angabe eines betroffenen Feldes, das die Fehlermeldung ausloest
	 * Da States mit jeweils unterschiedlichem Kontext erzeugt werden, kann so auf Fehler reagiert werden.
	 * @param errorException Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz) ODER null
	 * @param serverException Server-Exception
	 * @param fieldName betroffenes Feldname, ist dieses Feld im Formular enthalten, so wird es rot markiert
	 * @return Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz )
	 */
	public NormalErrorException registerError(NormalErrorException errorException, XMLAPIServerAnswerException serverException, String fieldName) {
		if (errorException != null) {
			errorException.registerError(serverException, fieldName);
		} else {
			errorException = new NormalErrorException(serverException, fieldName);
		}
		return errorException;
	}

	/**
	 * Methode zum Anlegen von Fehlermeldungen mit gleicher Konsequenz fuer verschiedene Fehler
	 * und gleichzeitiger Angabe eines betroffenen Feldes, das die Fehlermeldung ausloest
	 * Da States mit jeweils unterschiedlichem Kontext erzeugt werden, kann so auf Fehler reagiert werden.
	 * @param errorException Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz) ODER null
	 * @param message Fehlerbeschreibung
	 * @param fieldNames betroffenes Feldname, ist dieses Feld im Formular enthalten, so wird es rot markiert
	 * @return Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz )
	 */
	public NormalErrorException registerError(NormalErrorException errorException, String message, List fieldNames) {
		if (errorException != null) {
			errorException.registerError(message, fieldNames);
		} else {
			errorException = new NormalErrorException(message, fieldNames);
		}
		return errorException;
	}

	/**
	 * Methode zum Anlegen von Fehlermeldungen mit gleicher Konsequenz fuer verschiedene Fehler
	 * und gleichzeitiger Angabe eines betroffenen Feldes, das die Fehlermeldung ausloest
	 * Da States mit jeweils unterschiedlichem Kontext erzeugt werden, kann so auf Fehler reagiert werden.
	 * @param errorException Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz) ODER null
	 * @param message Fehlerbeschreibung
	 * @return Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz )
	 */
	public NormalErrorException registerError(NormalErrorException errorException, String message) {
		if (errorException != null) {
			errorException.registerError(message);
		} else {
			errorException = new NormalErrorException(message);
		}
		return errorException;
	}

	/**
	 * Methode zum Anlegen von Fehlermeldungen mit gleicher Konsequenz fuer verschiedene Fehler
	 * und gleichzeitiger Angabe eines betroffenen Feldes, das die Fehlermeldung ausloest
	 * Da States mit jeweils unterschiedlichem Kontext erzeugt werden, kann so auf Fehler reagiert werden.
	 * @param errorException Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz) ODER null
	 * @param message Fehlerbeschreibung
	 * @param fieldName betroffenes Feldname, ist dieses Feld im Formular enthalten, so wird es rot markiert
	 * @return Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz )
	 */
	public NormalErrorException registerError(NormalErrorException errorException, String message, String fieldName) {
		if (errorException != null) {
			errorException.registerError(message, fieldName);
		} else {
			errorException = new NormalErrorException(message, fieldName);
		}
		return errorException;
	}

	/**
	 * Methode zum Anlegen von Fehlermeldungen mit gleicher Konsequenz fuer verschiedene Fehler
	 * und gleichzeitiger Angabe eines betroffenen Feldes, das die Fehlermeldung ausloest
	 * Da States mit jeweils unterschiedlichem Kontext erzeugt werden, kann so auf Fehler reagiert werden.
	 * @param errorException Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz) ODER null
	 * @param otherException
	 * @return Fehlerobjekt (=Auskunftsobjekt bzgl. Fehlergrund/-konsequenz )
	 */
	public NormalErrorException registerErrorsFromException(NormalErrorException errorException, NormalErrorException otherException) {
		if (errorException != null) {
			errorException.registerErrorsFromException(otherException);
		} else {
			// With no existing exception, otherException itself is returned, not a copy. Later
			// registrations on the result also change otherException.
			errorException = otherException;
		}
		return errorException;
	}

    /**
     * Returns the index in the error list for the field with fieldName.
     * Be aware: This method does NOT check whether such a field is present;
     * for a field without error reference it fails.
     * @param fieldName the name of the field which field error index we want to get
     * @return the error index of string passed 
     */
    final protected int getErrorIndexForField(String fieldName) {
        // A field with no reference makes get return null, and unboxing null throws a
        // NullPointerException. The stored value must be an Integer.
        return ((Integer) getErrorReferences().get(fieldName)).intValue();
    }
    
    /**
     * Generates HTML representation of all error messages.
     * It produces either a simple text representation for only one error
     * or an error list for multiple error messages.
     * @return html representation of all errors
     */
    public String errorMessagesAsHTML(){
        List messages = getErrorMessages();
        String htmlCode = "";
        // A null list and an empty list both give an empty string.
        if (messages != null){
           // Two or more messages become a numbered list. A single message is returned as plain
           // text without list markup.
           if (messages.size() > 1){
                Iterator iterator = messages.iterator();
                OL list = new OL();
                list.addAttribute("start", "1");
                while (iterator.hasNext()){
                    // Messages are expected to be Strings. They are inserted as they are, with no
                    // HTML escaping here.
                    String message = (String) iterator.next();
                    LI item = new LI(message);
                    list.addElement(item);
                }
                htmlCode = list.toString();
           }
           else if (messages.size() == 1){
               htmlCode = (String) messages.get(0);
           }
        }
        return htmlCode;
    }

	/**
	 * sorts the given list of strings according to the current locale
	 * 
	 * @param strings the strings to be sorted
	 */
	public void sortAccordingToLocale(List strings) {
		// A null list is ignored. An empty list sorts to itself.
		if (strings == null) return;
		
		// The top level view must be a StatelessPage, or the cast throws a ClassCastException.
		Locale loc = ((StatelessPage)getTopLevelView()).getLocalizer().getLocale();
		Collator col = Collator.getInstance(loc);
		
		// Sorting uses the Collator for the locale, so order follows the language's rules rather
		// than Unicode code values. Elements must be Strings.
		Collections.sort(strings, col);
	}

}
