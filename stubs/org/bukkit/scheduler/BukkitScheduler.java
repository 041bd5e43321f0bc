// Stand-in for the Bukkit API (the host, not rebuilt): runs tasks on server ticks, after a delay and
// then every period ticks; an asynchronous task runs in a thread of its own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	
	private final List<long[]> times = new ArrayList<long[]>();
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	private long currentTick;
	
	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		return scheduleSyncRepeatingTask(plugin, task, delay, 0);
	}
	
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		times.add(new long[] { currentTick + Math.max(delay, 1), period });
		tasks.add(task);
		return tasks.size();
	}
	
	public int scheduleAsyncRepeatingTask(JavaPlugin plugin, final Runnable task, long delay, long period) {
		return scheduleSyncRepeatingTask(plugin, () -> new Thread(task).start(), delay, period);
	}
	
	public void tick() {
		currentTick++;
		for (int i = 0; i < tasks.size(); i++) {
			long[] time = times.get(i);
			if (time[0] == currentTick) {
				time[0] += time[1];
				tasks.get(i).run();
			}
		}
	}
	
}
