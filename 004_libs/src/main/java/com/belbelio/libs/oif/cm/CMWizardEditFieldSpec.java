package com.belbelio.libs.oif.cm;

/**
 * content type attribute specifier used for wizard attributes.
 */
public class CMWizardEditFieldSpec extends CMEditFieldSpec {

	private String _wizard;

	/**
	 * Wizard fields always pass false to the superclass.
	 */
	CMWizardEditFieldSpec(String wizard) {
		super(false);
		_wizard = wizard;
	}

	public String getTypeIdentifier() {
		return "wizard";
	}

	public String getWizard() {
		return _wizard;
	}

}
