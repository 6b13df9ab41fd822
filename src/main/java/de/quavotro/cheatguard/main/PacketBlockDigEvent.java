/*
 * Defines a custom Bukkit event that carries a player and a block location for digging. Bukkit
 * expects each event class to have a static HandlerList, returned here by both getHandlers and
 * getHandlerList, so listeners can register for it and receive calls.
 */
package de.quavotro.cheatguard.main;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PacketBlockDigEvent extends Event {
	
	private Player player;
	private Location blockLocation;
	private static final HandlerList handlers = new HandlerList();
	
	public Location getBlockLocation() {
		return blockLocation;
	}
	
	public HandlerList getHandlers() {
		return handlers;
	}
	
	public Player getPlayer() {
		return player;
	}
	
	/**
	 * Both values are set only here, because the class has no setters.
	 */
	public PacketBlockDigEvent(Player p, Location blockLocation) {
		this.player = p;
		this.blockLocation = blockLocation;
	}
	
	public static HandlerList getHandlerList() {
		return handlers;
	}
}
