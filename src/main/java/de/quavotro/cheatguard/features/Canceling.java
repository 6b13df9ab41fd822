package de.quavotro.cheatguard.features;

import de.quavotro.cheatguard.main.Main;

import java.util.HashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class Canceling implements Listener {

    public static HashMap<Player, Location> lastground = new HashMap<>();

    private static int[] booleanFlags;

    static {
        initFlags();
    }

    private static boolean isZero(int value) {
        return (value == 0);
    }

    public boolean isNearGround(Location loc) {
        double dmod = 0.3; //expand distance with this increment
        for (double x = -dmod; !isPositive(compareDoubles(x, dmod)); x += dmod) {
            for (double z = -dmod; !isPositive(compareDoubles(z, dmod)); z += dmod) {
                if (isNotSame(loc.clone().add(x, -0.1001, z).getBlock().getType(), Material.AIR))
                    return (booleanFlags[0] != 0);
                if (isNotSame(loc.clone().add(x, -0.5001, z).getBlock().getType(), Material.AIR))
                    return (booleanFlags[0] != 0);
            }
        }
        return (booleanFlags[1] != 0);
    }

    private static boolean isNotSame(Object one, Object two) {
        return one != two;
    }

    Main plugin;

    private static boolean isPositive(int value) {
        return (value > 0);
    }

    public Canceling(Main plugin) {
        this.plugin = plugin;
    }

    public static void setBack(Player p) { //teleports the player to the last stored ground location
        new BukkitRunnable() {
            @Override
            public void run() {
                lastground.putIfAbsent(p, p.getLocation());
                p.teleport(lastground.get(p));
            }
        }.runTask(Main.Instance);
    }

    private static int compareDoubles(double value1, double value2) {
        return value1 < value2 ? -1
                : value1 == value2 ? 0 : 1;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();

        if (isZero((p.isFlying() ? 1 : 0)) && !isNonZero((p.isInsideVehicle() ? 1 : 0))) { //if not flying and no riding...
            if (isZero(p.getGameMode().equals(GameMode.CREATIVE) ? 1 : 0) && !isNonZero(p.getGameMode().equals(GameMode.SPECTATOR) ? 1 : 0)) { //if not in creative or spectator mode...
                if (isNonZero(isNearGround(p.getLocation()) ? 1 : 0)) //if near ground...
                    lastground.put(p, p.getLocation()); //set to location
            }
        }
    }

    private static boolean isNonZero(int value) {
        return (value != 0);
    }

    private static void initFlags() {
        booleanFlags = new int[2];
        booleanFlags[0] = ("   ".length() >>> '\u0001');
        booleanFlags[1] = 0;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastground.remove(event.getPlayer());
    }
}
