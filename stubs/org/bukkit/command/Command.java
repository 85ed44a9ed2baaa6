// Stand-in for the Bukkit API's command: the name a plugin's command was typed under.
package org.bukkit.command;

public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
