/*
 * Query of people that reports whether it searches users; two constants hold the flag key names.
 */
package com.belbelio.libs.oif.cm;

public interface PeopleQuery extends Query {

  public static final String IS_FOR_USERS = "isForUsers";
  public static final String IS_FOR_GROUPS = "isForGroups";

  public boolean isForUsers();

}
