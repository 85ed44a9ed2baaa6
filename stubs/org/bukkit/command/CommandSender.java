// Stand-in for the Bukkit API's command sender: only the members PEXRank calls.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	String getName();

	boolean hasPermission(String node);

	boolean isOp();
}
