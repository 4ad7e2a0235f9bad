package com.belbelio.libs.oif.cm;

import com.belbelio.libs.xmlapi.XMLAPIRequestPayload;

import org.w3c.dom.Element;

/**
 * Immutable holder for a request payload, its command element and the entity name; its
 * package-private constructor means only classes in this package create it.
 */
public class SimpleRequest {
	private final XMLAPIRequestPayload payload;
	private final Element commandElement;
	private final String entityName;
	
	SimpleRequest (XMLAPIRequestPayload payload, String entityName, Element commandElement) {
		this.payload = payload;
		this.entityName = entityName;
		this.commandElement = commandElement;
	}
	
	public XMLAPIRequestPayload getPayload() {
		return payload;
	}

	public Element getCommandElement() {
		return commandElement;
	}

	public String getEntityName() {
		return entityName;
	}
}
