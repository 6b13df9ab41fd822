// Part of the stand-in server (stubs/): Bukkit's PotionEffectType, the effects the plugin tests for (and a few more).
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED, SLOW, JUMP, BLINDNESS, LEVITATION
}
