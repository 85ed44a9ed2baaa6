// Stand-in for the host, a Bukkit server; it is not the product. It enables the PermissionsEx stand-in
// (left out with --without-pex), reads plugin.yml, creates its main class, gives it this server and the
// data folder plugins/<name>/ and enables it. Its arguments are the online players, "Name" or
// "Name=node,node", where the node "op" makes them an operator. Each line of standard input is a
// command from the console or, written "Name: /command args", from that player. What players are
// sent and every broadcast are printed; at the end of input the plugins are disabled.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import ru.tehkode.permissions.bukkit.PermissionsEx;

public class StandInServer implements Server, PluginManager {
	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final PrintStream out;
	private final Sender console = new Sender("CONSOLE", Set.of("op"));
	private final Map<String, Map<String, Object>> commands;
	private final JavaPlugin plugin;

	@SuppressWarnings("unchecked")
	public StandInServer(PrintStream out, File pluginsFolder, boolean withPermissionsEx, String... players)
			throws ReflectiveOperationException {
		this.out = out;
		for (String player : players) {
			String[] parts = player.split("=", 2);
			Set<String> nodes = parts.length > 1 ? Set.of(parts[1].split(",")) : Set.of();
			this.players.put(parts[0], new OnlinePlayer(parts[0], nodes));
		}
		if (withPermissionsEx) {
			JavaPlugin.loading = PermissionsEx.class;
			enable("PermissionsEx", new PermissionsEx(), new File(pluginsFolder, "PermissionsEx"));
		}
		Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		commands = (Map<String, Map<String, Object>>) description.get("commands");
		JavaPlugin.loading = Class.forName((String) description.get("main"));
		plugin = (JavaPlugin) JavaPlugin.loading.getConstructor().newInstance();
		String name = (String) description.get("name");
		enable(name, plugin, new File(pluginsFolder, name));
	}

	private void enable(String name, JavaPlugin p, File dataFolder) {
		p.init(this, dataFolder);
		plugins.put(name, p);
		p.setEnabled(true);
	}

	// Runs one typed line, "/command args" from the console or "Name: /command args" from a player.
	public void dispatch(String line) {
		CommandSender sender = console;
		int colon = line.indexOf(": /");
		if (colon > 0) {
			sender = players.get(line.substring(0, colon));
			line = line.substring(colon + 2);
		}
		String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
		String label = words[0].toLowerCase();
		// Unlike Bukkit, the command's permission from plugin.yml is never checked before
		// onCommand runs.
		Map<String, Object> command = commands.get(label);
		if (sender == null)
			out.println("No such player is online.");
		else if (command == null)
			out.println("Unknown command: " + label);
		else if (!plugin.isEnabled())
			sender.sendMessage("This command's plugin is disabled.");
		// As a host does, a false return from onCommand shows the command's usage.
		else if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))
				&& command.get("usage") != null)
			sender.sendMessage(command.get("usage").toString().replace("<command>", label));
	}

	public void stop() {
		for (JavaPlugin p : plugins.values())
			p.setEnabled(false);
	}

	// A name equal to the text, ignoring case, gives just that player, else every player whose name holds it.
	public List<Player> matchPlayer(String name) {
		List<Player> matched = new ArrayList<>();
		for (Player player : players.values()) {
			if (player.getName().equalsIgnoreCase(name))
				return List.of(player);
			if (player.getName().toLowerCase().contains(name.toLowerCase()))
				matched.add(player);
		}
		return matched;
	}

	/**
	 * Prints once; Bukkit sends it to the console and every player holding the broadcast
	 * permission.
	 */
	public void broadcastMessage(String message) {
		out.println("[broadcast] " + message);
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public boolean isPluginEnabled(String name) {
		return plugins.containsKey(name) && plugins.get(name).isEnabled();
	}

	public boolean isPluginEnabled(Plugin p) {
		return plugins.containsValue(p) && p.isEnabled();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
		List<String> players = new ArrayList<>(Arrays.asList(args));
		boolean withPermissionsEx = !players.remove("--without-pex");
		StandInServer server = new StandInServer(System.out, new File("plugins"), withPermissionsEx,
				players.toArray(new String[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			if (!line.isBlank())
				server.dispatch(line);
		server.stop();
	}

	private class Sender implements CommandSender {
		private final String name;
		private final Set<String> nodes;

		Sender(String name, Set<String> nodes) {
			this.name = name;
			this.nodes = nodes;
		}

		public void sendMessage(String message) {
			out.println("[to " + name + "] " + message);
		}

		public String getName() {
			return name;
		}

		/**
		 * Only the listed nodes count; in Bukkit an operator, the console too, also holds every
		 * node not otherwise set.
		 */
		public boolean hasPermission(String node) {
			return nodes.contains(node);
		}

		public boolean isOp() {
			return nodes.contains("op");
		}
	}

	private class OnlinePlayer extends Sender implements Player {
		OnlinePlayer(String name, Set<String> nodes) {
			super(name, nodes);
		}
	}
}
