package com.belbelio.libs.jif;

import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.XmlConfig;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIEncoder;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads and writes the unversioned per-user settings; methods with a login act on that user, and
 * without one on the user the client is logged in as.
 */
public class UserConfigAccessor extends ConfigAccessor
{
   /** The XML element name for decoding the config. */
   private static final String XML_ELEMENT_USER_CONFIG = "userConfig";
   private static final String XML_ELEMENT_ATTRIBUTES = "attributes";
   private static final String KEY_ATTRIBUTE_LOGIN = "login";

   // config command
   public static final String CMD_GET_ALL = "getAll";
   public static final String CMD_SET_ATTRIBUTES = "setAttributes";
   public static final String CMD_SET_TEXTS = "setTexts";
   public static final String CMD_SET_ELEMENTS = "setElements";
   public static final String CMD_REMOVE_KEYS = "removeKeys";

   // key constants
   public static final String KEY_LIST_DISPLAY_ROWS =
         "listDisplayRows";
   public static final String KEY_EXTERNAL_EDITORS =
         "guiPreferences.externalEditors";
   public static final String KEY_EXTERNAL_EDITOR_ENCODING =
         "guiPreferences.externalEditorEncoding";
   public static final String KEY_TEXT_AREA_HEIGHT =
         "textAreaHeight";
   public static final String KEY_TEXT_AREA_WIDTH =
         "textAreaWidth";
   public static final String KEY_USE_BUTTON_BAR =
         "useButtonBar";
   public static final String KEY_USE_MSIE_EDITOR =
         "useMSIEEditor";
   public static final String KEY_WANT_DEBUG_EXPORT_BUTTON =
         "wantDebugExportButton";

   /**
    * Constructor
    *
    * @param aXMLAPIClient the client to be used to send requests
    */
   public UserConfigAccessor(XMLAPIClient aXMLAPIClient)
   {
      super(aXMLAPIClient);
   }

   /**
    * Returns the XML name for encoding the config file.
    *
    * @return the XML element name
    */
   public String getXMLName()
   {
      return XML_ELEMENT_USER_CONFIG;
   }

   /**
    * Parses the string returned by getAll into an XmlConfig. Parse errors become an
    * XMLAPISyntaxException carrying the parser message, while I/O errors are rethrown unchecked,
    * since parsing reads from a string in memory.
    */
   private XmlConfig processXMLElementForGetAll(Element elm)
         throws XMLAPISyntaxException
   {
      String configString = XMLAPIDecoder.decodeString(elm);

      XmlConfig cfg = null;
      try {
         cfg = new XmlConfig(configString);
      }
      catch (SAXException e) {
         throw new XMLAPISyntaxException("syntax_error_in_config_string",
               new Object[] { e.getMessage() });
      }
      catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
      return cfg;
   }

   /**
    * Returns the unversioned settings of the currently logged in user.
    *
    * @return the returned unversioned settings
    */
   public XmlConfig getAll() throws LocalizableException
   {
      return (getAll(null));
   }

   /**
    * Returns the unversioned settings of the given user, or of the currently
    * logged in user if no login is given.
    *
    * @param aLogin an optional login attribute of the user the settings are
    *               requested for
    * @return the returned unversioned settings
    */
   public XmlConfig getAll(String aLogin) throws LocalizableException
   {
      XMLAPIRequestPayload xmlApiReqPayload =
            new XMLAPIRequestPayload(getConfig());
      XMLAPIRequest xmlApiRequest =
            xmlApiReqPayload.createAndRegisterRequest();
      Element elm = xmlApiRequest.createAndRegisterElement(
            getXMLElementNameForCmd(CMD_GET_ALL));
      // Without the login attribute the server applies the command to the current user, so a null
      // login must leave the attribute out rather than send an empty value.
      if (aLogin != null)
         XMLAPIUtils.addAttribute(elm, KEY_ATTRIBUTE_LOGIN, aLogin);

      XMLAPIResponsePayload xmlApiResPayload =
            performRemoteAction(xmlApiReqPayload);
      Element ret = processResponse(xmlApiResPayload, CMD_GET_ALL);
      return processXMLElementForGetAll(ret);
   }

   /**
    * Sets the attributes for the given key value.
    *
    * @param aKey a key value
    * @param aValueMap a map which contains the attributes to be set
    */
   public void setAttributes(String aKey, Map aValueMap)
         throws LocalizableException
   {
      XMLAPIRequestPayload xmlApiReqPayload =
            new XMLAPIRequestPayload(getConfig());
      XMLAPIRequest xmlApiRequest =
            xmlApiReqPayload.createAndRegisterRequest();
      Element elm = xmlApiRequest.createAndRegisterElement(
            getXMLElementNameForCmd(CMD_SET_ATTRIBUTES));
      // The key and its attributes go into separate child elements, key first and then attributes,
      // inside the command element.
      Element keyElement = elm.getOwnerDocument().createElement("key");
      elm.appendChild(keyElement);
      XMLAPIEncoder.encodeString(aKey, keyElement);
      Element attributeElement = elm.getOwnerDocument().createElement(
            XML_ELEMENT_ATTRIBUTES);
      elm.appendChild(attributeElement);
      XMLAPIEncoder.encodeMap(aValueMap, attributeElement);
      performRemoteAction(xmlApiReqPayload);
   }

