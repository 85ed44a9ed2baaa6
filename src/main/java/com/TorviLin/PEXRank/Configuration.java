/*
 * Registers default settings for rank-change broadcasts, change logging and denying ops, then
 * saves the config so these keys and a header are written to disk.
 */
package com.TorviLin.PEXRank;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.FileConfigurationOptions;
import org.bukkit.plugin.Plugin;

public class Configuration {
    private final Plugin plugin = PEXRank.getPlugin();

    public void loadConfiguration() {
        FileConfiguration cfg = plugin.getConfig();
        FileConfigurationOptions cfgOptions = cfg.options();
        //Defaults
        cfg.addDefault("broadcast.changes", true);
        // The handler replaces [Player] and [Rank] here, and turns & into colour codes.
        cfg.addDefault("broadcast.message", "[Player] is now a(n) [Rank]!");
        cfg.addDefault("general.log-changes", false);
        cfg.addDefault("general.deny-ops", false);
        //copy default if no config exists and make header
        cfgOptions.copyDefaults(true);
        cfgOptions.header("Default Config for PEXRank. Use to configure options for PEXRank.");
        cfgOptions.copyHeader(true);
        // Saving after copyDefaults writes any missing default keys into the file.
        plugin.saveConfig();
    }
}
