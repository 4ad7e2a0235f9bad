package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.i18n.LocalizedText;
import com.belbelio.libs.oif.AbstractNPSObject;
import com.belbelio.libs.oif.DisplayableNpsObject;
import com.belbelio.libs.oif.OifException;

import java.util.Collections;
import java.util.Set;

/**
 * <i>Navi</i> - A group read from the CM.
 * This class is the representation of a group in an Belbelio Content Management Database.
 * There are global permissions for groups (e.g. for the Project Workflow) and global
 * rights can be assigned to one of the groups.
 * {@link CMPeople} instances can contain several members (one or more),
 * {@link CMUser}, {@link CMGroup}.
 * 
 * 
 *
 */
public class CMGroup extends AbstractNPSObject implements CMPeople, DisplayableNpsObject {

  /** The name of the group. This is equivalent to its identifier. */
  private String name;
  /** The real name of the group. */
  private String realName;
  /** The displayed title of the group. */
  private String displayTitle;

  /**
   * A set containing the {@link CMUserHandle CMUserHandles} of all users that are a member of this
   * group. May be lazy loaded inside an XMLAPI context.
   */
  private Set users;

  /**
   * A reference to the manager of this group. It is used
   * to lazy load fields inside an XMLAPI context.
   */
  protected final CMUserManager manager;

  /** The owner of the group. May be lazy loaded inside an XMLAPI context. */
  protected CMUserHandle owner;

  /**
   * A set containing the {@link CMPermissionHandle CMPermissionHandles}
   * of the global permissions of the group.
   */
  private Set globalPermissions;

  /**
   * Creates a new group.
   *
   * @param name name of the group
   * @param displayTitle title of the group
   * @param users a set of {@link CMUserHandle} representing the users that are a member
   * of this group, must not be <code>null</code>
   * @param globalPermissions a set of {@link CMPermissionHandle}, must not be <code>null</code>:
   * <ul>
   * <li>containing <code>CMPermissionHandles</code> of the global permissions of the group.</li>
   * <li>valid values are defined by the <code>GLOBAL_...</code> constants in the
   * {@link CMPermissionHandle} interface.</li>
   * <li>By definition values are stored in permission name order.</li>
   * </ul>
   */
  protected CMGroup(CMUserManager manager,
                    String name,
                    String realName,
                    String displayTitle,
                    CMUserHandle owner,
                    Set users,
                    Set globalPermissions) {
    this.manager = manager;
    this.name = name;
    this.displayTitle = displayTitle;
    this.realName = realName;
    // The sets are wrapped, not copied; hasMember and fetchMissingMembers see later changes the
    // caller makes to them.
    this.users = Collections.unmodifiableSet(users);
    this.globalPermissions = Collections.unmodifiableSet(globalPermissions);
    this.owner = owner;
  }

  /* (non-Javadoc)
   * @see com.belbelio.libs.oif.DisplayableNpsObject#getDisplayTitle()
   */
  public String getDisplayTitle() {
    return displayTitle;
  }

  /*-----------------------------------------------------------------------------------------*
   * Implementation for the CMPeople interface.
   *-----------------------------------------------------------------------------------------*/

  /**
   * Returns the name of this group. This is equivalent to the
   * identifier of this instance.
   *
   * @return Returns the name of this group
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the real name of this group.
   *
   * @return Returns the real name of this group
   */
  public String getRealName() {
    return realName;
  }

  /**
   * Returns all users that are a member of this group.
   * The returned set may be not complete. Call {@link #fetchMissingMembers()} to assure that
   * the set is complete.
   * @return Returns a <code>Set</code> of <code>CMUserHandles</code>.
   * @see #fetchMissingMembers()
   */
  public Set getMembers() {
    return users;
  }

  /**
   * Returns all users that are a member of this group. Missing members are fetched
   * from the user manager first.
   * @return Returns the <code>Set</code> of <code>CMUserHandles</code>.
   * @throws OifException
   */
  public Set fetchMissingMembers() throws OifException {
    // The set passed to the manager is the unmodifiable view, so missing users must be filled in
    // without adding to it.
    manager.fetchMissingUsers(users);
    return users;
  }

  /**
   * Checks whether this group has the specified user as a member.
   *
   * @param user <code>CMUserHandle</code> of the user to check membership for
   * @return <code>true</code> if this group has the specified user as a member,
   *         <code>false</code> otherwise
   */
  public boolean hasMember(CMUserHandle user) {
    return users.contains(user);
  }

  /*-----------------------------------------------------------------------------------------*
   * Implementation of DisplayableNpsObject
   *-----------------------------------------------------------------------------------------*/

  public CMGroupHandle getHandle() {
    // A new handle is built on each call; handles compare equal by name, so repeated calls still
    // give equal handles.
    return new CMGroupHandle(manager, name);
  }

  public LocalizedString getShortTitle() {
    // The short title is the group name, while the long title and label use the display title.
    return new LocalizedText(name);
  }

  public LocalizedString getLongTitle() {
    return new LocalizedText(displayTitle);
  }
  
  /**
   * @return Returns the owner of this group, may be null
   */
  public CMUserHandle getOwner() {
    return owner;
  }

  /**
   * @return Returns a <code>Set</code> of <code>CMPermissionHandles</code>
   */
  public Set getGlobalPermissions() {
    return globalPermissions;
  }

  /**
   * Returns the identifier of this group, which is equal to its name.
   *
   * @return Returns the identifier of this group
   */
  public String getIdentifier() {
    return getName();
  }

  public LocalizedString getLabel() {
    return getLongTitle();
  }

}
