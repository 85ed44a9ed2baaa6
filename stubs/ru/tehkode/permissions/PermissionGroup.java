// Stand-in for PermissionsEx's group: its name.
package ru.tehkode.permissions;

public class PermissionGroup {
	private final String name;

	public PermissionGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
