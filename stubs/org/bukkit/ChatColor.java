// Stand-in for the Bukkit API (the host, not rebuilt): the chat colours the plug-in names.
package org.bukkit;

public enum ChatColor {
	
	BLUE('9'), GREEN('a'), RED('c'), LIGHT_PURPLE('d'), GOLD('6'), RESET('r');
	
	private final char code;
	
	ChatColor(char code) {
		this.code = code;
	}
	
	@Override
	public String toString() {
		return "\u00A7" + code;
	}
	
}
