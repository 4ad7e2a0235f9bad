package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HTTPURL;
import com.belbelio.libs.htmlgui.View;

import java.util.Map;

import org.apache.ecs.html.A;
import org.apache.ecs.html.IMG;

///
/// The ListRowView displays ONE row of a displayed list of objects.
/// When the user presses on the icon of the line the ViewPage can be shown.
/// It contains a property 'objectId' to identify the corresponding application obj.
/// For this the ListPage has to implement the interface ListViewSupportPage.
///
public class ListRowView extends View {

  public final static String KEY_ID = "id";
  private static final String IMAGE_DELETE = "delete.gif";
  private static final String LCL_ICON_DELETE_ALT = "icon_delete_alt";
  
  
  /** property 'objClassTitle' **/
  private static final String KEY_OBJ_CLASS_TITLE = "objClassTitle";
  
  /**
   * The objectId of the object to which all the data for this row is relative to.
   */
  private String objectId = null;

  private Map objectProperties = null;
  
  private ListView listView = null;

  /** name of the section, this ListRowView belongs to **/
  private String sectionName = null;
  
  /**
   * Returns the name of the section, this ListRowView belongs to
   **/
  public String getSectionName() {
    return sectionName;
  }

  public void setSectionName(String sectionName) {
    this.sectionName = sectionName;
  }
  
  /**
   * Returns the objectId in this row
   **/
  public String getObjectId() {
    return objectId;
  }
  
  public void setObjectId(String id) {
    objectId = id;
  }
  
  
  public Object getObjectProperty(String property) {
    return objectProperties.get(property);
  }

  public Object getObjectProperty(String property, Object defaultValue) {
    Object currentValue = getObjectProperty(property);
    if (currentValue == null) {
      currentValue = defaultValue;
    }
    return currentValue;
  }

  public Map getObjectProperties() {
    return objectProperties;
  }

  public void setObjectProperties(Map objectProperties) {
    this.objectProperties = objectProperties;
  }

  /**
   * Returns the name of the icon that is used as hyperlink to view the application object.
   * By default, an empty <code>String</code> is returned. Override this method to specify the name
   * of the icon.
   * @return the name of the icon that is used as hyperlink to view the application object
   *
   * @see ListRowView#getTextForViewPageLink()
   * @see ListRowView#getViewPageIconLink()
   */
  public String getIconNameForViewPageLink() {
    return "";
  }

  /**
   * Returns the text that is used as hyperlink to view the application object.
   * By default, the <code>objectId</code> is returned. Override this method to specify
   * the text.
   * @return the text that is used as hyperlink to view the application object
   *
   * @see ListRowView#getIconNameForViewPageLink()
   * @see ListRowView#getViewPageTextLink()
   */
  public String getTextForViewPageLink() {
    return getObjectId();
  }


  /**
   * Get an Icon with link to View this Object.
   * Implementation is using the method <code>getIconNameForViewPageLink()</code> to fetch the
   * icon name.
   * This method can be used directly in the list view table definition.
   **/
  public String getViewPageIconLink() {
    return getViewPageIconLink(getIconNameForViewPageLink());
  }

  /**
   * Get an Icon with link to View this Object.
   * Implementation is using the passed icon name <code>iconName</code> to fetch the
   * icon.
   * This method can be used directly in the list view table definition.
   *
   * @param iconName the name of the icon used as hyperlink to view the object
   **/
  public String getViewPageIconLink(String iconName) {
            
    // ask ListPage for the url
    ListViewSupportPage listPage = (ListViewSupportPage)getTopLevelView();
    // The link is built from the row's property map, so object properties must be set before
    // rendering; a null URL means viewing is not allowed.
    String viewPageUrlString = listPage.getViewPageURLString(getObjectProperties());
    
    // Assumes the top-level view implements ListViewSupportPage; otherwise the cast above fails.
    IMG viewIcon = new IMG(listPage.getImageURL(iconName).toString(), 0);

    // with Tooltip
    String objType = (String)objectProperties.get("objType");
    // An empty objType falls back to objClassTitle, then to an empty string, which is used as the
    // localization key for the tooltip.
    if (objType == null || objType.equals("")) {
      objType = (String)objectProperties.get(KEY_OBJ_CLASS_TITLE);
    }
    if (objType == null) {
      objType = "";
    }

    viewIcon.setAlt(getLocalizedString(objType));
    viewIcon.setTitle(getLocalizedString(objType));
    
    if (viewPageUrlString != null) {
      // view allowed enclose with link
      A viewLink = new A(viewPageUrlString);
      viewLink.addElement(viewIcon);
      return viewLink.toString();
    } else {
      // no view allowed. just return the icon
      return viewIcon.toString();
    }
  }