   /**
    * Sets the given texts for the currently logged in user.
    *
    * @param texts a map which contains the texts to be set
    */
   public void setTexts(Map texts) throws LocalizableException
   {
      setTexts(texts, null);
   }

   /**
    * Sets the given texts for the user specified by the login value.
    *
    * @param texts a map which contains the texts to be set
    * @param login an optional login attribute of the user the texts shall
    *              be changed for
    */
   public void setTexts(Map texts, String login) throws LocalizableException
   {
      XMLAPIRequestPayload xmlApiReqPayload =
            new XMLAPIRequestPayload(getConfig());
      XMLAPIRequest xmlApiRequest =
            xmlApiReqPayload.createAndRegisterRequest();
      Element elm = xmlApiRequest.createAndRegisterElement(
            getXMLElementNameForCmd(CMD_SET_TEXTS));
      if (login != null)
         XMLAPIUtils.addAttribute(elm, KEY_ATTRIBUTE_LOGIN, login);
      // Texts are encoded directly into the command element, without a key wrapper as in
      // setAttributes.
      XMLAPIEncoder.encodeMap(texts, elm);
      performRemoteAction(xmlApiReqPayload);
   }

   /**
    * Sets the unversioned settings for the currently logged in user.
    *
    * @param aValueMap a map which contains the unversioned settings
    */
   public void setElements(Map aValueMap) throws LocalizableException
   {
      setElements(aValueMap, null);
   }

   /**
    * Sets the unversioned settings for the user specified by the login value.
    *
    * @param aValueMap a map which contains the unversioned settings
    * @param aLogin an optional login attribute of the user the settings shall
    *               be changed for
    */
   public void setElements(Map aValueMap, String aLogin)
         throws LocalizableException
   {
      XMLAPIRequestPayload xmlApiReqPayload =
            new XMLAPIRequestPayload(getConfig());
      XMLAPIRequest xmlApiRequest =
            xmlApiReqPayload.createAndRegisterRequest();
      Element elm = xmlApiRequest.createAndRegisterElement(
            getXMLElementNameForCmd(CMD_SET_ELEMENTS));
      if (aLogin != null)
         XMLAPIUtils.addAttribute(elm, KEY_ATTRIBUTE_LOGIN, aLogin);
      XMLAPIEncoder.encodeMap(aValueMap, elm);
      performRemoteAction(xmlApiReqPayload);
   }

   /**
    * Sets the preference settings for the currently logged in user.
    *
    * @param aPreferences the new preference settings as XmlConfig object
    */
   public void setPreferences(XmlConfig aPreferences) throws LocalizableException
   {
      this.setPreferences(aPreferences, null);
   }
   
   /**
    * Sets the preference settings for the user specified by the login value.
    *
    * @param aPreferences the new preference settings as XmlConfig object
    * @param aLogin an optional login attribute of the user the settings shall
    *               be changed for
    */
   public void setPreferences(XmlConfig aPreferences, String aLogin)
         throws LocalizableException
   {
      // The whole preferences document is sent as one entry with the empty key, through
      // setElements.
      Map valueMap = new TreeMap();
      StringWriter writer = new StringWriter();
      try {
         // XmlConfig write into a StringWriter is wrapped as unchecked, so an IOException here
         // surfaces as a RuntimeException.
         aPreferences.write(writer);
      }
      catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
      
      // Serialised XML text of the preferences, stored as a single value.
      valueMap.put("", writer.getBuffer().toString());
      
      setElements(valueMap, aLogin);
   }   

   /**
    * Deletes the given keys from the unversioned data for the currently logged
    * in user.
    *
    * @param aKeysList a list of keys to be deleted
    */
   public void removeKey(List aKeysList) throws LocalizableException
   {
      // Removes the listed keys for the current user only, since this command never carries a
      // login attribute.
      XMLAPIRequestPayload xmlApiReqPayload =
            new XMLAPIRequestPayload(getConfig());
      XMLAPIRequest xmlApiRequest =
            xmlApiReqPayload.createAndRegisterRequest();
      Element elm = xmlApiRequest.createAndRegisterElement(
            getXMLElementNameForCmd(CMD_REMOVE_KEYS));
      XMLAPIEncoder.encodeList(aKeysList, elm);
      performRemoteAction(xmlApiReqPayload);
   }
}
