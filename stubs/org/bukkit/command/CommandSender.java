// Stand-in for the Bukkit API (the host, not rebuilt): whoever runs a command.
package org.bukkit.command;

public interface CommandSender {
	
	void sendMessage(String message);
	
}
