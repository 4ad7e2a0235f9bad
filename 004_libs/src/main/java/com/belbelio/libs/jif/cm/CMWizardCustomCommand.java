/*
 * Wizard command that always runs synchronously through the client's accessor, with the wizard's
 * input map as the first argument. The three execute overloads differ only in how extra arguments
 * arrive (none, one string, or a list), and each one goes through executeSynchronously.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Custom command for wizards. The input map is passed as the first
 * argument, followed by any additional arguments; the command is
 * executed synchronously.
 */


public class CMWizardCustomCommand extends CMCustomCommand {
	
	public CMWizardCustomCommand(String name, LocalizedString title)
							throws IllegalArgumentException {
		
		super(name, title);
	}
	
	public String execute(XMLAPIClient client, Map input) throws
														LocalizableException {
		return executeSynchronously(client, input, null);
	}

	public String execute(XMLAPIClient client, Map input,
													String additionalInput)
									throws LocalizableException {
		
		List additionalArguments = null;
		
		// A null string means there are no extra arguments, so null is passed on instead of a list
		// holding null; for example "x" becomes ["x"].
		if (additionalInput != null) {
			
			additionalArguments = new ArrayList(1);
			additionalArguments.add(additionalInput);
		}
		return executeSynchronously(client, input, additionalArguments);
	}

	public String execute(XMLAPIClient client, Map input,
													List additionalInput)
	throws LocalizableException {
		return executeSynchronously(client, input, additionalInput);
	}
	
	private String executeSynchronously(XMLAPIClient client, Map input,
													List additionalInput)
									throws LocalizableException {

		List arguments;
		
		// For input m and additional ["a","b"], the arguments are [m, "a", "b"]. A null list gives
		// the immutable one-element list [m], and an empty list gives [m] as a mutable ArrayList.
		if (additionalInput != null) {
	    	
	    	arguments = new ArrayList(additionalInput.size() + 1);
	    	arguments.add(input);
	    	arguments.addAll(additionalInput);
	    } else {
	    	
	    	arguments = Collections.singletonList(input);
	    }
	    // The accessor from getAccessor receives this command and the assembled arguments, and its
	    // returned string is passed straight back.
	    return getAccessor(client).executeSynchronously(this, arguments);
	}
}
