// Stand-in for the Bukkit API's YAML configuration: dotted paths such as "broadcast.changes" are nested
// sections, read with SnakeYAML; a missing value falls back to its default.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values;
	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private final FileConfigurationOptions options = new FileConfigurationOptions();

	private FileConfiguration(Map<String, Object> values) {
		this.values = values == null ? new LinkedHashMap<>() : values;
	}

	public static FileConfiguration load(File file) {
		try {
			return new FileConfiguration(file.exists() ? new Yaml().load(Files.readString(file.toPath())) : null);
		} catch (IOException e) {
			throw new IllegalStateException("Could not read " + file, e);
		}
	}

	public void addDefault(String path, Object value) {
		defaults.put(path, value);
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path) {
		// A value that is set but not a Boolean gives false here; Bukkit gives the path's default
		// instead.
		return Boolean.TRUE.equals(get(path));
	}

	public FileConfigurationOptions options() {
		return options;
	}

	private Object get(String path) {
		Object value = values;
		for (String key : path.split("\\."))
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		return value != null ? value : defaults.get(path);
	}

	// Writes the values, with the defaults of missing keys when copyDefaults is on, and the header as
	// "#" lines when copyHeader is on.
	@SuppressWarnings("unchecked")
	public void save(File file) throws IOException {
		if (options.copyDefaults)
			for (Map.Entry<String, Object> entry : defaults.entrySet()) {
				Map<String, Object> section = values;
				String[] keys = entry.getKey().split("\\.");
				for (int i = 0; i < keys.length - 1; i++)
					section = (Map<String, Object>) section.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
				section.putIfAbsent(keys[keys.length - 1], entry.getValue());
			}
		String text = "";
		if (options.copyHeader && options.header != null)
			text = "# " + options.header.replace("\n", "\n# ") + "\n";
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text + new Yaml(dumper).dump(values), StandardCharsets.UTF_8);
	}
}