    /**
   * Get an Icon with link to View this Object.
   * Implementation is using the passed icon name <code>iconName</code> to fetch the
   * icon.
   * This method can be used directly in the list view table definition.
   *
   * @param iconName the name of the icon used as hyperlink to view the object
   * @param altName the alternative name of the icon used as hyperlink to view the object
   **/
  public String getViewPageIconLink(String iconName, String altName) {
            
    // ask ListPage for the url
    ListViewSupportPage listPage = (ListViewSupportPage)getTopLevelView();
    String viewPageUrlString = listPage.getViewPageURLString(getObjectProperties());
    
    IMG viewIcon = new IMG(listPage.getImageURL(iconName).toString(), 0);

    // with Tooltip

    viewIcon.setAlt(altName);
    viewIcon.setTitle(altName);
    
    if (viewPageUrlString != null) {
      // view allowed enclose with link
      A viewLink = new A(viewPageUrlString);
      viewLink.addElement(viewIcon);
      return viewLink.toString();
    } else {
      // no view allowed. just return the icon
      return viewIcon.toString();
    }
  }

  /**
   * Returns a hyperlink to view the application object.
   * By default, the text returned from the method <code>getTextForViewPageLink()</code> is
   * returned. If there are no view permissions on the object to view, only the text without
   * the hyperlink is return. 
   * This method can be used directly in the list view table definition.
   *
   * @see ListRowView#getViewPageTextLink(String)
   */
  public String getViewPageTextLink() {
    return getViewPageTextLink(getTextForViewPageLink());
  }

  /**
   * Returns a hyperlink to view the application object.
   * If there are no view permissions on the object to view, only the text without
   * the hyperlink is return. 
   * This method can be used directly in the list view table definition.
   *
   * @see ListRowView#getViewPageTextLink(String, String)
   */
  public String getViewPageTextLink(String text) {
    // The objectId argument of the next overload is not used there; the link always comes from
    // this row's properties.
    return getViewPageTextLink(getObjectId(), text);
  }

  /**
   * Returns a hyperlink to view the application object of this row.
   * The text <code>text</code> is used as hyperlink text.
   * If there are no view permissions on the object to view, only the text without
   * the hyperlink is return. 
   * This method can be used directly in the list view table definition.
   *
   * @see ListRowView#getViewPageTextLink(String)
   */
  public String getViewPageTextLink(String objectId, String text) {
    // ask ListPage for the url
    ListViewSupportPage listPage = (ListViewSupportPage)getTopLevelView();
    // The objectId parameter plays no part in the link; the URL is built from the row's
    // properties.
    String viewPageUrlString = listPage.getViewPageURLString(getObjectProperties());
    
    if (viewPageUrlString != null) {
      // view allowed enclose with link
      A viewLink = new A(viewPageUrlString, text);
      return viewLink.toString();
    } else {
      // no view allowed. just return the text
      return text;
    }    
  }

  /**
   * Returns a hyperlink to delete the application object with the object ID <code>objectId</code>.
   * The icon <code>delete.gif</code> is used to display the hyperlink.
   */
  public String getDeletePageLink(String objectId) {
    // ask ListPage for the url
    ListViewSupportPage listPage = (ListViewSupportPage)getTopLevelView();
    // Unlike the view links, the delete link does not check for a null URL.
    String deletePageUrlString = listPage.getURLStringForDeleteAction(objectId);
    
    HTTPURL imageURL = listPage.getImageURL(IMAGE_DELETE);
    IMG deleteIcon = new IMG(imageURL.toString(), 0);
    deleteIcon.setAlt(getLocalizedString(LCL_ICON_DELETE_ALT));    
    A deleteLink = new A(deletePageUrlString, deleteIcon);
    
    return deleteLink.toString();
  }

  
  /**
   * Shows if the user has permission to delete the object in this row.
   * Failure to get the Boolean objects means that user has no perm
   **/
  public boolean userHasDeletePermission() {
    Boolean currentUserHasPermissionToPerformEdit = (Boolean)getFromTopLevelView(ListPage.KEY_USER_HAS_EDIT_PERMISSION);
    // A missing or non-true value counts as no permission.
    return (currentUserHasPermissionToPerformEdit != null && currentUserHasPermissionToPerformEdit.booleanValue());
  }

  /**
   * Returns <code>true</code> if ListPage wants to show the 'DeletePageLink'
   * @return if ListPage wants to show the 'DeletePageLink'
   * @see ListPage#wantsDeletePageLink()
   */

  public boolean wantsDeletePageLink() {
    ListViewSupportPage listPage = (ListViewSupportPage)getTopLevelView(); 
    return listPage.wantsDeletePageLink();
  }


  /**
   * take a reference to the ListView(-parent) for future reference.
   * @param lView the parent ListView
   */
  public void setListView(ListView lView) {
    listView = lView;
  }

  /**
   * @return Returns the listView.
   */
  public ListView getListView() {
    return listView;
  }

}
