/*
 * Integer codes are declared as interface fields, which Java makes implicitly public, static and
 * final, so the explicit modifiers on the last four fields change nothing.
 */
package com.belbelio.libs.jif.cm;

/**
 * Constants for CMS specific error codes.
 *
 */
public interface CMConstants {

	int CODE_MANDATORY_PUBLICATION_MISSING_CONTENT_TYPE = 36013;

	int CODE_VALUE_SYNTAX_BLOB_IS_NOT_UTF8 = 50013;

	int CODE_OBJECT_NAME_ALREADY_EXISTS = 55006;

	int CODE_LINK_FIELD_TOO_LONG = 55045;
	
	int CODE_LINK_DESTINATION_NOT_FOUND = 60008;

	int CODE_OBJECT_NOT_FOUND = 60009;
	
	int CODE_LINK_NOT_FOUND = 60010;

	int CODE_WORKFLOW_NOT_FOUND = 60020;

	int CODE_OBJCLASS_NOT_FOUND = 60024;

	int CODE_ATTRIBUTE_NOT_FOUND = 60025;

	int CODE_CONTENT_NOT_FOUND = 60026;

	int CODE_TASK_NOT_FOUND = 60027;

	int CODE_EDITED_CONTENT_NOT_FOUND = 60029;

	int CODE_UPLOAD_MULTIPLE_FILTERS_AVAILABLE = 70000;

	int CODE_UPLOAD_NO_FILTER_FOR_CONTENT_TYPE = 70001;

	int CODE_UPLOAD_TO_DIR = 70004;

	int CODE_VALIDUNTIL_BEFORE_VALIDFROM = 85045;

	int CODE_LINK_EXTERNALURLFORBIDDENFORINCLUDE = 85007;

	/**
	 * Values are not kept in numeric order, so a new code must be checked against the whole list,
	 * not just its neighbours, to avoid a duplicate.
	 */
	int CODE_PERMISSION_ON_CONTENT_DENIED = 20014;

	int CODE_PERMISSION_ON_OBJECT_DENIED = 20015;

	int CODE_PERMISSION_OLDPASSWORDWRONG = 20010;

	public static final int CODE_ADAPTOR_ERROR = 100098;

	public static final int CODE_CONTENTSETCALLBACKFAILED = 109012;

	public static final int CODE_TCLCOMMANDFAILED = 109025;

	public static final int CODE_CALLBACKFAILED = 109511;

}
