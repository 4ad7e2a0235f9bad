/*
 * Builds CMAttribute subclasses from a type name and raw edit field descriptions, and supplies
 * ready-made built-in attributes such as title, name, validity dates, channels, content type and
 * body. createAttribute picks a creator for each type by a case-insensitive match. Each creator
 * passes its spec list through createEditFieldSpecs, which turns maps keyed by "type" and other
 * string options into CMEditFieldSpec objects. The built-in creators assemble such maps
 * themselves, some by copying shared unmodifiable default maps before changing them. Bad input
 * surfaces as IllegalArgumentException.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.jif.cm.CMAttributeAccessor;
import com.belbelio.libs.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CMAttributeFactory {
  static final String ATTRIBUTE_LOCALIZER_PREFIX = "attribute.";
  public static final String EDIT_FIELD_TYPE_WIZARD = "wizard";
  public static final String EDIT_FIELD_TYPE_HTML = "html";
  public static final String EDIT_FIELD_TYPE_INTERNAL = "internal";
  public static final String EDIT_FIELD_TYPE_EXTERNAL = "external";
  public static final String EDIT_FIELD_TYPE_MSIE = "msie";
  public static final String EDIT_FIELD_TYPE_LINKLIST = "linklistfield";
  /**
   * Shared by every body attribute as both its title and its display title.
   */
  public static final LocalizedString BODY_TITLE =
      new LocalizedMessage("attribute.body_title", "com.belbelio.libs.oif.cm.localizer");
  protected static final String KEY_VALUES = "values";
  protected static final String KEY_TITLES = "titles";
  private static final String EDIT_FIELD_KEY_WIZARD = "wizard";

  /**
   * Case is ignored, so "Enum" and "ENUM" both reach createEnumAttribute. A null type throws
   * NullPointerException from equalsIgnoreCase, and any unmatched type throws
   * IllegalArgumentException naming both the type and the attribute.
   */
  public static CMAttribute createAttribute(String name, String type, LocalizedString title,
      LocalizedString displayTitle, LocalizedString helpText,
      boolean isSearchableInCM, boolean isSearchableInTE, List editFieldSpecs) {
    if (type.equalsIgnoreCase("string")) {
      return createStringAttribute(name, title, displayTitle, helpText,
          isSearchableInCM, isSearchableInTE, editFieldSpecs);
    } else if (type.equalsIgnoreCase("html")) {
      return createHtmlAttribute(name, title, displayTitle, helpText,
          isSearchableInCM, isSearchableInTE, editFieldSpecs);
    } else if (type.equalsIgnoreCase("text")) {
      return createTextAttribute(name, title, displayTitle, helpText,
          isSearchableInCM, isSearchableInTE, editFieldSpecs);
    } else if (type.equalsIgnoreCase("enum")) {
      return createEnumAttribute(name, title, displayTitle, helpText,
          isSearchableInCM, isSearchableInTE, editFieldSpecs);
    } else if (type.equalsIgnoreCase("multienum")) {
      return createMultiEnumAttribute(name, title, displayTitle, helpText,
          isSearchableInCM, isSearchableInTE, editFieldSpecs);
    } else if (type.equalsIgnoreCase("linklist")) {
      return createLinkListAttribute(name, title, displayTitle, helpText,
          isSearchableInCM, isSearchableInTE, editFieldSpecs);
    } else if (type.equalsIgnoreCase("signature")) {
      return createSignatureAttribute(name, title, displayTitle, helpText,
          isSearchableInCM, isSearchableInTE, editFieldSpecs);
    } else if (type.equalsIgnoreCase("date")) {
      return createDateAttribute(name, title, displayTitle, helpText,
          isSearchableInCM, isSearchableInTE, editFieldSpecs);
    } else if (type.equalsIgnoreCase("image")) {
      return createImageAttribute(name, title, displayTitle, helpText,
          isSearchableInCM, isSearchableInTE, editFieldSpecs);
    } else if (type.equalsIgnoreCase("generic")) {
      return createGenericAttribute(name, title, displayTitle, helpText,
          isSearchableInCM, isSearchableInTE, editFieldSpecs);
    } else {
      throw new IllegalArgumentException(new StringBuffer().append("The attribute type '").append(type).append("' of attribute '")
          .append(name).append("' is unknown.").toString());
    }
  }

  private static CMAttribute createStringAttribute(String name,
      LocalizedString title, LocalizedString displayTitle,
      LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE,
      List specs) {
    return new CMStringAttribute(name, title, displayTitle, helpText,
        isSearchableInCM, isSearchableInTE, createEditFieldSpecs(specs));
  }

  private static CMAttribute createHtmlAttribute(String name,
      LocalizedString title, LocalizedString displayTitle,
      LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE,
      List specs) {
    return new CMHtmlAttribute(name, title, displayTitle, helpText,
        isSearchableInCM, isSearchableInTE, createEditFieldSpecs(specs));
  }

  private static CMAttribute createTextAttribute(String name,
      LocalizedString title, LocalizedString displayTitle,
      LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE,
      List specs) {
    return new CMTextAttribute(name, title, displayTitle, helpText,
        isSearchableInCM, isSearchableInTE, createEditFieldSpecs(specs));
  }

  private static CMAttribute createEnumAttribute(String name,
      LocalizedString title, LocalizedString displayTitle,
      LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE,
      List specs) {
    // Expects exactly one spec map; the assert checks this only when assertions are enabled. The
    // list must hold maps here, not ready-made specs, or the cast below throws ClassCastException.
    assert specs.size() == 1;
    // The same map serves twice: first as the source of the allowed values, then, through
    // createEditFieldSpecs, as the edit field description.
    Map spec = (Map) specs.get(0);
    List values = getListValue(spec, KEY_VALUES);
    // Titles are passed as null, so a "titles" entry in the map is never read.
    List titles = null;
    return new CMEnumAttribute(name, title, displayTitle, helpText,
        isSearchableInCM, isSearchableInTE, createEditFieldSpecs(specs),
        values, titles);
  }

  private static CMAttribute createMultiEnumAttribute(String name,
      LocalizedString title, LocalizedString displayTitle,
      LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE,
      List specs) {
    // Same single-map precondition and dual use of the map as in createEnumAttribute.
    assert specs.size() == 1;
    Map spec = (Map) specs.get(0);
    List values = getListValue(spec, KEY_VALUES);
    List titles = null;
    return new CMMultiEnumAttribute(name, title, displayTitle, helpText,
        isSearchableInCM, isSearchableInTE, createEditFieldSpecs(specs),
        values, titles);
  }

  /**
   * A missing entry and an empty string both yield the shared immutable empty list; any other
   * value must be a List or the cast throws ClassCastException.
   */
  private static List getListValue(Map map, String key) {
    Object data = map.get(key);
    if (data != null && !"".equals(data)) {
      return (List) data;
    } else {
      return Collections.EMPTY_LIST;
    }
  }

  private static CMAttribute createDateAttribute(String name,
      LocalizedString title, LocalizedString displayTitle,
      LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE,
      List specs) {
    return new CMDateAttribute(name, title, displayTitle, helpText,
        isSearchableInCM, isSearchableInTE, createEditFieldSpecs(specs));
  }

  /**
   * Link list attributes are never searchable; the searchable flags are ignored.
   */
  private static CMAttribute createLinkListAttribute(String name,
      LocalizedString title, LocalizedString displayTitle,
      LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE,
      List specs) {
    return new CMLinkListAttribute(name, title, displayTitle, helpText, false, false,
        createEditFieldSpecs(specs));
  }

  private static CMAttribute createSignatureAttribute(String name,
      LocalizedString title, LocalizedString displayTitle,
      LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE,
      List specs) {
    // The spec list is not passed to the constructor at all, and both searchable flags are forced
    // to false.
    return new CMSignatureAttribute(name, title, displayTitle, helpText, false, false);
  }

  private static CMAttribute createImageAttribute(String name,
      LocalizedString title, LocalizedString displayTitle,
      LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE,
      List specs) {
    return new CMImageAttribute(name, title, displayTitle, helpText,
        isSearchableInCM, isSearchableInTE, createEditFieldSpecs(specs));
  }

  private static CMAttribute createGenericAttribute(String name,
      LocalizedString title, LocalizedString displayTitle,
      LocalizedString helpText, boolean isSearchableInCM, boolean isSearchableInTE,
      List specs) {
    return new CMGenericAttribute(name, title, displayTitle, helpText,
        isSearchableInCM, isSearchableInTE, createEditFieldSpecs(specs));
  }

  /**
   * Converts raw spec maps to edit field specs, keeping their order. Null input gives null. If the
   * first element is already a CMEditFieldSpec, the list is returned unchanged, so callers may
   * pass either form, but a mixed list is judged by its first element only.
   */
  private static List createEditFieldSpecs(List maps) {
    if (maps == null) {
      return null;
    }
    if (maps.size() > 0 && maps.get(0) instanceof CMEditFieldSpec) {
      return maps;
    }
    List specs = new ArrayList(maps.size());
    Iterator i = maps.iterator();
    while (i.hasNext()) {
      // Each element must be a Map or null; a null map, or one without a "type" entry, is skipped
      // and contributes no spec.
      Map data = (Map) i.next();
      String type = null;
      try {
        if (data != null) {
          type = (String) data.get("type");
        }
        if (type == null) {
          continue;
        }
        // Read for every type, but used only by the popup and multiselect branches.
        boolean offerNilValue = parseBoolean((String) data.get("nilAllowed"));
        if ("textfield".equalsIgnoreCase(type)) {
          String lengthString = (String) data.get("length");
          String maxLengthString = (String) data.get("maxlength");
          // A missing size falls back to the CMAttributeAccessor defaults, while a present but
          // non-numeric value throws NumberFormatException, which the handler below converts.
          int length = (lengthString == null) ? CMAttributeAccessor.TEXT_EDIT_FIELD_DEFAULT_LENGTH_INT : Integer.parseInt(lengthString);
          int maxLength = (maxLengthString == null) ? CMAttributeAccessor.TEXT_EDIT_FIELD_DEFAULT_MAX_LENGTH_INT : Integer.parseInt(maxLengthString);
          specs.add(new CMTextFieldSpec(length, maxLength));
        } else if ("passwordfield".equalsIgnoreCase(type)) {
          String lengthString = (String) data.get("length");
          String maxLengthString = (String) data.get("maxlength");
          // Password fields use fixed defaults of 50 visible and 250 maximum characters instead of
          // the accessor constants.
          int length = (lengthString == null) ? 50 : Integer.parseInt(lengthString);
          int maxLength = (maxLengthString == null) ? 250 : Integer.parseInt(maxLengthString);
          specs.add(new CMPasswordFieldSpec(length, maxLength));
        } else if ("textarea".equalsIgnoreCase(type)) {
          // The column count comes from the "length" key, the same key text fields use for their
          // width.
          String columnsString = (String) data.get("length");
          String rowsString = (String) data.get("rows");
          int columns = (columnsString == null) ? CMAttributeAccessor.TEXT_AREA_FIELD_DEFAULT_COLUMNS_INT : Integer.parseInt(columnsString);
          int rows = (rowsString == null) ? CMAttributeAccessor.TEXT_AREA_FIELD_DEFAULT_ROWS_INT : Integer.parseInt(rowsString);
          specs.add(new CMTextAreaSpec(columns, rows, false));
        } else if ("hidden".equalsIgnoreCase(type)) {
          specs.add(new CMHiddenFieldSpec());
        } else if ("radio".equalsIgnoreCase(type)) {
          specs.add(new CMRadiobuttonsSpec());
        } else if ("checkbox".equalsIgnoreCase(type)) {
          specs.add(new CMCheckboxesSpec());
        } else if ("popup".equalsIgnoreCase(type)) {
          specs.add(new CMSelectFieldSpec(offerNilValue));
        } else if ("multiselect".equalsIgnoreCase(type)) {
          String rowsString = (String) data.get("rows");
          // Without a "rows" entry, a multiselect shows 4 rows.
          int rows = (rowsString == null) ? 4 : Integer.parseInt(rowsString);
          specs.add(new CMMultiSelectFieldSpec(rows, offerNilValue));
        } else if (EDIT_FIELD_TYPE_LINKLIST.equalsIgnoreCase(type)) {
          // The flag is inverted: "isTextLinkList" parsed as true gives false as the first
          // constructor argument, and the second argument is always true.
          specs.add(new CMLinkListFieldSpec(!parseBoolean((String) data.get("isTextLinkList")), true));
        } else if (EDIT_FIELD_TYPE_HTML.equalsIgnoreCase(type)) {
          specs.add(new CMHtmlEditorSpec());
        } else if (EDIT_FIELD_TYPE_EXTERNAL.equalsIgnoreCase(type)) {
          specs.add(new CMExternalEditorSpec());
        } else if ("custom".equalsIgnoreCase(type)) {
          // known type, no spec is created for it
        } else if (EDIT_FIELD_TYPE_MSIE.equalsIgnoreCase(type)) {
          specs.add(new CMMsieEditorSpec());
        } else if ("datefield".equalsIgnoreCase(type)) {
          // known type, no spec is created for it
        } else if (EDIT_FIELD_TYPE_WIZARD.equalsIgnoreCase(type)) {
          // The wizard name is read from the "wizard" key and is null when that key is absent.
          specs.add(new CMWizardEditFieldSpec((String) data.get(EDIT_FIELD_KEY_WIZARD)));
        } else {
          // An unknown type aborts the whole conversion, discarding specs already built for
          // earlier maps. The NumberFormatException handler does not catch this exception, so it
          // passes through unchanged.
          throw new IllegalArgumentException(new StringBuffer().append("The edit field type '").append(type).append("' in the edit field spec ").
              append(data).append(" is unknown.").toString());
        }
      } catch (NumberFormatException e1) {
        // Rethrows a bad number as an IllegalArgumentException that shows the offending map and
        // keeps the NumberFormatException as its cause.
        IllegalArgumentException e2 =
            new IllegalArgumentException(new StringBuffer().append("Cannot parse a number in the edit field spec ").append(data).append(".").toString());
        e2.initCause(e1);
        throw e2;
      }
    }
    return specs;
  }

  private static boolean parseBoolean(String s) {
    // Which spellings count as true is decided by XmlUtil.
    return XmlUtil.parseBoolean(s);
  }

  /**
   * Shared template maps, kept unmodifiable so callers must copy them into a new HashMap before
   * adding entries. The value "textField" still matches the "textfield" branch because types are
   * compared ignoring case.
   */
  private static final Map defaultStringSpec;
  static {
    Map _defaultStringSpec = new HashMap();
    _defaultStringSpec.put("type", "textField");
    defaultStringSpec = Collections.unmodifiableMap(_defaultStringSpec);
  }

  private static final Map defaultEnumSpec;
  static {
    Map _defaultEnumSpec = new HashMap();
    _defaultEnumSpec.put("type", "popup");
    defaultEnumSpec = Collections.unmodifiableMap(_defaultEnumSpec);
  }

  private static final Map defaultMultienumSpec;
  static {
    Map _defaultMultienumSpec = new HashMap();
    _defaultMultienumSpec.put("type", "multiselect");
    defaultMultienumSpec = Collections.unmodifiableMap(_defaultMultienumSpec);
  }

  /**
   * The title is an HTML attribute even though its spec is the plain text field default, so the
   * result is a CMHtmlAttribute holding one CMTextFieldSpec with default sizes.
   */
  public static CMAttribute createTitleAttribute() {
    LocalizedString title =
        new LocalizedMessage("attribute.title_title",
            "com.belbelio.libs.oif.cm.localizer", true);
    LocalizedString helpText =
        new LocalizedMessage("attribute.title_helpText",
            "com.belbelio.libs.oif.cm.localizer", true);
    return createHtmlAttribute("title", title, title, helpText, true, true,
            Arrays.asList(new Map[] { defaultStringSpec }));
  }

  public static CMAttribute createMimeTypeAttribute() {
    LocalizedString title =
        new LocalizedMessage("attribute.mimeType_title",
            "com.belbelio.libs.oif.cm.localizer", true);
    LocalizedString helpText =
        new LocalizedMessage("attribute.mimeType_helpText",
            "com.belbelio.libs.oif.cm.localizer", true);
    return createStringAttribute("mimeType", title, title, helpText, true, true,
        Arrays.asList(new Map[] { defaultStringSpec }));
  }

  public static CMAttribute createValidFromAttribute() {
    LocalizedString title =
        new LocalizedMessage("attribute.validFrom_title",
            "com.belbelio.libs.oif.cm.localizer", true);
    LocalizedString helpText =
        new LocalizedMessage("attribute.validFrom_helpText",
            "com.belbelio.libs.oif.cm.localizer", true);
    // With null specs the attribute's edit field spec list is null, so isEditable reports it as
    // not editable; the same holds for name, validUntil, lastChanged and workflowName.
    return createDateAttribute("validFrom", title, title, helpText, true, true, null);
  }

  public static CMAttribute createNameAttribute() {
    LocalizedString title =
        new LocalizedMessage("attribute.name_title",
            "com.belbelio.libs.oif.cm.localizer", true);
    LocalizedString helpText =
        new LocalizedMessage("attribute.name_helpText",
            "com.belbelio.libs.oif.cm.localizer", true);
    return createStringAttribute("name", title, title, helpText, true, true, null);
  }

  public static CMAttribute createValidUntilAttribute() {
    LocalizedString title =
        new LocalizedMessage("attribute.validUntil_title",
            "com.belbelio.libs.oif.cm.localizer", true);
    LocalizedString helpText =
        new LocalizedMessage("attribute.validUntil_helpText",
            "com.belbelio.libs.oif.cm.localizer", true);
    return createDateAttribute("validUntil", title, title, helpText, true, true, null);
  }

  public static CMAttribute createLastChangedAttribute() {
    LocalizedString title =
        new LocalizedMessage("attribute.lastChanged_title",
            "com.belbelio.libs.oif.cm.localizer", true);
    LocalizedString helpText =
        new LocalizedMessage("attribute.lastChanged_helpText",
            "com.belbelio.libs.oif.cm.localizer", true);
    return createDateAttribute("lastChanged", title, title, helpText, true, true, null);
  }

  public static CMAttribute createTextLinksAttribute() {
    LocalizedString title =
        new LocalizedMessage("attribute.textlinks_title",
            "com.belbelio.libs.oif.cm.localizer", true);
    LocalizedString helpText =
        new LocalizedMessage("attribute.textlinks_helpText",
            "com.belbelio.libs.oif.cm.localizer", true);
    // Built directly as a map; through createEditFieldSpecs it becomes one CMLinkListFieldSpec
    // whose first argument is false, because isTextLinkList is "true".
    Map spec = new HashMap();
    spec.put("type", EDIT_FIELD_TYPE_LINKLIST);
    spec.put("isTextLinkList", Boolean.TRUE.toString());
    return createLinkListAttribute("textLinks", title, title, helpText, false, false,
        Arrays.asList(new Map[] { spec }));
  }

  public static CMAttribute createChannelsAttribute(List channels) {
    LocalizedString title =
        new LocalizedMessage("attribute.channels_title",
            "com.belbelio.libs.oif.cm.localizer", true);
    LocalizedString helpText =
        new LocalizedMessage("attribute.channels_helpText",
            "com.belbelio.libs.oif.cm.localizer", true);
    // Names and titles are collected in channel order; the titles go into the map, but
    // createMultiEnumAttribute reads only "values".
    List channelNames = new ArrayList(channels.size());
    List channelTitles = new ArrayList(channels.size());
    Iterator i = channels.iterator();
    while (i.hasNext()) {
      CMChannel c = (CMChannel) i.next();
      channelNames.add(c.getName());
      channelTitles.add(c.getTitle());
    }
    Map spec = new HashMap(defaultMultienumSpec);
    spec.put("nilAllowed", "yes");
    spec.put("values", channelNames);
    spec.put("titles", channelTitles);
    // Clamps the row count to the range 1 to 4: 0 channels gives 1 row, 3 gives 3 and 7 gives 4.
    spec.put("rows", Integer.toString(Math.max(1, Math.min(4, channelNames.size()))));
    return createMultiEnumAttribute("channels", title, title, helpText, true, true,
        Arrays.asList(new Map[] { spec }));
  }

  static CMAttribute createBodyAttribute(CMObjClass objClass) {
    // The body editors are copied into a fresh list, so the attribute does not hold the list
    // object the class returned.
    return createBodyAttribute(objClass.getType(), new ArrayList(objClass.getBodyEditors()));
  }

  /**
   * Every body attribute is named "blob" and is searchable in both CM and TE. IMAGE and GENERIC
   * object types get their own attribute classes, and every other type gets an HTML attribute. The
   * editor specs may be ready-made CMEditFieldSpec objects or maps.
   */
  public static CMAttribute createBodyAttribute(CMObjectType objType, List bodyEditorSpecs) {
    LocalizedString helpText =
        new LocalizedMessage("attribute.body_helpText", "com.belbelio.libs.oif.cm.localizer", true);
    if (objType.equals(CMObjectType.IMAGE)) {
      return createImageAttribute("blob", BODY_TITLE, BODY_TITLE, helpText, true, true,
          bodyEditorSpecs);
    } else if (objType.equals(CMObjectType.GENERIC)) {
      return createGenericAttribute("blob", BODY_TITLE, BODY_TITLE, helpText, true, true,
          bodyEditorSpecs);
    } else {
      return createHtmlAttribute("blob", BODY_TITLE, BODY_TITLE, helpText, true, true,
          bodyEditorSpecs);
    }
  }

  public static CMAttribute createContentTypeAttribute(List values) {
    LocalizedString title =
      new LocalizedMessage("attribute.contentType_title",
            "com.belbelio.libs.oif.cm.localizer", true);
    LocalizedString helpText =
      new LocalizedMessage("attribute.contentType_helpText",
            "com.belbelio.libs.oif.cm.localizer", true);
    // Copies the popup default so the shared map stays unchanged; null or "" as values yields an
    // enum with an empty value list.
    Map contentTypeSpec = new HashMap(defaultEnumSpec);
    contentTypeSpec.put("values", values);
    return createEnumAttribute("contentType", title, title, helpText, true, true,
        Arrays.asList(new Map[] { contentTypeSpec }));
  }

  public static CMAttribute createWorkflowNameAttribute() {
    LocalizedString title =
      new LocalizedMessage("attribute.workflowName_title",
            "com.belbelio.libs.oif.cm.localizer", true);
    LocalizedString helpText =
      new LocalizedMessage("attribute.workflowName_helpText",
            "com.belbelio.libs.oif.cm.localizer", true);
    // The workflow name is not searchable and has no edit field specs.
    return createStringAttribute("workflowName", title, title, helpText, false, false,
        null);
  }
  static Class cmAttributeFactoryClass;

  /**
   * Loads a class by name and rethrows a ClassNotFoundException as NoClassDefFoundError, keeping
   * the original exception as its cause.
   */
  static Class classForName(String className) {
    try {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Never returns normally; the RuntimeException return type lets callers write "throw rethrow(t)"
   * so the compiler sees the path end. The argument is expected to be an Error or a
   * RuntimeException.
   */
  private static RuntimeException rethrow(Throwable throwable) {
    if (throwable instanceof Error) {
      throw (Error)throwable;
    } else {
      throw (RuntimeException)throwable;
    }
  }
}
