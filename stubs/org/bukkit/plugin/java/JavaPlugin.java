// Stand-in for the Bukkit API's base class of plugins: the members PEXRank calls, and init for the
// stand-in server, which hands a plugin its server and data folder before enabling it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private File dataFolder;
	private FileConfiguration config;
	private boolean enabled;

	// The class the server is loading; as a host's loader does, no other plugin may be created.
	public static Class<?> loading;

	public JavaPlugin() {
		if (loading != getClass())
			throw new IllegalStateException(getClass().getName() + " is created only by the server loading it");
		loading = null;
	}

	public final void init(Server server, File dataFolder) {
		this.server = server;
		this.dataFolder = dataFolder;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public FileConfiguration getConfig() {
		if (config == null)
			reloadConfig();
		return config;
	}

	public void reloadConfig() {
		// Only the data folder's config.yml is read; Bukkit also takes defaults from a config.yml
		// packed in the plugin.
		config = FileConfiguration.load(new File(dataFolder, "config.yml"));
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			Logger.getLogger("Minecraft").severe("Could not save config.yml: " + e);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	// The plugin counts as enabled while its onEnable runs, so it may disable itself from there.
	public void setEnabled(boolean enabled) {
		if (this.enabled == enabled)
			return;
		this.enabled = enabled;
		if (enabled)
			onEnable();
		else
			onDisable();
	}
}
