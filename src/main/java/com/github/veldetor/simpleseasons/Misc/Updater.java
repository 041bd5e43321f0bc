/*
 * Asks a release site for a project's newest file on a worker thread that the constructor starts
 * at once. The worker either compares that file's name with the plug-in's version or downloads the
 * file. It writes result and latestName, and the getters join the thread before reading them. A
 * caller therefore blocks until the query, and any download, has finished or timed out.
 */
package com.github.veldetor.simpleseasons.Misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Updater {
	
	public enum UpdateType { NO_DOWNLOAD, NO_VERSION_CHECK }
	
	public enum UpdateResult { SUCCESS, NO_UPDATE, FAIL, UPDATE_AVAILABLE }
	
	private static final Logger log = Logger.getLogger("Minecraft");
	
	private final Thread thread;
	/**
	 * Starts as FAIL, so any exception in the worker leaves FAIL. Only a path that runs to its end
	 * sets NO_UPDATE, UPDATE_AVAILABLE or SUCCESS.
	 */
	private UpdateResult result = UpdateResult.FAIL;
	private String latestName;
	
	// Asks the release site for the project's files in a thread of its own. NO_DOWNLOAD only compares
	// the newest file's version with the plug-in's; NO_VERSION_CHECK downloads the newest file into the
	// server's update folder under the plug-in file's name. The site is the system property
	// simpleseasons.releaseSite, or the real one.
	public Updater(final JavaPlugin plugin, final int projectId, final File file, final UpdateType type, final boolean announce) {
		
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					String site = System.getProperty("simpleseasons.releaseSite", "https://api.curseforge.com");
					JSONArray files = (JSONArray) new JSONParser().parse(new InputStreamReader(open(site + "/servermods/files?projectIds=" + projectId), StandardCharsets.UTF_8));
					// An empty list makes get(-1) throw, and the result stays FAIL.
					JSONObject latest = (JSONObject) files.get(files.size() - 1); //newest last
					latestName = (String) latest.get("name");
					
					if (type == UpdateType.NO_DOWNLOAD) {
						// Matching is by suffix only. With version 1.5, "Simple Seasons v1.5"
						// gives NO_UPDATE, while "Simple Seasons v1.6" gives UPDATE_AVAILABLE. So
						// would an older release listed last.
						result = latestName.endsWith(" v" + plugin.getDescription().getVersion()) ? UpdateResult.NO_UPDATE : UpdateResult.UPDATE_AVAILABLE;
					} else {
						File folder = plugin.getServer().getUpdateFolderFile();
						folder.mkdirs();
						if (announce) {
							log.info("[" + plugin.getDescription().getName() + "] Downloading " + latestName);
						}
						try (InputStream in = open((String) latest.get("downloadUrl"))) {
							// The file is saved under the running plug-in file's name, not the
							// release's, and replaces any earlier download there.
							Files.copy(in, new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
						if (announce) {
							log.info("[" + plugin.getDescription().getName() + "] Downloaded " + latestName + " into " + folder);
						}
						result = UpdateResult.SUCCESS;
					}
				} catch (Exception e) { //no answer, bad JSON or no files
					log.warning("[" + plugin.getDescription().getName() + "] Update check failed: " + e);
				}
			}
		});
		thread.start();
		
	}
	
	private static InputStream open(String url) throws IOException {
		
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		return connection.getInputStream();
		
	}
	
	public UpdateResult getResult() {
		
		waitForThread();
		return result;
		
	}
	
	public String getLatestName() {
		
		waitForThread();
		return latestName;
		
	}
	
	private void waitForThread() {
		
		try {
			// If the caller is interrupted, it returns early with the flag set again. The getters
			// may then give FAIL and null before the worker has finished.
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
	}
	
}
