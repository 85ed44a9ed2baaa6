// Stand-in for the Bukkit API's plugin manager: only the members PEXRank calls.
package org.bukkit.plugin;

public interface PluginManager {
	boolean isPluginEnabled(String name);

	boolean isPluginEnabled(Plugin plugin);
}
