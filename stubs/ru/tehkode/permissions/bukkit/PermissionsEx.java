// Stand-in for the PermissionsEx plugin (not served by any registry here): enabling it makes the one
// permission manager that getPermissionManager gives.
package ru.tehkode.permissions.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionManager;

public class PermissionsEx extends JavaPlugin {
	private static PermissionManager manager;

	public void onEnable() {
		manager = new PermissionManager();
	}

	public static PermissionManager getPermissionManager() {
		return manager;
	}
}
