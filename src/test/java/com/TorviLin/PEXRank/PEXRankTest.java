/*
 * Drives PEXRank end to end through StandInServer. `start` builds a server with the given online
 * players and, optionally, PermissionsEx. `type` dispatches one line and returns what the server
 * printed, and `groups` reads a user's group names back from the PermissionsEx manager. Config
 * changes go through `edit`, which rewrites config.yml as text and takes effect only after
 * `/pexrankreload`, while plugin log messages collect in the shared `log`. Call `start` before any
 * other helper, since it enables the plugin that writes config.yml.
 */
package com.TorviLin.PEXRank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

import ru.tehkode.permissions.PermissionGroup;
import ru.tehkode.permissions.bukkit.PermissionsEx;
import standin.StandInServer;

// Each test starts the stand-in server, which enables PEXRank from plugin.yml, and types commands into it.
public class PEXRankTest {
	private static final Logger minecraft = Logger.getLogger("Minecraft");
	/**
	 * Static and fed by one handler for the whole run, so `start` clears it to keep each test's
	 * assertions to its own messages.
	 */
	private static final StringBuilder log = new StringBuilder();
	static {
		minecraft.addHandler(new Handler() {
			public void publish(LogRecord record) {
				// Only the message text is kept, without level or logger name, so assertions match
				// plain substrings.
				log.append(record.getMessage()).append('\n');
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	/**
	 * Each test gets a fresh plugins folder, so a config.yml edited in one test never reaches
	 * another; PEXRank's data folder is PEXRank under it.
	 */
	@Rule
	public TemporaryFolder plugins = new TemporaryFolder();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;

	private void start(boolean withPermissionsEx, String... players) throws Exception {
		log.setLength(0);
		// The constructor enables the plugins at once, so config.yml already exists when `start`
		// returns.
		server = new StandInServer(new PrintStream(out, true, StandardCharsets.UTF_8), plugins.getRoot(),
				withPermissionsEx, players);
	}

	// Runs one line and returns what it printed.
	private String type(String line) {
		// Cleared first so the result holds only this line's output, for example "[to Guest] ..."
		// or "[broadcast] ..." lines.
		out.reset();
		server.dispatch(line);
		return out.toString(StandardCharsets.UTF_8);
	}

	private Path config() {
		return plugins.getRoot().toPath().resolve("PEXRank/config.yml");
	}

	private void edit(String from, String to) throws IOException {
		// A plain text replace: if `from` is absent the file is left unchanged and the later
		// assertion fails instead.
		Files.writeString(config(), Files.readString(config()).replace(from, to));
	}

	private String[] groups(String user) {
		// Valid only after `start(true, ...)`, since the manager exists only once PermissionsEx is
		// enabled; an unknown user gives an empty array.
		return Arrays.stream(PermissionsEx.getPermissionManager().getUser(user).getGroups())
				.map(PermissionGroup::getName).toArray(String[]::new);
	}

	@Test
	public void consoleRanksPlayerToOneGroupAndBroadcastsIt() throws Exception {
		start(true, "Builder");
		type("/pexrank Builder Mod");
		// Ranking to Mod first shows that a new rank replaces the groups rather than adding one;
		// the typed Head_Admin becomes the group "Head Admin".
		String printed = type("/pexrank Builder Head_Admin");
		assertArrayEquals(new String[] { "Head Admin" }, groups("Builder"));
		assertTrue(printed, printed.contains("[broadcast] \u00a7e[PEXRank] \u00a79Builder is now a(n) Head Admin!"));
	}

	@Test
	public void enablingWritesConfigWithHeaderAndFiveDefaultsAndDisablingIsLogged() throws Exception {
		start(true);
		String config = Files.readString(config());
		assertTrue(config, config.startsWith("# Default Config for PEXRank. Use to configure options for PEXRank.\n"));
		// `Map.equals` ignores key order, so this checks values and nesting only; the header is
		// checked separately.
		assertEquals(Map.of("broadcast", Map.of("changes", true, "message", "[Player] is now a(n) [Rank]!"),
				"general", Map.of("log-changes", false, "allow-offline-changes", true, "deny-ops", false)),
				new Yaml().load(config));
		assertTrue(log.toString(), log.indexOf("Found PermissionsEx") >= 0 && log.indexOf("PEXRank Enabled!") >= 0);
		server.stop();
		assertTrue(log.toString(), log.indexOf("[PEXRank] Is disabled.") >= 0);
	}

	@Test
	public void playerWithoutNodeIsRefusedButOpRanksUnlessDenyOps() throws Exception {
		// `Owner=op` makes Owner an operator with no nodes; Guest and Builder have no nodes at
		// all.
		start(true, "Owner=op", "Guest", "Builder");
		String refusal = "\u00a7c[PEXRank] You do not have permission for this command.";
		assertTrue(type("Guest: /pexrank Builder Admin").contains("[to Guest] " + refusal));
		assertArrayEquals(new String[0], groups("Builder"));
		type("Owner: /pexrank Builder Mod");
		assertArrayEquals(new String[] { "Mod" }, groups("Builder"));
		edit("deny-ops: false", "deny-ops: true");
		// The edit only changes the file; the plugin sees it after this reload.
		type("/pexrankreload");
		assertTrue(type("Owner: /pexrank Builder Admin").contains("[to Owner] " + refusal));
		assertArrayEquals(new String[] { "Mod" }, groups("Builder"));
	}

	@Test
	public void withoutPermissionsExPluginEndsDisabledAndItsCommandsAreRefused() throws Exception {
		start(false, "Builder");
		assertFalse(server.isPluginEnabled("PEXRank"));
		assertTrue(log.toString(), log.indexOf("Is disabled.") >= 0 && log.indexOf("PEXRank Disabled!") >= 0);
		// Even with the plugin ending disabled, config.yml is still written.
		assertTrue(Files.exists(config()));
		assertTrue(type("/pexrank Builder Mod").contains("disabled"));
	}

	@Test
	public void playerWithNodeRanksCompletedNameAndWithoutBroadcastOnlySenderIsTold() throws Exception {
		// `hasPermission` on these senders matches nodes exactly, so Boss holds only the literal
		// node `pexrank.*`.
		start(true, "Keeper=pexrank.head_admin", "Boss=pexrank.*", "Builder");
		type("Keeper: /pexrank Builder Head_Admin");
		assertArrayEquals(new String[] { "Head Admin" }, groups("Builder"));
		edit("changes: true", "changes: false");
		type("/pexrankreload");
		// "buil" is not an exact name, so `matchPlayer`'s case-insensitive substring match
		// completes it to Builder.
		String printed = type("Boss: /pexrank buil Mod");
		assertArrayEquals(new String[] { "Mod" }, groups("Builder"));
		assertEquals("[to Boss] \u00a7e[PEXRank] \u00a79Builder is now a(n) Mod!", printed.lines().findFirst().get());
		assertFalse(printed, printed.contains("[broadcast]"));
		type("/pexrank Builder Admin");
		// With broadcasts off, the console's change shows up in the log, with no space after the
		// tag.
		assertTrue(log.toString(), log.indexOf("[PEXRank]Builder is now a(n) Admin!") >= 0);
	}

	@Test
	public void unmatchedNameIsUsedAsTypedOnlyWhileOfflineChangesAreAllowed() throws Exception {
		start(true, "Builder");
		// Ghost is not online, so no player matches and the name is used exactly as typed.
		type("/pexrank Ghost Mod");
		assertArrayEquals(new String[] { "Mod" }, groups("Ghost"));
		edit("allow-offline-changes: true", "allow-offline-changes: false");
		type("/pexrankreload");
		assertTrue(type("/pexrank Nobody Mod").contains("This player is not online."));
		assertArrayEquals(new String[0], groups("Nobody"));
	}

	@Test
	public void wrongArgumentCountShowsUsageToPlayer() throws Exception {
		start(true, "Keeper=pexrank.*");
		// Only one argument is given, so the usage text from plugin.yml is sent to the player.
		assertTrue(type("Keeper: /pexrank Builder").contains("[to Keeper] \u00a7cIncorrect Usage: /pexrank <Name> <Rank>"));
	}

	@Test
	public void reloadNeedsNodeAndAppliesEditedConfig() throws Exception {
		start(true, "Admin=pexrank.reload", "Guest", "Builder");
		edit("[Player] is now a(n) [Rank]!", "&c[Player] became [Rank]");
		assertTrue(type("Guest: /pexrankreload").contains("You do not have permission for this command."));
		// Edited but not yet reloaded, so the old message is still in use.
		assertTrue(type("/pexrank Builder Mod").contains("Builder is now a(n) Mod!"));
		assertTrue(type("Admin: /pexrankreload").contains("[to Admin] \u00a7e[PEXRank] \u00a7aReloaded config successfully."));
		// The `&c` in the message becomes the red colour code, placed after the blue one that
		// starts every message.
		assertTrue(type("/pexrank Builder Mod").contains("\u00a79\u00a7cBuilder became Mod"));
	}

	@Test
	public void changesAreAppendedToLogFileOnlyWhenEnabled() throws Exception {
		start(true, "Builder");
		Path logFile = plugins.getRoot().toPath().resolve("PEXRank/log.txt");
		type("/pexrank Builder Member");
		assertFalse(Files.exists(logFile));
		edit("log-changes: false", "log-changes: true");
		type("/pexrankreload");
		type("/pexrank Builder Mod");
		type("/pexrank Builder Admin");
		List<String> lines = Files.readAllLines(logFile);
		// The Member change was made while logging was off, so only Mod and Admin are recorded,
		// each with a yyyy/MM/dd HH:mm:ss timestamp.
		assertEquals(2, lines.size());
		assertTrue(lines.get(1), lines.get(1).matches("On: \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d CONSOLE made Builder a\\(n\\) Admin!"));
	}
}
