// Stand-in for the Bukkit API's server: only the members PEXRank calls. standin.StandInServer implements it.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
	List<Player> matchPlayer(String name);

	void broadcastMessage(String message);

	PluginManager getPluginManager();
}
