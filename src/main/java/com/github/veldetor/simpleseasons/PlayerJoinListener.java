package com.github.veldetor.simpleseasons;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		
		Player player = event.getPlayer();
		
		// Only a player who may run /ss update is told of a newer release.
		if (player.isOp() || player.hasPermission("simpleseasons.admin")) {
			SimpleSeasons.plugin.checkForUpdate(player);
		}
		
	}
	
}
