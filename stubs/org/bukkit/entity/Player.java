// Stand-in for the Bukkit API's online player: only the members PEXRank calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
}
