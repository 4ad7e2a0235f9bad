package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPICalendar;

import java.util.Comparator;

/** This class contains the data for one line in a {@link CMContentVersions} artifact.
  */
public class CMContentVersionsEntry
{
  /** Key for the objectId of a version.
    */
  public static final String KEY_OBJECT_ID = "objectId";

  /** Key for the contentId of a version.
   */
  public static final String KEY_CONTENT_ID = "contentId";

  /** Key for the content title of a version.
   */
  public static final String KEY_CONTENT_TITLE = "contentTitle";

  /** Key for the content status of a version.
   */
  public static final String KEY_CONTENT_STATUS = "contentStatus";

  /** Key for the last changed timestamp of a version.
   */
  public static final String KEY_LAST_CHANGED = "lastChanged";

  /** Key for the edited status of a version.
    */
  public static final String EDITED = "edited";

  /** Key for the released status of a version.
   */
  public static final String RELEASED = "released";

  /** Key for the archived status of a version.
   */
  public static final String ARCHIVED = "archived";

  /** The objectId of a version.
   */
  String objectId = null;

  /** The contentId of a version.
   */
  String contentId = null;

  /** The content status of a version.
   */
  String contentStatus = null;

  /** The last changed date of a version.
   */
  XMLAPICalendar lastChanged = null;

  /** The content title of a version.
   */
  String contentTitle = null;

  /** Creates a new version entry with the specified attributes.
   * @param objectId the oif id of the version
   * @param contentId the id of the object in the content management system
   * @param contentStatus the contentStatus of the object
   * @param lastChanged the date of the last change
   * @param contentTitle the contentTitle of the object / version
   */
  public CMContentVersionsEntry(String objectId, String contentId, String contentStatus,
      XMLAPICalendar lastChanged, String contentTitle) {
    this.objectId = objectId;
    this.contentId = contentId;
    this.contentStatus = contentStatus;
    this.lastChanged = lastChanged;
    this.contentTitle = contentTitle;

  }

  /** Returns the string value of the passed field.
   * @param fieldName the field name, one of the KEY_XYZ constants.
   * @return the value of the field.
   */
  public String getStringValueForField( String fieldName ) {

    // Field names are matched with equals on the constant, so a null or unknown name falls through
    // to the empty string at the end.
    if( CMContentVersionsEntry.KEY_OBJECT_ID.equals( fieldName ) ) {
      return getObjectId();
    }
    else if( CMContentVersionsEntry.KEY_LAST_CHANGED.equals( fieldName ) ) {
      // getLastChanged already maps a null date to "" and never returns null, so this check always
      // passes and the else branch is never reached.
      if( getLastChanged() != null && getLastChanged().toString() != null ) {
        return getLastChanged().toString();
      }
      else {
        return "";
      }
    }
    else if( CMContentVersionsEntry.KEY_CONTENT_ID.equals( fieldName ) ) {
      return getContentId();
    }
    else if( CMContentVersionsEntry.KEY_CONTENT_TITLE.equals( fieldName ) ) {
      return getContentTitle();
    }
    else if( CMContentVersionsEntry.KEY_CONTENT_STATUS.equals( fieldName ) ) {
      return getContentStatus();
    }
    return "";
  }

  /** Returns the object id of this entry.
   *  @return the object id of this entry.
   */
  public String getObjectId() {
    // These getters turn null into "" so callers and the comparator can call compareTo without
    // null checks.
    return( objectId == null ? "" : objectId );
  }

  /** Returns the status of this entry.
   * @return the status of this entry.
   */
  public String getContentStatus() {
    return( contentStatus == null ? "" : contentStatus );
  }

  /** Returns the last changed date of this entry.
   * @return the last changed timestamp of this entry in XMLAPICalendar format.
   */
  public XMLAPICalendar getLastChangedDate() {
    return( lastChanged );
  }

  /** Returns the last changed date of this entry.
   * @return the last changed date of this entry.
   */
  public String getLastChanged() {
    return( lastChanged == null ? "" : lastChanged.toString() );
  }

  /** Returns the content id of this entry.
   * @return the content id of this entry, "-1" if there is none.
   */
  public String getContentId() {
    // A missing content id becomes "-1" rather than "", so the numeric comparison below can still
    // parse it.
    return( contentId == null ? "-1" : contentId );
  }

  /** Returns the content title of this entry.
   * @return the content title of this entry.
   */
  public String getContentTitle() {
    return( contentTitle == null ? "" : contentTitle );
  }


  /******************************************************************************************
   *  Comparator class to compare CMContentVersionsEntry Objects according to various
   *  content properties.
   */
  public static class CMContentVersionsEntryComparator implements Comparator
  {
    /** Constant indicating that compare is based on the Content Id.
     */
    public static final int COMPARE_CONTENT_ID     = 0;

    /** Constant indicating that compare is based on the Content title.
     */
    public static final int COMPARE_CONTENT_TITLE = 1;

    /** Constant indicating that compare is based on the lastChanged date value.
     */
    public static final int COMPARE_LAST_MODIFIED  = 2;

    /** Field indicating which property to compare. */
    int compare = 0;

    public CMContentVersionsEntryComparator() {
      compare = COMPARE_CONTENT_ID;
    }

    /** Constructor where the type of compare can be set explicitly.
     *
     */
    public CMContentVersionsEntryComparator( int compare ) {
      // Any int is accepted; a value other than the three constants falls to the last-modified
      // ordering in compare.
      this.compare = compare;
    }

    /** Compares two objects according to the comparator field value.
     * If one object is null and the other not, the null object is 'less' than the other.
     *
     */
    public int compare( Object o1, Object o2 )
    {
      // Nulls sort first: null against null is 0, null against an entry is -1.
      if( o1 == null )
        return( o2 == null ? /** Arbitrary. */ 0 : -1 );
      else if( o2 == null )
        return( 1 );


      switch( compare ) {
      case COMPARE_CONTENT_ID :
        {
          // Ids are compared numerically, so "9" sorts before "10"; a non-numeric id throws
          // NumberFormatException.
          Integer id1 = new Integer(((CMContentVersionsEntry)o1).getContentId());
          Integer id2 = new Integer(((CMContentVersionsEntry)o2).getContentId());
          return( id1.compareTo( id2 ) );
        }
      case COMPARE_CONTENT_TITLE :
        return( ((CMContentVersionsEntry)o1).getContentTitle().
                compareTo( ((CMContentVersionsEntry)o2).getContentTitle() ) );
      case COMPARE_LAST_MODIFIED :
      default :
        {
        // Non-entry arguments throw ClassCastException in every branch.
        CMContentVersionsEntry l1 = (CMContentVersionsEntry)o1;
        CMContentVersionsEntry l2 = (CMContentVersionsEntry)o2;
        if( l1.getLastChangedDate() == null )
          return( l2.getLastChangedDate() == null ? /** Arbitrary. */ 0 : -1 );
        else if( l2.getLastChangedDate() == null )
          return( 1 );
        return( l1.getLastChangedDate().compareTo( l2.getLastChangedDate() ) );
        }
      }
    }
  }

}
