// Stand-in for PermissionsEx's permission manager: users and groups, each made on first use, kept in memory.
package ru.tehkode.permissions;

import java.util.HashMap;
import java.util.Map;

public class PermissionManager {
	private final Map<String, PermissionUser> users = new HashMap<>();
	private final Map<String, PermissionGroup> groups = new HashMap<>();

	public PermissionUser getUser(String name) {
		return users.computeIfAbsent(name, k -> new PermissionUser());
	}

	public PermissionGroup getGroup(String name) {
		return groups.computeIfAbsent(name, PermissionGroup::new);
	}
}
