/*
 * Sends a usage report for the plug-in to a metrics site every 15 minutes. The constructor loads
 * or creates the settings file with this server's guid and must run first. start reads the opt-out
 * from it and schedules post, which builds one JSON report and sends it.
 */
package com.github.veldetor.simpleseasons.Misc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONObject;

public class MetricsLite {
	
	private static final Logger log = Logger.getLogger("Minecraft");
	
	private final JavaPlugin plugin;
	private final YamlConfiguration config;
	
	// plugins/PluginMetrics/config.yml holds the opt-out and this server's guid; it is written when
	// absent.
	public MetricsLite(JavaPlugin plugin) throws IOException {
		
		this.plugin = plugin;
		File file = new File(plugin.getDataFolder().getParentFile(), "PluginMetrics/config.yml");
		config = YamlConfiguration.loadConfiguration(file);
		
		// A missing file loads as empty, so guid is null and defaults are written. A file that has
		// a guid is left as it is, but one with an opt-out and no guid has its opt-out reset to
		// false.
		if (config.getString("guid") == null) {
			config.set("opt-out", false);
			config.set("guid", UUID.randomUUID().toString());
			config.save(file);
		}
		
	}
	
	public boolean start() {
		
		if (config.getBoolean("opt-out")) {
			return false;
		}
		
		// The first report goes after 1 second, then one every 15 minutes (18000 ticks), off the main
		// thread.
		plugin.getServer().getScheduler().scheduleAsyncRepeatingTask(plugin, new Runnable() {
			public void run() {
				post();
			}
		}, 20L, 18000L);
		
		return true;
		
	}
	
	// Posts the report to the system property simpleseasons.metrics, or the real metrics service.
	@SuppressWarnings("unchecked")
	private void post() {
		
		JSONObject report = new JSONObject();
		report.put("guid", config.getString("guid"));
		report.put("plugin_version", plugin.getDescription().getVersion());
		report.put("server_version", plugin.getServer().getVersion());
		report.put("players_online", plugin.getServer().getOnlinePlayers().size());
		
		try {
			String site = System.getProperty("simpleseasons.metrics", "http://report.mcstats.org");
			// URLEncoder turns spaces into '+', so a plug-in named "Simple Seasons" would post to
			// /plugin/Simple+Seasons.
			HttpURLConnection connection = (HttpURLConnection) new URL(site + "/plugin/" + URLEncoder.encode(plugin.getDescription().getName(), "UTF-8")).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(report.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status but 200 is turned into an IOException, so it gets the same warning as a
			// failed connection. The response body is never read.
			if (connection.getResponseCode() != 200) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
		} catch (IOException e) {
			// A failure is only logged, so the repeating task keeps running and the next report
			// tries again.
			log.warning("[Metrics] Report failed: " + e);
		}
		
	}
	
}
