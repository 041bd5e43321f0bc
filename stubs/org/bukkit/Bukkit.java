// Stand-in for the Bukkit API (the host, not rebuilt): the static door to the running server.
package org.bukkit;

import java.util.List;

public final class Bukkit {
	
	static Server server;
	
	public static Server getServer() {
		return server;
	}
	
	public static List<World> getWorlds() {
		return server.getWorlds();
	}
	
}
