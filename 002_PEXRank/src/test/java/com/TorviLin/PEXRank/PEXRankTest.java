package com.TorviLin.PEXRank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.tehkode.permissions.PermissionGroup;
import ru.tehkode.permissions.bukkit.PermissionsEx;
import standin.StandInServer;

// Each test starts the stand-in server, which enables PEXRank from plugin.yml, and types commands into it.
public class PEXRankTest {
	@Rule
	public TemporaryFolder plugins = new TemporaryFolder();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;

	private void start(boolean withPermissionsEx, String... players) throws Exception {
		server = new StandInServer(new PrintStream(out, true, StandardCharsets.UTF_8), plugins.getRoot(),
				withPermissionsEx, players);
	}

	// Runs one line and returns what it printed.
	private String type(String line) {
		out.reset();
		server.dispatch(line);
		return out.toString(StandardCharsets.UTF_8);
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
}
