// Part of the stand-in server (stubs/): Bukkit's Command, a command's name, usage and permission, from plugin.yml.
package org.bukkit.command;

/**
 * Unlike Bukkit's Command, every field is final: there are no setters and no aliases.
 */
public abstract class Command {
    private final String name;
    private final String usage;
    private final String permission;
    private final String permissionMessage;

    protected Command(String name, String usage, String permission, String permissionMessage) {
        this.name = name;
        this.usage = usage;
        this.permission = permission;
        this.permissionMessage = permissionMessage;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public String getPermission() {
        return permission;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
