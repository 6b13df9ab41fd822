// Part of the stand-in server (stubs/): Bukkit's Event, the base of every event the stand-in's event bus passes.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
