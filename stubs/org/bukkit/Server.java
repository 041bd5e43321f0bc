// Stand-in for the Bukkit server (the host program, not rebuilt). main does the host's part: it
// loads the plug-in that plugin.yml names, enables it, runs 20 ticks a second and reads console
// lines, until `stop` disables it.
package org.bukkit;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	
	private final File pluginsFolder;
	private final List<World> worlds = Arrays.asList(new World("world"), new World("world_nether"));
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager();
	private final CommandSender console = message -> System.out.println(message);
	private JavaPlugin plugin;
	
	public Server(File folder) {
		pluginsFolder = new File(folder, "plugins");
		Bukkit.server = this;
	}
	
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		server.load();
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine()) {
				lines.add(in.nextLine());
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		System.out.println("Lines: ss ARGS, join NAME [op] [WORLD], as NAME ss ARGS, time set N, stop");
		while (true) {
			try {
				for (String line = lines.poll(); line != null; line = lines.poll()) {
					if (!server.console(line)) {
						System.exit(0);
					}
				}
				server.tick();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Thread.sleep(50);
		}
	}
	
	public JavaPlugin load() throws ReflectiveOperationException {
		Map<String, Object> yml = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new PluginDescriptionFile(yml), new File(pluginsFolder, (String) yml.get("name")));
		plugin.onEnable();
		return plugin;
	}
	
	// Runs one console line; false once the server has stopped.
	public boolean console(String line) throws ReflectiveOperationException {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("stop")) {
			plugin.onDisable();
			return false;
		} else if (words[0].equals("join")) {
			String world = words.length > 2 && !words[words.length - 1].equals("op") ? words[words.length - 1] : "world";
			Player player = new Player(words[1], getWorlds().stream().filter(w -> w.getName().equals(world)).findFirst().get(), Arrays.asList(words).indexOf("op") > 1);
			players.put(words[1], player);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (words[0].equals("as")) {
			plugin.onCommand(players.get(words[1]), new Command(words[2]), words[2], Arrays.copyOfRange(words, 3, words.length));
		} else if (words[0].equals("time")) {
			worlds.forEach(w -> w.setTime(Long.parseLong(words[2])));
		} else {
			plugin.onCommand(console, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
		}
		return true;
	}
	
	public void tick() {
		scheduler.tick();
		worlds.forEach(w -> w.setTime(w.getTime() + 1));
	}
	
	public List<World> getWorlds() {
		return worlds;
	}
	
	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}
	
	public BukkitScheduler getScheduler() {
		return scheduler;
	}
	
	public PluginManager getPluginManager() {
		return pluginManager;
	}
	
	public File getUpdateFolderFile() {
		return new File(pluginsFolder, "update");
	}
	
	/**
	 * A fixed string in this stub, unlike Bukkit, whose value names the running server's version.
	 */
	public String getVersion() {
		return "stand-in server";
	}
	
	/**
	 * In this stub every player and the console get the message with no permission check. In
	 * Bukkit only holders of the user broadcast permission receive it.
	 */
	public int broadcastMessage(String message) {
		console.sendMessage(message);
		players.values().forEach(p -> p.sendMessage(message));
		return players.size();
	}
	
}
