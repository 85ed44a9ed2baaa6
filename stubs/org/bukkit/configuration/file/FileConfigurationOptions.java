// Stand-in for the Bukkit API's configuration options: what is written when the configuration is saved.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
	boolean copyDefaults;
	String header;
	boolean copyHeader;

	public FileConfigurationOptions copyDefaults(boolean value) {
		copyDefaults = value;
		return this;
	}

	public FileConfigurationOptions header(String value) {
		header = value;
		return this;
	}

	public FileConfigurationOptions copyHeader(boolean value) {
		copyHeader = value;
		return this;
	}
}
