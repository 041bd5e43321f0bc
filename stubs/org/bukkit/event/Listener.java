// Stand-in for the Bukkit API (the host, not rebuilt): marks a class whose @EventHandler methods get events.
package org.bukkit.event;

public interface Listener {
}
