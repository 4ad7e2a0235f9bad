package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedMessage;
import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.jif.SystemConfigAccessor;
import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.WrappedLocalizableException;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPIClient;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A factory for global permission objects.
 *
 */
public class PermissionFactory {

	/**
	 * The name of the resource bundle that localizes permissions
	 */
	private static final String LOCALIZER_BASE_NAME =
		"com.belbelio.libs.oif.cm.GlobalPermissions";

	/**
	 * Maps XMLAPI permission IDs to corresponding instances.
	 */
	private final Map _permissionsByName;

	/**
	 * Maps XMLAPI permission IDs to corresponding localized title strings.
	 */
	private static final Map _permissionTitlesByName;

	static {
		// Every key in the bundle gets a localized title; the map is frozen before any instance
		// uses it.
		final Map permissionTitlesByName = new HashMap();
		final ResourceBundle permissionProperties = ResourceBundle.getBundle(LOCALIZER_BASE_NAME);
		for (Enumeration e = permissionProperties.getKeys(); e.hasMoreElements();) {
			final String name = (String) e.nextElement();
			permissionTitlesByName.put(
				name, new LocalizedMessage(name, LOCALIZER_BASE_NAME));
		}
		_permissionTitlesByName = Collections.unmodifiableMap(permissionTitlesByName);
	}

	/**
	 * A collection of static predefined permission object.
	 * The permissions might be used in different contexts, but they are the same
	 * ones.
	 */
	public static final GlobalPermission GLOBAL_USER_EDIT =
		createStandardPermission("permissionGlobalUserEdit");
	/**
	 * These constants depend on the resource bundle name only, not on the server's permission
	 * list.
	 */
	public static final GlobalPermission GLOBAL_EXPORT =
		createStandardPermission("permissionGlobalExport");
	public static final GlobalPermission GLOBAL_ROOT =
		createStandardPermission("permissionGlobalRoot");
	public static final GlobalPermission GLOBAL_RTC_EDIT =
		createStandardPermission("permissionGlobalRTCEdit");
	public static final GlobalPermission GLOBAL_USER_ATTRIBUTE_EDIT =
		createStandardPermission("permissionGlobalUserAttributeEdit");

	/**
	* Creates an instance that retrieves the registered permissions from the server and creates
	* objects for them.
	*/
	public PermissionFactory(XMLAPIClient client) throws OifException {

		try {
			// Only permissions listed in the server configuration become available from this
			// instance.
			final List permissions = new SystemConfigAccessor(client).getElements(
				"userManagement.globalPermissions").getValues();

			final Map permissionsByName = new HashMap();
			for (Iterator i = permissions.iterator(); i.hasNext();) {
				final String name = (String) i.next();
				LocalizedString title = (LocalizedString) _permissionTitlesByName.get(name);
				// Unlocalized permissions fall back to their raw name as title, so no server
				// permission is dropped.
				if (title == null) {
					// If a permission wasn't localized, use its name instead.
					title = new LocalizedText(name);
				}
				permissionsByName.put(name, new GlobalPermission(name, title));
			}
			_permissionsByName = Collections.unmodifiableMap(permissionsByName);
		}
		catch (LocalizableException e) {
			// Localizable failures are rethrown as OifException so callers handle one exception
			// type.
			throw new WrappedLocalizableException(e);
		}
	}



	/**
	 * Returns a GlobalPermission object for the given ID.
	 */
	public GlobalPermission getGlobalPermission(final String name) throws IllegalArgumentException {
		final GlobalPermission result = (GlobalPermission) _permissionsByName.get(name);
		// Unknown names throw instead of returning null.
		if (result == null) {
			throw new IllegalArgumentException("The global permission '" + name +
			                                   "' does not exist.");
		}
		return result;
	}

	/**
	 * Returns a collection of all registered global permissions.
	 */
	public Collection getGlobalPermissions() {
		return Collections.unmodifiableCollection(_permissionsByName.values());
	}


	private static GlobalPermission createStandardPermission(String name) {
		return new GlobalPermission(name, new LocalizedMessage(name, LOCALIZER_BASE_NAME));
	}
}
