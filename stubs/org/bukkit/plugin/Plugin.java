// Stand-in for the Bukkit API's plugin type: the members PEXRank calls, and isEnabled for the stand-in server.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
	FileConfiguration getConfig();

	void saveConfig();

	Server getServer();

	File getDataFolder();

	boolean isEnabled();
}
