/*
 * Runs SimpleSeasons end to end by feeding console lines and ticks to a Server and checking what
 * was printed to System.out, which each test captures. One release site, started once for the
 * class, takes both the updater queries and the metrics posts through two system properties. Each
 * test gets its own temporary folder and Server. The helpers edit YAML on disk and publish
 * releases, and they clear the capture before each batch of lines or ticks.
 */
package com.github.veldetor.simpleseasons;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.github.veldetor.simpleseasons.Misc.Updater;

import releasesite.ReleaseSite;

// Each test runs SimpleSeasons in the stand-in server, with the release site and metrics stand-in on
// loopback.
class SimpleSeasonsTest {
	
	/**
	 * Milliseconds per day, since season start and end are kept in milliseconds.
	 */
	static final long DAY = 86400000L;
	static File site;
	static String host;
	
	@TempDir
	File dir;
	/**
	 * Also collects output printed by other threads, such as the metrics post. This is why some
	 * tests poll it with waitFor.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final PrintStream stdout = System.out;
	Server server;
	
	@BeforeAll
	static void startSite(@TempDir File folder) throws IOException {
		site = folder;
		host = ReleaseSite.start(0, folder);
		// Updater and MetricsLite read these properties on every request, so setting them once
		// here sends every test's traffic to this one site.
		System.setProperty("simpleseasons.releaseSite", host);
		System.setProperty("simpleseasons.metrics", host);
	}
	
	@BeforeEach
	void captureConsole() {
		System.setOut(new PrintStream(out, true));
		// The new Server also becomes Bukkit.server, so static lookups see the newest instance.
		server = new Server(dir);
	}
	
	@AfterEach
	void restoreConsole() {
		System.setOut(stdout);
	}
	
	SimpleSeasons enable() throws Exception {
		return (SimpleSeasons) server.load();
	}
	
	String run(String... lines) throws Exception {
		// Output that another thread prints after this call ends up in the next capture, or is
		// cleared by the next reset.
		out.reset();
		for (String line : lines) {
			server.console(line);
		}
		return out.toString();
	}
	
	String tick(int ticks) {
		out.reset();
		for (int i = 0; i < ticks; i++) {
			server.tick();
		}
		return out.toString();
	}
	
	/**
	 * Edits the file on disk only. A running plug-in sees the change after ss reload or a fresh
	 * enable.
	 */
	void set(String file, String path, Object value) throws IOException {
		YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dir, "plugins/" + file));
		config.set(path, value);
		config.save(new File(dir, "plugins/" + file));
	}
	
	/**
	 * Each jar's content is its own name, so "Simple Seasons v1.6" writes 19 bytes. The update
	 * test waits for that length.
	 */
	static void release(int project, String... names) throws IOException {
		File folder = new File(site, String.valueOf(project));
		folder.mkdirs();
		for (File old : folder.listFiles()) {
			old.delete();
		}
		for (String name : names) {
			Files.writeString(new File(folder, name + ".jar").toPath(), name);
		}
	}
	
	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, then asserts once more so that a condition
	 * still false fails the test.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}
	
	@Test
	void enableWritesDefaultsAndStartsSpringAtWeekOne() throws Exception {
		SimpleSeasons plugin = enable();
		YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dir, "plugins/SimpleSeasons/config.yml"));
		assertEquals("&eSummer", config.getString("Seasons.Summer.SeasonName"));
		assertEquals(0, plugin.seasonNumber.get("SimpleSeasonNumber"));
		assertEquals(1, plugin.seasonWeek.get("SimpleSeasonWeek"));
		// Spring's own 28 days, not the next season's 35
		assertEquals(28 * DAY, plugin.seasonEnd.get("SimpleSeasonEnd") - plugin.seasonBegan.get("SimpleSeasonBegan"));
	}
	
	@Test
	void seasonStateSurvivesDisableAndEnable() throws Exception {
		SimpleSeasons plugin = enable();
		plugin.seasonNumber.put("SimpleSeasonNumber", 2);
		plugin.seasonWeek.put("SimpleSeasonWeek", 3);
		long end = plugin.seasonEnd.get("SimpleSeasonEnd");
		// stop runs onDisable, which must write the state to disk. The new Server on the same
		// folder then has to read it back.
		run("stop");
		server = new Server(dir);
		plugin = enable();
		assertEquals(2, plugin.seasonNumber.get("SimpleSeasonNumber"));
		assertEquals(3, plugin.seasonWeek.get("SimpleSeasonWeek"));
		assertEquals(end, plugin.seasonEnd.get("SimpleSeasonEnd"));
	}
	
	@Test
	void commandListIsShownOutsideDisabledWorlds() throws Exception {
		enable();
		assertTrue(run("join alice", "as alice ss").contains("[alice] \u00A7d   /ss info"));
		// The test expects world_nether to be a disabled world, where ss prints nothing at all.
		assertEquals("", run("join bob world_nether", "as bob ss"));
		assertTrue(run("ss").startsWith("Simple Seasons commands:"));
	}
	
	@Test
	void infoGivesSeasonAndWeek() throws Exception {
		enable();
		assertTrue(run("join alice", "as alice ss info").contains("\u00A7aSpring\u00A7r, and it is \u00A7aWeek 1\u00A7r."));
		// Players get & codes turned into section-sign colours, while the console is shown the raw
		// &aSpring.
		assertTrue(run("ss info").contains("The current season is &aSpring, and it is week 1."));
	}
	
	@Test
	void reloadIsRefusedToPlayersAndAppliesEditsForAdmins() throws Exception {
		SimpleSeasons plugin = enable();
		assertTrue(run("join bob", "as bob ss reload").contains("You don't have permission"));
		set("SimpleSeasons/config.yml", "Seasons.Spring.SeasonName", "&cEarly Spring");
		assertTrue(run("join alice op", "as alice ss reload").contains("Configuration Reloaded!"));
		assertTrue(run("ss info").contains("&cEarly Spring"));
		assertEquals(plugin.seasonBegan.get("SimpleSeasonBegan"), plugin.getConfig().getLong("doNotModify.SeasonBegan"));
		set("SimpleSeasons/config.yml", "Seasons.Spring.SeasonName", "&dLate Spring");
		run("ss reload");
		assertTrue(run("ss info").contains("&dLate Spring"));
	}
	
	@Test
	void debugIsForAdminsAndTheConsole() throws Exception {
		enable();
		// split gives one more piece than there are matches, so 6 pieces mean five debug lines.
		assertEquals(6, run("join alice op", "as alice ss debug").split("\\[alice\\] \u00A7c\\[DEBUG\\]").length);
		assertEquals("", run("join bob", "as bob ss debug"));
		assertEquals(6, run("ss debug").split("\\[DEBUG\\]").length);
	}
	
	@Test
	void clockStartsNextSeasonAndBringsRain() throws Exception {
		SimpleSeasons plugin = enable();
		plugin.getConfig().set("Seasons.Summer.ChanceToRain", 100);
		// An end of 1 ms after the epoch is already past, so the next check moves to the next
		// season.
		plugin.seasonEnd.put("SimpleSeasonEnd", 1L);
		run("join alice", "time set 22000");
		assertTrue(tick(100).contains("[alice] \u00A7eSummer has arrived!"));
		assertEquals(1, plugin.seasonNumber.get("SimpleSeasonNumber"));
		// The new season uses Summer's 35 days.
		assertEquals(35 * DAY, plugin.seasonEnd.get("SimpleSeasonEnd") - plugin.seasonBegan.get("SimpleSeasonBegan"));
		String weather = tick(600);
		assertTrue(weather.contains("[world] storm true") && weather.contains("[world] thundering true"));
		// The weather must reach only the overworld, not world_nether.
		assertFalse(weather.contains("[world_nether]"));
	}
	
	@Test
	void afterTheFourthSeasonComesTheFirstWithItsOwnLength() throws Exception {
		SimpleSeasons plugin = enable();
		// Season 3 is the last, so the next step wraps to season 0.
		plugin.seasonNumber.put("SimpleSeasonNumber", 3);
		plugin.seasonEnd.put("SimpleSeasonEnd", 1L);
		tick(100);
		assertEquals(0, plugin.seasonNumber.get("SimpleSeasonNumber"));
		assertEquals(28 * DAY, plugin.seasonEnd.get("SimpleSeasonEnd") - plugin.seasonBegan.get("SimpleSeasonBegan"));
	}
	
	@Test
	void weekFollowsTimeSinceSeasonBegan() throws Exception {
		SimpleSeasons plugin = enable();
		// 8 days have passed, one full week, so the week becomes 2.
		plugin.seasonBegan.put("SimpleSeasonBegan", System.currentTimeMillis() - 8 * DAY);
		tick(100);
		assertEquals(2, plugin.seasonWeek.get("SimpleSeasonWeek"));
	}
	
	@Test
	void updateDownloadsNewestReleaseForAdminsAndTheConsole() throws Exception {
		release(80388, "Simple Seasons v1.5", "Simple Seasons v1.6");
		File jar = new File(dir, "plugins/update/SimpleSeasons.jar");
		enable();
		run("join bob", "as bob ss update");
		// bob is not an op, so no download should start. The fixed wait gives a wrongly started
		// one time to appear.
		Thread.sleep(500);
		assertFalse(jar.exists());
		run("join alice op", "as alice ss update");
		waitFor(() -> jar.exists() && jar.length() == 19);
		assertEquals("Simple Seasons v1.6", Files.readString(jar.toPath()));
		assertTrue(tick(200).contains("[alice] \u00A76Simple Seasons\u00A7a update has successfully completed."));
		jar.delete();
		run("ss update");
		waitFor(jar::exists);
	}
	
	@Test
	void adminIsToldOfNewerReleaseOnJoin() throws Exception {
		release(67983, "Simple Seasons v1.5", "Simple Seasons v1.6");
		enable();
		run("join alice op", "join bob");
		// The notice must come on exactly the 80th tick after the join: none in ticks 1 to 79,
		// then one on tick 80.
		assertFalse(tick(79).contains("Update Available"));
		String notice = tick(1);
		assertTrue(notice.contains("[alice] \u00A7a               <------- \u00A76Update Available"));
		assertFalse(notice.contains("[bob]"));
	}
	
	@Test
	void noNoticeWithoutNewerReleaseOrWithChecksOff() throws Exception {
		release(67983, "Simple Seasons v1.5");
		enable();
		run("join alice op");
		assertFalse(tick(80).contains("Update Available"));
		release(67983, "Simple Seasons v1.6");
		set("SimpleSeasons/config.yml", "checkForUpdates", false);
		// With checkForUpdates off after the reload, even the newer v1.6 gives carol no notice.
		run("ss reload", "join carol op");
		assertFalse(tick(80).contains("Update Available"));
	}
	
	@Test
	void failedQueryGivesFailedResult() throws Exception {
		SimpleSeasons plugin = enable();
		// Project 4242 has no release folder, so the query fails and the result stays FAIL. The
		// second query goes to port 1, where nothing answers.
		assertEquals(Updater.UpdateResult.FAIL, new Updater(plugin, 4242, new File(dir, "x.jar"), Updater.UpdateType.NO_DOWNLOAD, false).getResult());
		System.setProperty("simpleseasons.releaseSite", "http://127.0.0.1:1");
		try {
			assertEquals(Updater.UpdateResult.FAIL, new Updater(plugin, 67983, new File(dir, "x.jar"), Updater.UpdateType.NO_DOWNLOAD, false).getResult());
		} finally {
			// The property is restored so later tests still reach the site.
			System.setProperty("simpleseasons.releaseSite", host);
		}
	}
	
	@Test
	void metricsReportIsPostedUnlessOptedOut() throws Exception {
		enable();
		run("join alice");
		// MetricsLite schedules with a 20-tick delay, so the 20th tick sends the first report.
		tick(20);
		String guid = YamlConfiguration.loadConfiguration(new File(dir, "plugins/PluginMetrics/config.yml")).getString("guid");
		waitFor(() -> out.toString().contains(guid));
		assertTrue(out.toString().contains("[metrics] /plugin/SimpleSeasons {"));
		// The version comes from plugin.yml, and the one online player is alice.
		assertTrue(out.toString().contains("\"plugin_version\":\"1.5\"") && out.toString().contains("\"players_online\":1"));
		set("PluginMetrics/config.yml", "opt-out", true);
		server = new Server(dir);
		enable();
		// tick resets the capture, so the earlier guid is gone and any match would have to come
		// from a new post.
		tick(20);
		Thread.sleep(500);
		assertFalse(out.toString().contains(guid));
	}
	
}
