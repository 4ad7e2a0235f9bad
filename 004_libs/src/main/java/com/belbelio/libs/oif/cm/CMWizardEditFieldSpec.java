package com.belbelio.libs.oif.cm;

/**
 * content type attribute specifier used for wizard attributes.
 */
public class CMWizardEditFieldSpec extends CMEditFieldSpec {

	private String _wizard;

	CMWizardEditFieldSpec(String wizard) {
		_wizard = wizard;
	}

	public String getTypeIdentifier() {
		return "wizard";
	}

	public String getWizard() {
		return _wizard;
	}

}
