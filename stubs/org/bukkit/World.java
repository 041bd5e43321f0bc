// Stand-in for the Bukkit API (the host, not rebuilt): a world with a name, a day clock and weather,
// each weather change written to the console.
package org.bukkit;

public class World {
	
	private final String name;
	private long time;
	
	public World(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time % 24000;
	}
	
	public void setStorm(boolean storm) {
		System.out.println("[" + name + "] storm " + storm);
	}
	
	public void setThundering(boolean thundering) {
		System.out.println("[" + name + "] thundering " + thundering);
	}
	
	public void setWeatherDuration(int duration) {
		System.out.println("[" + name + "] weather for " + duration + " ticks");
	}
	
	public void setThunderDuration(int duration) {
		System.out.println("[" + name + "] thunder for " + duration + " ticks");
	}
	
}
