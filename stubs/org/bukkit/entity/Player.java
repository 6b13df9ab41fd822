// Part of the stand-in server (stubs/): Bukkit's Player interface, implemented by standin.GamePlayer (through the CraftPlayers).
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffectType;

/**
 * Extends Entity and CommandSender directly, unlike Bukkit's Player, which goes through
 * HumanEntity and OfflinePlayer.
 */
public interface Player extends Entity, CommandSender {
    Location getEyeLocation();

    float getFallDistance();

    GameMode getGameMode();

    boolean isFlying();

    boolean getAllowFlight();

    boolean isSprinting();

    boolean isSneaking();

    boolean isBlocking();

    boolean isGliding();

    boolean isInsideVehicle();

    boolean isSleeping();

    boolean isDead();

    boolean isOnline();

    boolean hasPotionEffect(PotionEffectType type);

    boolean teleport(Location location);

    Block getTargetBlock(Set<Material> transparent, int maxDistance);
}
