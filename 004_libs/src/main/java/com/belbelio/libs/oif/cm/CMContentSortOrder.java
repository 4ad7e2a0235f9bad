package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Oif class for the content sort order.<br><br>
 *
 * All field names are defined as public constants; {@link #ALL_FIELDS} lists all of them.
 */
public class CMContentSortOrder {

  /** The content id. */
  public final static String CONTENT_ID = "id";

  /** the sort order*/
  public final static String CONTENT_SORTORDER = "sortOrder";

  /** the sort key 1*/
  public final static String CONTENT_SORTKEY1 = "sortKey1";

  /** the sort key 2*/
  public final static String CONTENT_SORTKEY2 = "sortKey2";

  /** the sort key 3*/
  public final static String CONTENT_SORTKEY3 = "sortKey3";

  /** the sort type 1*/
  public final static String CONTENT_SORTTYPE1 = "sortType1";

  /** the sort type 2*/
  public final static String CONTENT_SORTTYPE2 = "sortType2";

  /** the sort type 3*/
  public final static String CONTENT_SORTTYPE3 = "sortType3";

  /** the sort key length 1*/
  public final static String CONTENT_SORTKEYLENGTH1 = "sortKeyLength1";

  /** the sort key length 2*/
  public final static String CONTENT_SORTKEYLENGTH2 = "sortKeyLength2";

  /** the sort key length 3*/
  public final static String CONTENT_SORTKEYLENGTH3 = "sortKeyLength3";

  /** the valid sort keys*/
  public final static String CONTENT_VALIDSORTKEYS = "validSortKeys";

  /** the valid sort orders*/
  public final static String CONTENT_VALIDSORTORDERS = "validSortOrders";

  /** the valid sort types*/
  public final static String CONTENT_VALIDSORTTYPES = "validSortTypes";

  /** All field names of this artifact. */
  public final static String[] ALL_FIELDS = {
    CONTENT_ID,
    CONTENT_SORTORDER,
    CONTENT_SORTKEY1,
    CONTENT_SORTKEY2,
    CONTENT_SORTKEY3,
    CONTENT_SORTTYPE1,
    CONTENT_SORTTYPE2,
    CONTENT_SORTTYPE3,
    CONTENT_SORTKEYLENGTH1,
    CONTENT_SORTKEYLENGTH2,
    CONTENT_SORTKEYLENGTH3,
    CONTENT_VALIDSORTKEYS,
    CONTENT_VALIDSORTORDERS,
    CONTENT_VALIDSORTTYPES };

  /** the handle*/
  private final CMContentHandle content;

  /** the sort order*/
  private String sortOrder;

  /** the sort key 1*/
  private String sortKey1;

  /** the sort key 2*/
  private String sortKey2;

  /** the sort key 3*/
  private String sortKey3;

  /** the sort type 1*/
  private String sortType1;

  /** the sort type 2*/
  private String sortType2;

  /** the sort type 3*/
  private String sortType3;

  /** the sort key length 1*/
  private Integer sortKeyLength1;

  /** the sort key length 2*/
  private Integer sortKeyLength2;

  /** the sort key length 3*/
  private Integer sortKeyLength3;

  /**the valid sort keys*/
  private List validSortKeys;

  /** the valid sort orders*/
  private List validSortOrders;

  /** the valid sort types*/
  private List validSortTypes;

  /**
   * constructor
   * @param contentHandle the content handle
   * @param sortOrder the sort order
   * @param sortKey1 the sort key 1
   * @param sortKey2 the sort key 2
   * @param sortKey3 the sort key 3
   * @param sortType1 the sort type 1
   * @param sortType2 the sort type 2
   * @param sortType3 the sort type 3
   * @param sortKeyLength1 the sort key length 1
   * @param sortKeyLength2 the sort key length 2
   * @param sortKeyLength3 the sort key length 3
   * @param validSortKeys the valid sort keys
   * @param validSortOrders the valid sort orders
   * @param validSortTypes the valid sort types
   */
  public CMContentSortOrder(CMContentHandle contentHandle, String sortOrder, String sortKey1,
      String sortKey2, String sortKey3, String sortType1, String sortType2, String sortType3,
      Integer sortKeyLength1, Integer sortKeyLength2, Integer sortKeyLength3,
      List validSortKeys,
      List validSortOrders,
      List validSortTypes) {
    // The handle is kept rather than a copied id, so getContentId and store always go through it;
    // a null handle fails only when one of those is called.
    this.content = contentHandle;
    this.sortOrder = sortOrder;
    this.sortKey1 = sortKey1;
    this.sortKey2 = sortKey2;
    this.sortKey3 = sortKey3;
    this.sortType1 = sortType1;
    this.sortType2 = sortType2;
    this.sortType3 = sortType3;
    this.sortKeyLength1 = sortKeyLength1;
    this.sortKeyLength2 = sortKeyLength2;
    this.sortKeyLength3 = sortKeyLength3;
    // The three lists are stored as passed, not copied, so later changes by the caller or by a
    // holder of a getter result show up here.
    this.validSortKeys = validSortKeys;
    this.validSortOrders = validSortOrders;
    this.validSortTypes = validSortTypes;
  }

  /**
   * Instantiates an artifact of this class from XML data.
   *
   * @param contentHandle the content handle
   * @param contentElement The XML data
   * @return Instance of this class
   * @throws XMLAPISyntaxException if a contract violation is detected
   */
  static CMContentSortOrder create(CMContentHandle contentHandle, Element contentElement)
      throws XMLAPISyntaxException {

    // Each field is read by its element name from ALL_FIELDS; renaming a constant changes which
    // XML element is read.
    String sortOrder = XMLAPIUtils.processElementAsString(contentElement,
        CONTENT_SORTORDER);
    String sortKey1 = XMLAPIUtils.processElementAsString(contentElement,
        CONTENT_SORTKEY1);
    String sortKey2 = XMLAPIUtils.processElementAsString(contentElement,
        CONTENT_SORTKEY2);
    String sortKey3 = XMLAPIUtils.processElementAsString(contentElement,
        CONTENT_SORTKEY3);
    String sortType1 = XMLAPIUtils.processElementAsString(contentElement,
        CONTENT_SORTTYPE1);
    String sortType2 = XMLAPIUtils.processElementAsString(contentElement,
        CONTENT_SORTTYPE2);
    String sortType3 = XMLAPIUtils.processElementAsString(contentElement,
        CONTENT_SORTTYPE3);

    // Lengths are normalised so the getters never return null or a negative number from parsed
    // data: a missing element or -5 both become 0.
    Integer sortKeyLength1 = XMLAPIUtils.processElementAsInteger(contentElement,
        CONTENT_SORTKEYLENGTH1);
    // The check must follow the read because processElementAsInteger may yield null; without it
    // intValue would throw on a missing element.
    if (sortKeyLength1 == null || sortKeyLength1.intValue() < 0 ) {
      sortKeyLength1 = new Integer(0);
    }
    Integer sortKeyLength2 = XMLAPIUtils.processElementAsInteger(contentElement,
        CONTENT_SORTKEYLENGTH2);
    if (sortKeyLength2 == null || sortKeyLength2.intValue() < 0 ) {
      sortKeyLength2 = new Integer(0);
    }
    Integer sortKeyLength3 = XMLAPIUtils.processElementAsInteger(contentElement,
        CONTENT_SORTKEYLENGTH3);
    if (sortKeyLength3 == null || sortKeyLength3.intValue() < 0 ) {
      sortKeyLength3 = new Integer(0);
    }

    // The valid sort keys, orders and types are read but never checked against the chosen keys,
    // orders or types.
    List validSortKeys = XMLAPIUtils.processElementAsList(contentElement,
        CONTENT_VALIDSORTKEYS);
    List validOrders = XMLAPIUtils.processElementAsList(contentElement,
        CONTENT_VALIDSORTORDERS);
    List validTypes = XMLAPIUtils.processElementAsList(contentElement,
        CONTENT_VALIDSORTTYPES);

    // The local names validOrders and validTypes land in the validSortOrders and validSortTypes
    // parameters, so argument order matters here.
    return new CMContentSortOrder(contentHandle, sortOrder, sortKey1, sortKey2, sortKey3,
        sortType1, sortType2, sortType3,
        sortKeyLength1, sortKeyLength2, sortKeyLength3,
        validSortKeys,
        validOrders,
        validTypes);

  }

  /*----------------------------------------------------------*
   *  data access methods
   *----------------------------------------------------------*/
  /**
   * @return the content id
   */
  public String getContentId() {
    return content.getContentId();
  }

  /**
   * @return the sort order
   */
  public String getSortOrder() {
    return sortOrder;
  }

  /**
   * @return the sort key 1
   */
  public String getSortKey1() {
    return sortKey1;
  }

  /**
   * @return the sort key 2
   */
  public String getSortKey2() {
    return sortKey2;
  }

  /**
   * @return the sort key 3
   */
  public String getSortKey3() {
    return sortKey3;
  }

  /**
   * @return the sort type 1
   */
  public String getSortType1() {
    return sortType1;
  }

  /**
   * @return the sort type 2
   */
  public String getSortType2() {
    return sortType2;
  }

  /**
   * @return the sort type 3
   */
  public String getSortType3() {
    return sortType3;
  }

  /**
   * @return the sort key length 1
   */
  public Integer getSortKeyLength1() {
    return sortKeyLength1;
  }

  /**
   * @return the sort key length 2
   */
  public Integer getSortKeyLength2() {
    return sortKeyLength2;
  }

  /**
   * @return the sort key length 3
   */
  public Integer getSortKeyLength3() {
    return sortKeyLength3;
  }

  /**
   * @return the valid sort keys
   */
  public List getValidSortKeys() {
    return this.validSortKeys;
  }

  /**
   * @return the valid sort orders
   */
  public List getValidSortOrders() {
    return this.validSortOrders;
  }

  /**
   * @return the valid sort types
   */
  public List getValidSortTypes() {
    return this.validSortTypes;
  }
  
  /**
   * set the sort order
   * @param sortOrder - the sort order
   */
  public void setSortOrder(String sortOrder)  {
    // The setters do no validation; unlike create, the length setters accept null or negative
    // values unchanged.
    this.sortOrder = sortOrder;
  }
  
  /**
   * set the sort key 1
   * @param sortKey1 - the sort key 1
   */
  public void setSortKey1(String sortKey1) {
    this.sortKey1 = sortKey1;
  }
  
  /**
   * set the sort key 2
   * @param sortKey2 - the sort key 2
   */
  public void setSortKey2(String sortKey2) {
    this.sortKey2 = sortKey2;
  }
  
  /**
   * set the sort key 3
   * @param sortKey3 - the sort key 3
   */
  public void setSortKey3(String sortKey3) {
    this.sortKey3 = sortKey3;
  }
  
  /**
   * set the sort type 1
   * @param sortType1 - the sort type 1
   */
  public void setSortType1(String sortType1) {
    this.sortType1 = sortType1;
  }
  
  /**
   * set the sort type 2
   * @param sortType2 - the sort type 2
   */
  public void setSortType2(String sortType2) {
    this.sortType2 = sortType2;
  }
  
  /**
   * set the sort type 3
   * @param sortType3 - the sort type 3
   */
  public void setSortType3(String sortType3) {
    this.sortType3 = sortType3;
  }
  
  /**
   * set the sort key length 1
   * @param sortKeyLength1 - the sort key length 1
   */
  public void setSortKeyLength1(Integer sortKeyLength1) {
    this.sortKeyLength1 = sortKeyLength1;
  }
  
  /**
   * set the sort key length 2
   * @param sortKeyLength2 - the sort key length 2
   */
  public void setSortKeyLength2(Integer sortKeyLength2)  {
    this.sortKeyLength2 = sortKeyLength2;
  }
  
  /**
   * set the sort key length 3
   * @param sortKeyLength3 - the sort key length 3
   */
  public void setSortKeyLength3(Integer sortKeyLength3) {
    this.sortKeyLength3 = sortKeyLength3;
  }
  
  
  /**
   * Stores a content sort order.
   */
  public void store() throws OifException {
    // Persistence is delegated to the content handle, which receives this whole object with its
    // current field values.
    content.store(this);
  }
}
