package com.TorviLin.PEXRank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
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
	private static final StringBuilder log = new StringBuilder();
	static {
		minecraft.addHandler(new Handler() {
			public void publish(LogRecord record) {
				log.append(record.getMessage()).append('\n');
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	@Rule
	public TemporaryFolder plugins = new TemporaryFolder();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;

	private void start(boolean withPermissionsEx, String... players) throws Exception {
		log.setLength(0);
		server = new StandInServer(new PrintStream(out, true, StandardCharsets.UTF_8), plugins.getRoot(),
				withPermissionsEx, players);
	}

	// Runs one line and returns what it printed.
	private String type(String line) {
		out.reset();
		server.dispatch(line);
		return out.toString(StandardCharsets.UTF_8);
	}

	private Path config() {
		return plugins.getRoot().toPath().resolve("PEXRank/config.yml");
	}

	private void edit(String from, String to) throws IOException {
		Files.writeString(config(), Files.readString(config()).replace(from, to));
	}

	private String[] groups(String user) {
		return Arrays.stream(PermissionsEx.getPermissionManager().getUser(user).getGroups())
				.map(PermissionGroup::getName).toArray(String[]::new);
	}

	@Test
	public void consoleRanksPlayerToOneGroupAndBroadcastsIt() throws Exception {
		start(true, "Builder");
		type("/pexrank Builder Mod");
		String printed = type("/pexrank Builder Head_Admin");
		assertArrayEquals(new String[] { "Head Admin" }, groups("Builder"));
		assertTrue(printed, printed.contains("[broadcast] \u00a7e[PEXRank] \u00a79Builder is now a(n) Head Admin!"));
	}

	@Test
	public void enablingWritesConfigWithHeaderAndFiveDefaultsAndDisablingIsLogged() throws Exception {
		start(true);
		String config = Files.readString(config());
		assertTrue(config, config.startsWith("# Default Config for PEXRank. Use to configure options for PEXRank.\n"));
		assertEquals(Map.of("broadcast", Map.of("changes", true, "message", "[Player] is now a(n) [Rank]!"),
				"general", Map.of("log-changes", false, "allow-offline-changes", true, "deny-ops", false)),
				new Yaml().load(config));
		assertTrue(log.toString(), log.indexOf("Found PermissionsEx") >= 0 && log.indexOf("PEXRank Enabled!") >= 0);
		server.stop();
		assertTrue(log.toString(), log.indexOf("[PEXRank] Is disabled.") >= 0);
	}

	@Test
	public void playerWithoutNodeIsRefusedButOpRanksUnlessDenyOps() throws Exception {
		start(true, "Owner=op", "Guest", "Builder");
		String refusal = "\u00a7c[PEXRank] You do not have permission for this command.";
		assertTrue(type("Guest: /pexrank Builder Admin").contains("[to Guest] " + refusal));
		assertArrayEquals(new String[0], groups("Builder"));
		type("Owner: /pexrank Builder Mod");
		assertArrayEquals(new String[] { "Mod" }, groups("Builder"));
		edit("deny-ops: false", "deny-ops: true");
		type("/pexrankreload");
		assertTrue(type("Owner: /pexrank Builder Admin").contains("[to Owner] " + refusal));
		assertArrayEquals(new String[] { "Mod" }, groups("Builder"));
	}
}
