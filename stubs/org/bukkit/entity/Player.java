// Stand-in for the Bukkit API (the host, not rebuilt): a player in a world. Only default-op
// permissions exist here, so an op holds every permission and no one else holds any.
package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	
	private final String name;
	private final World world;
	private final boolean op;
	
	public Player(String name, World world, boolean op) {
		this.name = name;
		this.world = world;
		this.op = op;
	}
	
	public World getWorld() {
		return world;
	}
	
	public boolean isOp() {
		return op;
	}
	
	public boolean hasPermission(String permission) {
		return op;
	}
	
	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}
	
}
