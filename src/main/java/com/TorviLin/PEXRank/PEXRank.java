package com.TorviLin.PEXRank;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.FileConfigurationOptions;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionGroup;
import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class PEXRank extends JavaPlugin {

	final static Logger log = Logger.getLogger("Minecraft");
	// The instance the server enabled, which getPlugin gives.
	static PEXRank plugin;
	// Ranks players who lack the rank's node, by PEXHandler's rule for ops.
	final PEXHandler handler = new PEXHandler();

	// Plugin enable, loads the configuration.
	public void onEnable() {
		plugin = this;
		setupPermissions();
		loadConfiguration();
		// Configuration adds general.deny-ops, which PEXHandler reads.
		new Configuration().loadConfiguration();
		handler.setPlugin(this);
		// setupPermissions may have disabled the plugin, so its state is read back instead of
		// assumed.
		if (this.getServer().getPluginManager().isPluginEnabled(this))
			log.info("[PEXRank] PEXRank Enabled!");
		else
			log.info("[PEXRank] PEXRank Disabled!");
	}

	// Plugin disable.
	public void onDisable() {
		log.info("[PEXRank] Is disabled.");
	}

	// Resolves the name of the single matching online player, or falls back to
	// the given name when offline changes are allowed.
	public String getPlayerString(CommandSender sender, String name) {
		// matchPlayer can return several partial matches; only an unambiguous single match is
		// resolved to its full name.
		List<Player> matchedPlayers = this.getServer().matchPlayer(name);
		if (matchedPlayers.size() == 1)
			return matchedPlayers.get(0).getName();
		// With offline changes allowed, the typed name is used as given, including when several
		// online players matched.
		if (this.getConfig().getBoolean("general.allow-offline-changes"))
			return name;
		sender.sendMessage(ChatColor.RED + "This player is not online.");
		// A null return makes run skip the change; the sender has already been told why.
		return null;
	}

	// Main command handler
	public boolean onCommand(CommandSender sender, Command command,
			String commandLabel, String[] args) {
		String commandName = command.getName().toLowerCase();

		if (commandName.equalsIgnoreCase("pexrank")) {
			// Any argument count other than two prints usage; senders that are not players get it
			// in the server log instead of a message.
			if (args.length != 2) {
				if (sender instanceof Player)
					sender.sendMessage(ChatColor.RED + "Incorrect Usage: /"
							+ commandName + " <Name> <Rank>");
				else
					log.info("Incorrect Usage: /" + commandName + " <Name> <Rank>");
			} else
				setRank(sender, args[0], args[1]);
		}
		if (commandName.equalsIgnoreCase("pexrankreload"))
			reload(sender);

		// Returning true tells Bukkit the command was handled, so it shows no usage text of its own.
		return true;
	}

	// Decides which rank function to run depending on who sent the command and
	// permissions.
	public void setRank(CommandSender sender, String name, String rank) {
		if (sender instanceof Player) {
			// Players need "pexrank.<rank>" as typed, in lower case with underscores kept, or
			// "pexrank.*"; the console is never checked.
			if (hasRankPermission(sender, rank))
				run(sender, name, rank);
			else
				// PEXHandler lets an op rank unless general.deny-ops is true, and refuses others.
				handler.setRank(sender, name, rank);
		} else
			run(sender, name, rank);
	}

	// The rank command that is used for changing ranks.
	public void run(CommandSender sender, String name, String rank) {
		name = getPlayerString(sender, name);
		// An exception from the lookup or group change is reported to the sender.
		try {
			if (name != null && !name.isEmpty()) {
				// Underscores stand in for spaces so a multi-word group name fits in one command
				// argument, e.g. "Head_Admin" becomes "Head Admin".
				rank = rank.replace("_", " ");
				PermissionManager pex = PermissionsEx.getPermissionManager();
				// The user's existing groups are all replaced by this single group rather than
				// added to.
				PermissionGroup[] groups = new PermissionGroup[] { pex
						.getGroup(rank) };
				pex.getUser(name).setGroups(groups);
				broadcast(sender, rank, name);
				logChanges(sender.getName(), rank, name);
			}
		} catch (Exception e) {
			sender.sendMessage(ChatColor.RED + "[PEXRank] Error: " + e.getMessage());
		}
	}

	// Broadcasts the rank change to the server if enabled in the config,
	// otherwise tells the sending player or writes it to the log for console.
	public void broadcast(CommandSender sender, String group, String name) {
		FileConfiguration cfg = getConfig();
		String message = cfg.getString("broadcast.message");

		// The group already had underscores replaced in run, so this only matters for other
		// callers.
		group = group.replace("_", " ");
		message = message.replace("[Player]", name);
		message = message.replace("[Rank]", group);
		// "&" becomes the section sign so colour codes written in the config message take effect.
		message = message.replace("&", "\u00a7");

		if (cfg.getBoolean("broadcast.changes"))
			getServer().broadcastMessage(
					ChatColor.YELLOW + "[PEXRank] " + ChatColor.BLUE + message);
		else if (sender instanceof Player)
			sender.sendMessage(ChatColor.YELLOW + "[PEXRank] " + ChatColor.BLUE
					+ message);
		else
			log.info("[PEXRank]" + message);
	}

	// Command "/pexrankreload" reloads the configuration file.
	public void reload(CommandSender sender) {
		if (sender instanceof Player) {
			// The reload permission also accepts "pexrank.*".
			if (hasReload((Player) sender)) {
				this.reloadConfig();
				sender.sendMessage(ChatColor.YELLOW + "[PEXRank] "
						+ ChatColor.GREEN + "Reloaded config successfully.");
			} else
				noPerms(sender);
		} else {
			this.reloadConfig();
			log.info("[PEXRank] Reloaded config successfully.");
		}
	}

	public void logChanges(String ranker, String rank, String ranked) {
		FileConfiguration cfg = getConfig();
		if (cfg.getBoolean("general.log-changes")) {
			try {
				// The log file opens in append mode so earlier entries are kept across changes and
				// restarts.
				FileWriter fstream = new FileWriter(this.getDataFolder()
						+ File.separator + "log.txt", true);
				BufferedWriter out = new BufferedWriter(fstream);
				DateFormat dateFormat = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss");
				Date date = new Date();
				out.append("On: " + dateFormat.format(date) + " " + ranker
						+ " made " + ranked + " a(n) " + rank + "!" + "\n");
				// Closing the buffered writer flushes the line and closes the underlying
				// FileWriter.
				out.close();
			} catch (Exception e) {
				// A failed log write is reported on stderr and does not undo the rank change.
				System.err.println("Error: " + e.getMessage());
			}
		}
	}

	public void noPerms(CommandSender sender) {
		sender.sendMessage(ChatColor.RED
				+ "[PEXRank] You do not have permission for this command.");
	}

	// Returns the PEXRank that the server enabled.
	public static PEXRank getPlugin() {
		return plugin;
	}

	// Returns the PermissionsEx permission manager.
	public PermissionManager getPex() {
		return PermissionsEx.getPermissionManager();
	}

	// Permission enable check.
	private void setupPermissions() {
		if (getServer().getPluginManager().isPluginEnabled("PermissionsEx")) {
			log.info("[PEXRank] Found PermissionsEx and ready to enable");
			// Called before loadConfiguration, so disabling here still lets the config load and
			// save run afterwards.
			setEnabled(true);
		} else {
			log.severe("[PEXRank] PermissionsEx not detected, disabling PEXRank");
			setEnabled(false);
		}
	}

	// Is the player allowed to reload the configuration file?
	public boolean hasReload(Player player) {
		if (!player.hasPermission("pexrank.reload")
				&& !player.hasPermission("pexrank.*"))
			return false;
		return true;
	}

	// Is the player allowed to use the specified rank?
	public boolean hasRankPermission(CommandSender sender, String group) {
		String perms = "pexrank." + group.toLowerCase();
		if (!sender.hasPermission(perms) && !sender.hasPermission("pexrank.*"))
			return false;
		return true;
	}

	// Method for loading the configuration.
	public void loadConfiguration() {
		FileConfiguration cfg = this.getConfig();
		FileConfigurationOptions cfgOptions = cfg.options();

		cfg.addDefault("broadcast.changes", true);
		cfg.addDefault("broadcast.message", "[Player] is now a(n) [Rank]!");

		cfg.addDefault("general.log-changes", false);
		cfg.addDefault("general.allow-offline-changes", true);

		// Defaults are copied into the saved file so missing keys are written out while values
		// already there are kept.
		cfgOptions.copyDefaults(true);
		cfgOptions
				.header("Default Config for PEXRank. Use to configure options for PEXRank.");
		cfgOptions.copyHeader(true);

		this.saveConfig();
	}
}
