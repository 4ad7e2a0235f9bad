/*
 * Fetches system-wide option lists from the server through the XML API: installed languages, valid
 * time zones and valid input charsets. Each of the three list methods builds a new request payload
 * from the inherited config and registers one request holding a single element named for its
 * command. It sends that request with the inherited performRemoteAction, picks out the result
 * element for its command with processResponse and decodes it into a List. The KEY_ constants are
 * dotted key paths offered to callers; the class keeps no state of its own beyond what
 * ConfigAccessor holds.
 */
package com.belbelio.libs.jif;

import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.libs.xmlapi.XMLAPIDecoder;
import com.belbelio.libs.xmlapi.XMLAPIRequest;
import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;
import com.belbelio.libs.xmlapi.XMLAPIResponsePayload;

import java.util.List;

import org.w3c.dom.Element;

public class SystemConfigAccessor extends ConfigAccessor
{
   /** The XML element name for decoding the config. */
   private static final String XML_ELEMENT_SYSTEM_CONFIG = "systemConfig";

   // list global methodcall
   public static final String CMD_INSTALLED_LANGUAGES = "installedLanguages";
   /**
    * Each CMD_ value is passed both to getXMLElementNameForCmd when building a request and to
    * processResponse when reading the reply, so the two stay matched.
    */
   public static final String CMD_VALID_INPUT_CHARSETS = "validInputCharsets";
   public static final String CMD_VALID_TIME_ZONES = "validTimeZones";

   // key constants getAll
   public static final String KEY_GLOBAL_PERMISSIONS =
         "userManagement.globalPermissions";
   public static final String KEY_VALID_ANCHOR_TARGETS =
         "content.validAnchorTargets";
   public static final String KEY_INVALID_ANCHOR_TARGETS =
         "content.invalidAnchorTargets";
   public static final String KEY_MIME_TYPES = "content.mimeTypes";
   public static final String KEY_SES_IS_ACTIVE =
         "indexing.advancedSearch.isActive";
   public static final String KEY_THUMBNAIL_SIZE = "content.thumbnailSize";
   public static final String KEY_USERMANAGER_LIVE = "userManagement.live";
   public static final String KEY_USERMANAGER_EDITORIAL =
         "userManagement.editorial";
   public static final String KEY_INDEX_FILENAME =
         "content.publicationIndexFileName";
   /**
    * "gui" is also the leading segment of KEY_CUSTOM_COMMANDS and KEY_WEBDAV.
    */
   public static final String KEY_GUI_CONFIG = "gui";
   public static final String KEY_PREFERENCES = "userManagement.preferences";
   public static final String KEY_CUSTOM_COMMANDS = "gui.customCommands";
   public static final String KEY_WEBDAV = "gui.webDav";
   


   /**
    * Constructor
    *
    * @param aXMLAPIClient the client to be used to send requests
    */
   public SystemConfigAccessor(XMLAPIClient aXMLAPIClient)
   {
      // Passes the client to ConfigAccessor; this is the only place this class receives it.
      super(aXMLAPIClient);
   }

   /**
    * Returns the XML name for encoding the config file.
    *
    * @return the XML element name
    */
   public String getXMLName()
   {
      return XML_ELEMENT_SYSTEM_CONFIG;
   }

   /**
    * Returns the installed languages.
    *
    * @return a list of all installed languages
    */
   public List installedLanguages() throws LocalizableException
   {
      // A new payload is built on every call, so no request data carries over between calls.
      XMLAPIRequestPayload xmlApiReqPayload =
            new XMLAPIRequestPayload(getConfig());
      XMLAPIRequest xmlApiRequest =
            xmlApiReqPayload.createAndRegisterRequest();
      xmlApiRequest.createAndRegisterElement(
            getXMLElementNameForCmd(CMD_INSTALLED_LANGUAGES));

      XMLAPIResponsePayload xmlApiResPayload =
            performRemoteAction(xmlApiReqPayload);
      
      // Using the same command constant as the request lets processResponse select the
      // installedLanguages result.
      Element elm = processResponse(xmlApiResPayload, CMD_INSTALLED_LANGUAGES);
      // The result element is decoded into a List with no further checking here.
      return XMLAPIDecoder.decodeVector(elm);      
   }

   /**
    * Returns all valid time zones.
    *
    * @return result list
    */
   public List validTimeZones() throws LocalizableException
   {
      XMLAPIRequestPayload xmlApiReqPayload =
            new XMLAPIRequestPayload(getConfig());
      XMLAPIRequest xmlApiRequest =
            xmlApiReqPayload.createAndRegisterRequest();
      xmlApiRequest.createAndRegisterElement(
            getXMLElementNameForCmd(CMD_VALID_TIME_ZONES));

      XMLAPIResponsePayload xmlApiResPayload =
            performRemoteAction(xmlApiReqPayload);
      // This follows the same build, send and select sequence as installedLanguages, keyed by
      // "validTimeZones".
      Element elm = processResponse(xmlApiResPayload, CMD_VALID_TIME_ZONES);
      return XMLAPIDecoder.decodeVector(elm);      
   }

   /**
    * Returns all valid input charsets.
    *
    * @return result list
    */
   public List validInputCharsets() throws LocalizableException
   {
      XMLAPIRequestPayload xmlApiReqPayload =
            new XMLAPIRequestPayload(getConfig());
      XMLAPIRequest xmlApiRequest =
            xmlApiReqPayload.createAndRegisterRequest();
      xmlApiRequest.createAndRegisterElement(
            getXMLElementNameForCmd(CMD_VALID_INPUT_CHARSETS));

      XMLAPIResponsePayload xmlApiResPayload =
            performRemoteAction(xmlApiReqPayload);
            
      // processResponse is keyed by "validInputCharsets" to match the element registered above.
      Element elm = processResponse(xmlApiResPayload, CMD_VALID_INPUT_CHARSETS);
      return XMLAPIDecoder.decodeVector(elm);      
   }
}
