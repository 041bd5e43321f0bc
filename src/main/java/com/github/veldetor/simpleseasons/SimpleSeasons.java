/*
 * Runs a repeating four-season cycle for a Bukkit server. The current season's start time, index,
 * week and end time live in four maps, each keyed by a single fixed string. On enable,
 * setSeasonValues fills the maps from config.yml, then startSeasonClock schedules a task that
 * recomputes the week, rolls storms per world and moves to the next season once the end time has
 * passed. Per-season settings are read by using the season index to pick the Nth key under the
 * Seasons section. The maps are written back to config.yml on disable and on an in-game reload,
 * and /ss reports or changes this state.
 */
package com.github.veldetor.simpleseasons;

import com.github.veldetor.simpleseasons.Misc.MetricsLite;
import com.github.veldetor.simpleseasons.Misc.Updater;
import com.github.veldetor.simpleseasons.Util.Util_Colours;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SimpleSeasons extends JavaPlugin {
	
	/**
	 * Assigned in onEnable. The scheduler and updater calls pass this reference, so they only work
	 * after onEnable has run.
	 */
	public static SimpleSeasons plugin;
	private static final Logger log = Logger.getLogger("Minecraft");
	
	Util_Colours util_Colours = new Util_Colours();
	
	//seasons variables
	public HashMap<String, Long> seasonBegan = new HashMap<String, Long>();
	/**
	 * Season index under "SimpleSeasonNumber", kept in 0 to 3. Every season getter uses it to pick
	 * the Nth key of the Seasons section, so the section needs at least that many keys.
	 */
	public HashMap<String, Integer> seasonNumber = new HashMap<String, Integer>();
	/**
	 * Current week of the season, starting at 1. setWeekNumber keeps it current, and info and
	 * debug report it.
	 */
	public HashMap<String, Integer> seasonWeek = new HashMap<String, Integer>();
	/**
	 * End of the current season in epoch milliseconds. Each clock run compares the current time
	 * against it.
	 */
	public HashMap<String, Long> seasonEnd = new HashMap<String, Long>();
	
	@Override
	public void onEnable() {	
		
		getServer().getPluginManager().registerEvents(new PlayerJoinListener(), this);
		
		plugin = this;
		
		//save config.yml if it doesn't exist
		getConfig().options().copyDefaults(true);
		// With copyDefaults on, saving writes any missing default keys into config.yml. This makes
		// sure the Seasons section exists before setSeasonValues reads it.
		saveConfig();
		
		//setup all season values from config
		setSeasonValues();
		
		//start season clock tasker
		startSeasonClock(); 
		
		//start metrics
        try {
            // An IOException from metrics is caught and ignored, so the rest of enabling goes
            // ahead.
            MetricsLite metrics = new MetricsLite(this);
            metrics.start();
        } catch (IOException e) { } 
        //end metrics
		
 
	}
 
	@Override
	public void onDisable() { 
		
		//save season values to config.yml and save it
        getConfig().set("doNotModify.SeasonBegan", seasonBegan.get("SimpleSeasonBegan"));
        // Stored under doNotModify so that setSeasonValues resumes the same season after a restart
        // instead of starting a new one.
        getConfig().set("doNotModify.SeasonNumber", seasonNumber.get("SimpleSeasonNumber"));
        getConfig().set("doNotModify.SeasonWeek", seasonWeek.get("SimpleSeasonWeek"));
        getConfig().set("doNotModify.SeasonEnd", seasonEnd.get("SimpleSeasonEnd"));
        saveConfig();
		
		log.info(String.format("[%s] Disabled Version %s", getDescription().getName(), getDescription().getVersion()));

	
	}
	
	/**
	 * Returns a value from 1 to length inclusive. For example, random(1000) gives 1 to 1000.
	 * length must be positive or nextInt throws.
	 */
	private int random(int length) { //random number generator
		 
        Random generator = new Random();
        return generator.nextInt(length) + 1;
 
    }
	
	private String format(double value) {
		  // The locale is fixed so the decimal separator is always a dot, which checkForUpdate
		  // relies on when it strips "." before parseInt. For example, 1.5 becomes "1.50".
		  Locale forceLocale = new Locale("en", "UK");
		  String decimalPattern = "0.00";
		  
		  DecimalFormat decimalFormat =  (DecimalFormat)NumberFormat.getNumberInstance(forceLocale);
		  decimalFormat.applyPattern(decimalPattern);
		  
		  return decimalFormat.format(value);
	}
	
	@SuppressWarnings("deprecation")
	public void checkForUpdate(final Player player) {
		
		// Nothing is checked, scheduled or sent unless checkForUpdates is true in the config.
		if (getConfig().getBoolean("checkForUpdates") == true) {
			final Updater updater = new Updater(plugin, 67983, plugin.getFile(), Updater.UpdateType.NO_DOWNLOAD, false);
			// Only UPDATE_AVAILABLE leads to a message. Any other result schedules nothing.
			boolean update = updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE;
			
			String name = updater.getLatestName();
			
	    	 if (update) {
	             
	             // Runs on the main thread 80 ticks later. The player sees the message only if the
	             // version comparison also finds the remote version higher.
	             getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
	     	        public void run() { //delay to check for update - let server start first
	     	        	
	     	        	// Both sides are formatted to two decimals, then become digit-only integers
	     	        	// before comparing. For example, version "1.5" gives 150, and a latest name
	     	        	// "Simple Seasons v1.6" gives 160. The name must contain " v" or the index
	     	        	// [1] throws.
	     	        	if (Integer.parseInt(format(Double.parseDouble(getDescription().getVersion())).replace(".","")) < Integer.parseInt(format(Double.parseDouble(name.split(" v")[1])).replace(".",""))) { 
		        			 player.sendMessage("");
		        			 player.sendMessage(ChatColor.GREEN + "               <------- " + ChatColor.GOLD + "Update Available" + ChatColor.GREEN + " ------->");
		        			 player.sendMessage(ChatColor.GREEN + "An update is available for " + ChatColor.GOLD + getDescription().getName() + ChatColor.GREEN + ". You have " + ChatColor.GOLD + "Simple Seasons v" + format(Double.parseDouble(getDescription().getVersion())) + ChatColor.GREEN + " and " + ChatColor.GOLD + name + ChatColor.GREEN + " is available from" + ChatColor.GOLD + " http://dev.bukkit.org/bukkit-plugins/simple-seasons/ " + ChatColor.GREEN + ".");
		        			 player.sendMessage(ChatColor.GREEN + "             Type " + ChatColor.BLUE + "/ss update " + ChatColor.GREEN + "to download the update."); 
		        			 player.sendMessage("");
	     	        	}
	              }
	             }, 80L); // 80 Tick Delay
	            
			}
    	 }		
	} 
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		
		 // Only the "ss" command is handled here. Any other name returns false.
		 if (cmd.getName().equalsIgnoreCase("ss")) {
			 
			 if (args.length == 0) {
				 
				 if (sender instanceof Player) {
				 
					 // A player standing in a world listed in disabledInWorlds gets no help text,
					 // but the command still returns true.
					 if (!getConfig().getStringList("disabledInWorlds").contains(((Player) sender).getWorld().getName())) {
						 
						 sender.sendMessage(ChatColor.GOLD + "Simple Seasons " + ChatColor.LIGHT_PURPLE + "commands:");
						
						 sender.sendMessage(ChatColor.LIGHT_PURPLE + "   /ss");
						 sender.sendMessage(ChatColor.LIGHT_PURPLE + "   /ss info");
						 sender.sendMessage(ChatColor.LIGHT_PURPLE + "   /ss reload");
						 sender.sendMessage(ChatColor.LIGHT_PURPLE + "   /ss update");
						
					 } 
				 
				 } else {
					 
					 // A non-player sender such as the console gets the text on standard output
					 // instead of through sendMessage.
					 System.out.println("Simple Seasons commands:");
					
					 System.out.println("   /ss");
					 System.out.println("   /ss info");
					 System.out.println("   /ss reload");
					 System.out.println("   /ss update"); 
					 
				 }
				 
				 return true;
				 
			 }
			 
			 if (args.length > 0) {
	                 
	                 if (args[0].equalsIgnoreCase("info")) {
	                     
	                     if (sender instanceof Player) {
	                    	 
	                    	 Player player = (Player)sender;
	                    	 
	                         // The season name, and the colour taken from it, both pass through
	                         // util_Colours so that "Week N" is shown in the season's colour. The
	                         // week value is whatever the clock task last stored.
	                         player.sendMessage(ChatColor.RESET + "The current season is " + util_Colours.replaceColour(getCurrentSeasonName()) + ChatColor.RESET  + ", and it is " + util_Colours.replaceColour(util_Colours.extractColour(getCurrentSeasonName())) + "Week " + seasonWeek.get("SimpleSeasonWeek") + ChatColor.RESET + ".");

	                     } else {
	                    	 
	                    	 System.out.println("The current season is " + getCurrentSeasonName() + ", and it is week " + seasonWeek.get("SimpleSeasonWeek") +  ".");
	                    	 
	                     }
	                     
	                     return true;
	                     
	                 } else if (args[0].equalsIgnoreCase("reload")) {  
	                     
	                     if (sender instanceof Player) {
	                    	 
	                    	 Player player = (Player)sender;
	                    	 
	                    	 if (!player.hasPermission("simpleseasons.admin")) {
	                    		 
	                    		 player.sendMessage(ChatColor.RED + "You don't have permission to use that command"); 
	                    		 
	                    	 } else {
	                    		 
		                         // The file is re-read first and then the in-memory season state
		                         // is written over the doNotModify keys. Edits to the Seasons
		                         // section take effect, but the running season's values win over
		                         // any edited stored ones.
		                         reloadConfig();   
		                         
		                         //save season values to config.yml and save it
		                         getConfig().set("doNotModify.SeasonBegan", seasonBegan.get("SimpleSeasonBegan"));
		                         getConfig().set("doNotModify.SeasonNumber", seasonNumber.get("SimpleSeasonNumber"));
		                         getConfig().set("doNotModify.SeasonWeek", seasonWeek.get("SimpleSeasonWeek"));
		                         getConfig().set("doNotModify.SeasonEnd", seasonEnd.get("SimpleSeasonEnd"));
		                         saveConfig();
		                         
			                     player.sendMessage(ChatColor.GOLD + "[SimpleSeasons] " + ChatColor.GREEN + " Configuration Reloaded!");
			                     
	                    	 }
	                    	 
	                    	 // A handled subcommand returns true. Only an unknown one falls through
	                    	 // to false, and Bukkit then shows the command's usage text.
	                    	 return true;
	                         
	                     } else {
	                    	 
		                     // On this console path the config is only re-read. The season maps
		                     // are not written back.
		                     reloadConfig();   
		                     
		                     System.out.println("[SimpleSeasons] Configuration Reloaded!");
		                     
		                     return true;
		                     
	                     }
	                     
	                 } else if (args[0].equalsIgnoreCase("update")) {
	                	 
	                     if (sender instanceof Player) {
	                    	 
	                    	 Player player = (Player)sender;
	                    	 
		                    	// Requires op or the admin permission, and also checkForUpdates.
		                    	// If either fails, nothing is sent, yet the command still returns
		                    	// true.
		                    	if ((player.isOp() || player.hasPermission("simpleseasons.admin")) && getConfig().getBoolean("checkForUpdates")) {
		                    		 
		                    	    new Updater(this, 80388, this.getFile(), Updater.UpdateType.NO_VERSION_CHECK, true);

			                        // The confirmation is sent on a fixed 200-tick delay, about
			                        // ten seconds at the normal 20 ticks per second.
			                        getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
		        	                    public void run() {
		        	                        player.sendMessage(ChatColor.GOLD + "Simple Seasons" + ChatColor.GREEN + " update has successfully completed. To complete the update please restart the server."); 
		        	                    }
			                        }, 200L);   

		                    	}
		                    	
	                     } else {
	                    	 
	                    	 if (getConfig().getBoolean("checkForUpdates")) {
	                    		 
	                    	    new Updater(this, 80388, this.getFile(), Updater.UpdateType.NO_VERSION_CHECK, true);
	                    	    
	                    	 }
	                    	 
	                     }
	                     
	                     return true;
	                 
	                 } else if (args[0].equalsIgnoreCase("debug")) {
	                     
	                     if (sender instanceof Player) {
	                    	 
	                    	 Player player = (Player)sender;
	                    	 
	                    	 // Debug output goes only to ops or admin holders. Anyone else gets
	                    	 // nothing, and the command still returns true.
	                    	 if (player.isOp() || player.hasPermission("simpleseasons.admin"))	{
	                    		 
		                         // Raw epoch milliseconds are printed so the begin and end times
		                         // can be compared with the current time printed below.
		                         player.sendMessage(ChatColor.RED + "[DEBUG] " + ChatColor.RESET + "Season began at " + seasonBegan.get("SimpleSeasonBegan"));
		                         player.sendMessage(ChatColor.RED + "[DEBUG] " + ChatColor.RESET + "Season will end at " + seasonEnd.get("SimpleSeasonEnd"));
		                         player.sendMessage(ChatColor.RED + "[DEBUG] " + ChatColor.RESET + "Current time of season is " + System.currentTimeMillis());

		                         player.sendMessage(ChatColor.RED + "[DEBUG] " + ChatColor.RESET + "Season week is " + seasonWeek.get("SimpleSeasonWeek"));
		                         player.sendMessage(ChatColor.RED + "[DEBUG] " + ChatColor.RESET + "Current season is " + getCurrentSeasonName());

	                    	 }
	                    	 
	                     } else {
	                    	 
	                    		System.out.println("[DEBUG] Season began at " + seasonBegan.get("SimpleSeasonBegan"));
	                    		System.out.println("[DEBUG] Season will end at " + seasonEnd.get("SimpleSeasonEnd"));
		                        System.out.println("[DEBUG] Current time of season is " + System.currentTimeMillis());

	                    		System.out.println("[DEBUG] Season week is " + seasonWeek.get("SimpleSeasonWeek"));
	                    		System.out.println("[DEBUG] Current season is " + getCurrentSeasonName());
	                    	 
	                     }
	                     
	                     return true;
	                 
	                 }
			 }
			 
		 }
		 
		return false; 
		
	}
	
	@SuppressWarnings("deprecation")
	public void startSeasonClock() { //start the season & season week clock
		
		
		// First run after 100 ticks, then one every 600 ticks, about 30 seconds. Each run either
		// updates the running season or starts the next one.
		getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() { 
            	
            	public void run() {
            			
		        	// A time equal to the end still counts as the current season. The next season
		        	// starts only once the time is past the end.
		        	if (System.currentTimeMillis() <= seasonEnd.get("SimpleSeasonEnd")) {
		        		
		        		setWeekNumber();
		        		
		        		 for (int i = 0; i < Bukkit.getWorlds().size(); i++) {
		        			 // For each enabled world late in its day cycle (time above 22000
		        			 // ticks), a storm is rolled. getChanceToRain scales the percent by
		        			 // 10, so a ChanceToRain of 25 gives 250, and random(1000) <= 250
		        			 // succeeds for 250 of the 1000 outcomes. The task runs every 600
		        			 // ticks, so one night can bring several rolls.
		        			 if (!getConfig().getStringList("disabledInWorlds").contains(Bukkit.getWorlds().get(i).getName()) && Bukkit.getWorlds().get(i).getTime() > 22000 && random(1000) <= getChanceToRain()) {
		        				  
			        			  Bukkit.getWorlds().get(i).setStorm(true);
			                      Bukkit.getWorlds().get(i).setThundering(true);
			                      // Rain and thunder durations are picked separately, each from 1
			                      // to 23000 ticks.
			                      Bukkit.getWorlds().get(i).setWeatherDuration(random(23000));
			                      Bukkit.getWorlds().get(i).setThunderDuration(random(23000)); 
		        				 
		        			 }  	        				
		        		 }	     				 
	                } else { //start new season
	                	
	                	// The new season starts at the current time, not at the old end time, so
	                	// any delay before this run is not carried over.
	                	long currentTime = System.currentTimeMillis();
	                	seasonBegan.put("SimpleSeasonBegan", currentTime); 
	                	// This must come before the index is advanced, because getNextSeasonLength
	                	// reads the old index and adds one. For example, with the next season set
	                	// to 30 days, the end is now + 30 * 86400000 = now + 2,592,000,000 ms.
	                	seasonEnd.put("SimpleSeasonEnd", (currentTime + (86400000L * getNextSeasonLength()))); //calculate millisecond value from days

            			// The index wraps from 3 back to 0, so exactly four seasons cycle.
            			if (seasonNumber.get("SimpleSeasonNumber") + 1 < 4) { 
            				seasonNumber.put("SimpleSeasonNumber", seasonNumber.get("SimpleSeasonNumber") + 1); //increase season by 1
	            			// Called after both the begin time and the index are updated, so the
	            			// new season's length is used and the week comes out as 1.
	            			setWeekNumber();
            			} else {
            				seasonNumber.put("SimpleSeasonNumber", 0); //start new year
            				setWeekNumber();
            			}

            			// The index has already moved on, so this broadcasts the announcement of
            			// the new season.
            			Bukkit.getServer().broadcastMessage(util_Colours.replaceColour(getSeasonAnnouncement())); //broadcast season announcement
	                	
	                }

            		
            	 }
			}, 100L, 600L); 
        //Schedule the repeating task
		
		
	}
	
	//start of get methods to get season values from config.yml
		
	public int getSeasonLength() { 
		
		 // The key set's toString gives text like "[Spring, Summer, Autumn, Winter]". Splitting on
		 // commas and removing the brackets and spaces leaves one key per slot, so index 2 gives
		 // the path "Seasons.Autumn.SeasonLength". The order follows the key set the config
		 // returns, and a key that contains a comma would shift the slots.
		 return getConfig().getInt("Seasons." + getConfig().getConfigurationSection("Seasons").getKeys(false).toString().split(",")[seasonNumber.get("SimpleSeasonNumber")].replaceAll("\\[", "").replaceAll("\\]","").trim() + ".SeasonLength");
					
	}
	
	/**
	 * Length in days of the season after the current one. The clock task uses it to set the end
	 * time when a new season starts.
	 */
	public int getNextSeasonLength() { 
		
        // After index 3 the next season is index 0, the first.
        if (seasonNumber.get("SimpleSeasonNumber") + 1 < 4) {
       	 	return getConfig().getInt("Seasons." + getConfig().getConfigurationSection("Seasons").getKeys(false).toString().split(",")[seasonNumber.get("SimpleSeasonNumber") + 1].replaceAll("\\[", "").replaceAll("\\]","").trim() + ".SeasonLength");
        } 
        
		return getConfig().getInt("Seasons." + getConfig().getConfigurationSection("Seasons").getKeys(false).toString().split(",")[0].replaceAll("\\[", "").replaceAll("\\]","").trim() + ".SeasonLength");
   
	}
	
	public int getChanceToRain() {
		
		// Multiplied by 10 so a percent from the config matches the 1 to 1000 range of
		// random(1000).
		return getConfig().getInt("Seasons." + getConfig().getConfigurationSection("Seasons").getKeys(false).toString().split(",")[seasonNumber.get("SimpleSeasonNumber")].replaceAll("\\[", "").replaceAll("\\]","").trim() + ".ChanceToRain") * 10;

	}
	
	public String getCurrentSeasonName() {
		
		// The name is returned as stored. Callers pass it through util_Colours before showing it
		// to players.
		return getConfig().getString("Seasons." + getConfig().getConfigurationSection("Seasons").getKeys(false).toString().split(",")[seasonNumber.get("SimpleSeasonNumber")].replaceAll("\\[", "").replaceAll("\\]","").trim() + ".SeasonName");

	}
	
	public String getSeasonAnnouncement() {
		
		// Looked up with the current index, so the clock task calls it only after advancing the
		// season.
		return getConfig().getString("Seasons." + getConfig().getConfigurationSection("Seasons").getKeys(false).toString().split(",")[seasonNumber.get("SimpleSeasonNumber")].replaceAll("\\[", "").replaceAll("\\]","").trim() + ".SeasonAnnouncement"); 

	}
	
	//end of get methods
	
	public void setWeekNumber() {
		
		long currentTime = System.currentTimeMillis();
		
		// Weeks are counted from 1 to SeasonLength / 7 using integer division. For a 30-day season
		// the loop covers weeks 1 to 4, so days 29 and 30 match nothing and the week stays 4. A
		// season shorter than 7 days still has week 1.
		for (int i = 1; i <= Math.max(1, getSeasonLength() / 7); i++) { //get week number and set it
			
			// 604800000 ms is 7 days. The first i whose range covers the current time wins. For
			// example, 10 days in, i=1 ends at day 7 and does not match, while i=2 ends at day 14
			// and gives week 2. If the current time is before the begin time, nothing matches and
			// the stored week is left as it was.
			if (currentTime >= seasonBegan.get("SimpleSeasonBegan") && currentTime <= seasonBegan.get("SimpleSeasonBegan") + (604800000L * i)) {
				
				seasonWeek.put("SimpleSeasonWeek", i);
				break;
			}
			
		}
		
	}
	
	public void setSeasonValues() {
		
		  // A missing key reads as 0, so a missing value and a stored 0 both start the season at
		  // the current time.
		  if (getConfig().getLong("doNotModify.SeasonBegan") > 0) { //set this season's start time
       	   
       	  	seasonBegan.put("SimpleSeasonBegan", getConfig().getLong("doNotModify.SeasonBegan"));
          
         } else {
       	   
       	    seasonBegan.put("SimpleSeasonBegan", System.currentTimeMillis());
       	   
      	 }
		  
		  // A stored 0 and a missing key give the same result, index 0.
		  if (getConfig().getInt("doNotModify.SeasonNumber") > 0) { //set this season's number
       	   
       	    seasonNumber.put("SimpleSeasonNumber", getConfig().getInt("doNotModify.SeasonNumber"));
          
         } else {
       	   
       	    seasonNumber.put("SimpleSeasonNumber", 0);
       	   
      	 }
		  
		  // Any stored value of 1 or less, including a missing key, gives week 1.
		  if (getConfig().getInt("doNotModify.SeasonWeek") > 1) { //set this season's week
       	   
       	    seasonWeek.put("SimpleSeasonWeek", getConfig().getInt("doNotModify.SeasonWeek"));
          
         } else {
       	   
       	    seasonWeek.put("SimpleSeasonWeek", 1);
       	   
      	 }
		  
		  // This block must run last. The fallback end time needs both the begin time and the
		  // season index, which are set above.
		  if (getConfig().getLong("doNotModify.SeasonEnd") > 0) { //set this season's end time in milliseconds
       	   
       	    seasonEnd.put("SimpleSeasonEnd", getConfig().getLong("doNotModify.SeasonEnd"));
          
         } else {
       	   
       	    // With no stored end, the current season's own length is used.
       	    seasonEnd.put("SimpleSeasonEnd", (seasonBegan.get("SimpleSeasonBegan") + (86400000L * getSeasonLength()))); //calculate millisecond value from days
       	   
      	 }
		
	}
	
}
