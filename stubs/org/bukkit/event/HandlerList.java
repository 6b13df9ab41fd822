// Part of the stand-in server (stubs/): Bukkit's HandlerList; the stand-in's event bus keeps handlers in standin.Events, so this is only the type events return.
package org.bukkit.event;

public class HandlerList {
}
