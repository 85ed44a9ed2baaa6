package com.TorviLin.PEXRank;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import ru.tehkode.permissions.PermissionGroup;
import ru.tehkode.permissions.PermissionManager;

public class PEXHandler {
    /**
     * Uses the shared server logger named "Minecraft".
     */
    final static Logger log = Logger.getLogger("Minecraft");
    /**
     * Static and set through setPlugin; every method here reads config through it, so it must be
     * set first.
     */
    public static Plugin plugin;
    public static PermissionManager pex;

    public void setPlugin(Plugin p) {
        plugin = p;
    }
    /**
     * @param player The player who issued the command
     * @param group The group to be checking
     * @return true is they have permission else false
     */
    public boolean hasPermissions(Player player, String group){
        // The permission node uses the rank after underscores become spaces and it is lowercased,
        // e.g. "Super_Mod" checks "pexrank.super mod".
        String perms = "pexrank."+group.toLowerCase();
        return player.hasPermission(perms) || player.hasPermission("pexrank.*");
    }

    /**
     * Sends broadcast message if enabled in config else sends to the sender
     * @param player The player who issued the command
     * @param name The player who was ranked
     */
    public void broadcast(CommandSender player, String group, String name) {
        FileConfiguration cfg = plugin.getConfig();
        String message = cfg.getString("broadcast.message");
        group = group.replace("_", " ");//replaces _ with a space
        message = message.replace("[Player]", name);
        message = message.replace("[Rank]", group);
        // Turns "&" into the section sign so color codes written in the config, e.g. "&c", show as
        // color in chat.
        message = message.replace("&", "§");
        if(cfg.getBoolean("broadcast.changes"))plugin.getServer().broadcastMessage(ChatColor.YELLOW + "[PEXRank] " + ChatColor.BLUE + message);
        else player.sendMessage(ChatColor.YELLOW+"[PEXRank] "+ChatColor.BLUE+message);
    }

    /**
     * @param name The player who was ranked
     * Makes the broadcast message, or logs it if broadcasting is disabled
     */
    public void serverBroadcast(String group, String name) {
        FileConfiguration cfg = plugin.getConfig();
        String message = cfg.getString("broadcast.message");
        group = group.replace("_", " ");
        message = message.replace("[Player]", name);
        message = message.replace("[Rank]", group);
        message = message.replace("&", "§");
        if(cfg.getBoolean("broadcast.changes"))plugin.getServer().broadcastMessage(ChatColor.YELLOW + "[PEXRank] " + ChatColor.BLUE + message);
        else log.log(Level.INFO, "[PEXRank] {0}", message);
    }

    /**
     * Logs all changes if logging is enabled
     * @param ranker The player who ranked
     * @param rank The rank they gave to whoever
     * @param ranked The player who was ranked
     */
    public void logChanges(String ranker, String rank, String ranked){
        FileConfiguration cfg = plugin.getConfig();
        // The file is opened in append mode and each call adds one line, for example "On:
        // 2024/01/02 03:04:05 Admin made Bob a(n) Mod!".
        if(cfg.getBoolean("general.log-changes")) {
            try{
                FileWriter fstream = new FileWriter(plugin.getDataFolder() + File.separator+ "log.txt",true);
                BufferedWriter out = new BufferedWriter(fstream);
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date();
                out.append("On: " + dateFormat.format(date) + " " + ranker + " made "+ranked+" a(n) " + rank + "!\n");
                out.close();
            } catch (Exception e) {
                System.err.println("Error: " + e.getMessage());
            }
        }
    }

    public void setRank(CommandSender sender, String name, String rank) {
        FileConfiguration cfg = plugin.getConfig();//Load configuration file
        rank = rank.replace("_", " ");//Replace all underscores with spaces
        pex = PEXRank.getPlugin().getPex();//Gets the manager through the enabled PEXRank
        // The user's groups are replaced by this single group, which removes every other group
        // they held.
        PermissionGroup[] groups = {pex.getGroup(rank)};//New array of groups
        Player player = null;
        if (sender instanceof Player) {//If a player instead of automation
            player = ((Player) sender);//Convert sender to a player
            if(hasPermissions(player, rank)) {//Check for permission
                pex.getUser(name).setGroups(groups);//If permission then set the group
                broadcast(player, rank, name);//Broadcast if enabled
                logChanges(sender.getName(), rank, name);//Log changes if enabled
            } else {//No Permission
                // Ops without the node may still rank unless general.deny-ops is true.
                if(!player.isOp()) player.sendMessage(ChatColor.RED + "[PEXRank] You do not have permission for this command.");//Send fail message if no op
                else {
                    if(cfg.getBoolean("general.deny-ops")) {//Check for super opping
                        player.sendMessage(ChatColor.RED + "[PEXRank] You do not have permission for this command.");//Super Opping true
                    } else {
                        pex.getUser(name).setGroups(groups);//Super Opping false
                        broadcast(player, rank, name);
                        logChanges(sender.getName(), rank, name);
                    }
                }
            }
        } else {
            pex.getUser(name).setGroups(groups);//Set the rank now
            serverBroadcast(rank, name);
        }
    }
}
