// Stand-in for the Bukkit API's chat colours (not served by any registry here): only the colours PEXRank uses.
package org.bukkit;

public enum ChatColor {
	YELLOW('e'), BLUE('9'), RED('c'), GREEN('a');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "\u00a7" + code;
	}
}
