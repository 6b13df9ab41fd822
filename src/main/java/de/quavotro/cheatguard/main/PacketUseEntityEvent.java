/*
 * Carries one entity-interaction packet as a Bukkit event: the acting player, the resolved target
 * and the action kind, all fixed at construction and exposed read-only.
 */
package de.quavotro.cheatguard.main;

import com.comphenix.protocol.wrappers.EnumWrappers;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PacketUseEntityEvent extends Event {
	/**
	 * One list shared by all instances, because Bukkit looks up handlers per event class through
	 * the static getHandlerList.
	 */
	private static final HandlerList handlers = new HandlerList();
	private Player attacker;
	private Entity attacked;
	private EnumWrappers.EntityUseAction action;
	
	/**
	 * attacked equals attacker when the packet named no existing entity.
	 */
	public PacketUseEntityEvent(EnumWrappers.EntityUseAction action, Player attacker, Entity attacked) {
		this.action = action;
		this.attacker = attacker;
		this.attacked = attacked;
	}
	
	public static HandlerList getHandlerList() {
		return handlers;
	}

	public EnumWrappers.EntityUseAction getAction() {
		return action;
	}
	
	public Entity getAttacked() {
		return attacked;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}
	
	public Player getAttacker() {
		return attacker;
	}

}
