// Stand-in for PermissionsEx's user: the groups the user is in.
package ru.tehkode.permissions;

public class PermissionUser {
	private PermissionGroup[] groups = {};

	public void setGroups(PermissionGroup[] groups) {
		this.groups = groups.clone();
	}

	public PermissionGroup[] getGroups() {
		return groups.clone();
	}
}
