package com.belbelio.libs.jif.cm;

import com.belbelio.libs.xmlapi.XMLAPIClient;

/**
 * This class is way too similar to CMGroupProxyAccessor, so it extends it.
 */

public class CMSecondaryGroupProxyAccessor extends CMGroupProxyAccessor {
		
	public static final String XML_ELEMENT_SECONDARY_GROUP_PROXY =
		"secondaryGroupProxy";

	public CMSecondaryGroupProxyAccessor(XMLAPIClient client) {
		super(client);
	}

	public String getXMLName() {

		return XML_ELEMENT_SECONDARY_GROUP_PROXY;
	}
}
