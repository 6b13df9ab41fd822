// Part of the stand-in server (stubs/): Bukkit's EquipmentSlot; a click is made with HAND.
package org.bukkit.inventory;

public enum EquipmentSlot {
    /**
     * Hands only; Bukkit's EquipmentSlot also has HEAD, CHEST, LEGS and FEET.
     */
    HAND, OFF_HAND
}
