// Part of the stand-in server (stubs/): the console: one line at a time, each a player's action, a change to the world, or a wait.
package standin;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.EnumWrappers;

class Console {
    private static final String FLYING = "PacketPlayInFlying";
    private final Server server;

    Console(Server server) {
        this.server = server;
    }

    // Blank lines and # comments are skipped; a line that cannot run prints one line starting with "error:".
    void run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        try {
            execute(text.split("\\s+"), text);
        } catch (ConsoleError e) {
            server.print("error: " + e.getMessage());
        } catch (RuntimeException e) {
            server.print("error: cannot run '" + text + "': " + e);
        }
    }

    private void execute(String[] w, String text) {
        switch (w[0]) {
        case "join":
            need(w, 2, 3, "join NAME [op]");
            join(w[1], w.length == 3 && w[2].equals("op"));
            break;
        case "quit":
            need(w, 2, 2, "quit NAME");
            quit(player(w[1]));
            break;
        case "block":
            need(w, 5, 5, "block X Y Z MATERIAL");
            server.world.setType(integer(w[1]), integer(w[2]), integer(w[3]), material(w[4]));
            break;
        case "fill":
            need(w, 8, 8, "fill X1 Y1 Z1 X2 Y2 Z2 MATERIAL");
            fill(integer(w[1]), integer(w[2]), integer(w[3]), integer(w[4]), integer(w[5]), integer(w[6]), material(w[7]));
            break;
        case "move": {
            need(w, 5, 8, "move NAME X Y Z [YAW PITCH] [air]");
            boolean air = w[w.length - 1].equals("air");
            // For example, "move p1 1 64 2 90 0 air" has 8 words, so rest = 8 - 5 - 1 = 2: a
            // position-and-look packet with onGround false.
            int rest = w.length - 5 - (air ? 1 : 0);
            if (rest != 0 && rest != 2) {
                throw new ConsoleError("usage: move NAME X Y Z [YAW PITCH] [air]");
            }
            FlyingPacket packet = flying(player(w[1]), rest == 2 ? "$PacketPlayInPositionLook" : "$PacketPlayInPosition", air);
            packet.x = number(w[2]);
            packet.y = number(w[3]);
            packet.z = number(w[4]);
            if (rest == 2) {
                packet.yaw = (float) number(w[5]);
                packet.pitch = (float) number(w[6]);
            }
            write(player(w[1]), packet);
            break;
        }
        case "look": {
            need(w, 4, 5, "look NAME YAW PITCH [air]");
            FlyingPacket packet = flying(player(w[1]), "$PacketPlayInLook", air(w, 4));
            packet.yaw = (float) number(w[2]);
            packet.pitch = (float) number(w[3]);
            write(player(w[1]), packet);
            break;
        }
        case "flying":
            need(w, 2, 3, "flying NAME [air]");
            write(player(w[1]), flying(player(w[1]), "", air(w, 2)));
            break;
        case "swing":
            need(w, 2, 2, "swing NAME");
            write(player(w[1]), packet(player(w[1]), "PacketPlayInArmAnimation"));
            break;
        case "windowclick":
            need(w, 2, 2, "windowclick NAME");
            write(player(w[1]), packet(player(w[1]), "PacketPlayInWindowClick"));
            break;
        case "keepalive":
            need(w, 2, 2, "keepalive NAME");
            write(player(w[1]), packet(player(w[1]), "PacketPlayInKeepAlive"));
            break;
        case "attack":
            need(w, 3, 3, "attack NAME TARGET");
            attack(player(w[1]), w[2]);
            break;
        case "interact": {
            need(w, 3, 7, "interact NAME ACTION [X Y Z] [off_hand]");
            boolean offHand = w[w.length - 1].equals("off_hand");
            if (offHand) {
                w = Arrays.copyOf(w, w.length - 1);
            }
            if (w.length != 3 && w.length != 6) {
                throw new ConsoleError("usage: interact NAME ACTION [X Y Z] [off_hand]");
            }
            GamePlayer player = player(w[1]);
            Action action = Action.valueOf(w[2].toUpperCase(Locale.ROOT));
            Block block = w.length == 6 ? server.world.getBlockAt(integer(w[3]), integer(w[4]), integer(w[5])) : null;
            server.events.callEvent(new PlayerInteractEvent(player, action, player.item, block, offHand ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
            break;
        }
        case "place": {
            need(w, 6, 6, "place NAME X Y Z MATERIAL");
            GamePlayer player = player(w[1]);
            Material type = material(w[5]);
            // Unlike on a server, BlockPlaceEvent here cannot be cancelled, so the block set after
            // the packet has passed through the channel always stays.
            write(player, packet(player, "PacketPlayInBlockPlace"));
            server.world.setType(integer(w[2]), integer(w[3]), integer(w[4]), type);
            server.events.callEvent(new BlockPlaceEvent(server.world.getBlockAt(integer(w[2]), integer(w[3]), integer(w[4])), player));
            break;
        }
        case "dig": {
            need(w, 5, 5, "dig NAME X Y Z");
            GamePlayer player = player(w[1]);
            int x = integer(w[2]);
            int y = integer(w[3]);
            int z = integer(w[4]);
            PacketContainer packet = new PacketContainer(PacketType.Play.Client.BLOCK_DIG);
            packet.getIntegers().write(0, x).write(1, y).write(2, z);
            packet.getBlockPositionModifier().write(0, new BlockPosition(x, y, z));
            // ProtocolLib's listeners see the dig first; the block still holds its type for
            // BlockBreakEvent and becomes AIR after it, with no way to cancel the break.
            ProtocolLibrary.getProtocolManager().recieveClientPacket(player, packet);
            server.events.callEvent(new BlockBreakEvent(server.world.getBlockAt(x, y, z), player));
            server.world.setType(x, y, z, Material.AIR);
            break;
        }
        case "eat": {
            need(w, 2, 2, "eat NAME");
            GamePlayer player = player(w[1]);
            server.events.callEvent(new PlayerItemConsumeEvent(player, player.item));
            break;
        }
        case "shoot": {
            need(w, 3, 3, "shoot NAME FORCE");
            GamePlayer player = player(w[1]);
            float force = (float) number(w[2]);
            // The velocity is the look direction times three times the force, so force 0.5 scales
            // it by 1.5; unlike a real shot, the arrow never joins the world's entities.
            Arrow arrow = new Arrow(server.nextEntityId(), player.getEyeLocation(), player.getLocation().getDirection().multiply(3 * force));
            server.events.callEvent(new EntityShootBowEvent(player, arrow, force));
            break;
        }
        case "damage":
            need(w, 3, 4, "damage NAME CAUSE [AMOUNT]");
            server.events.callEvent(new EntityDamageEvent(player(w[1]), EntityDamageEvent.DamageCause.valueOf(w[2].toUpperCase(Locale.ROOT)),
                    w.length == 4 ? number(w[3]) : 1));
            break;
        case "set":
            need(w, 4, 4, "set NAME KEY VALUE");
            set(player(w[1]), w[2], w[3]);
            break;
        case "cmd":
            need(w, 3, Integer.MAX_VALUE, "cmd NAME /LINE");
            // The line is cut from the command word onward, so inner spacing survives: "cmd p1 /ac
            // a  b" passes "/ac a  b".
            command(player(w[1]), text.substring(text.indexOf(w[2], w[0].length() + w[1].length() + 1)));
            break;
        case "wait":
            need(w, 2, 2, "wait TICKS");
            for (int i = integer(w[1]); i > 0; i--) {
                server.scheduler().tick();
                // Each tick also sleeps 50 ms, a real tick's length, so "wait 20" takes about a
                // second of wall time.
                sleep();
            }
            break;
        default:
            throw new ConsoleError("unknown line: " + text);
        }
    }

    private void join(String name, boolean op) {
        if (server.player(name) != null) {
            throw new ConsoleError(name + " is already online");
        }
        GamePlayer player = server.newPlayer(name, server.nextEntityId());
        player.op = op;
        server.players.add(player);
        server.world.entities.add(player);
        server.print(name + " joined the game");
        server.events.callEvent(new PlayerJoinEvent(player));
    }

    // PlayerQuitEvent, then the channel runs what the plugin submitted to its event loop (removing its handler).
    private void quit(GamePlayer player) {
        server.events.callEvent(new PlayerQuitEvent(player));
        player.channel().runPendingTasks();
        server.players.remove(player);
        server.world.entities.remove(player);
        player.online = false;
        server.print(player.getName() + " left the game");
    }

    private void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material type) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    server.world.setType(x, y, z, type);
                }
            }
        }
    }

    // ProtocolLib's USE_ENTITY listeners get an attack on the target's entity id; a player target then takes an ENTITY_ATTACK hit.
    private void attack(GamePlayer attacker, String target) {
        // A target of digits is taken as an entity id; any other target must be an online player's
        // name, or player() stops the line with an error.
        GamePlayer victim = target.matches("-?\\d+") ? null : player(target);
        int id = victim != null ? victim.getEntityId() : integer(target);
        for (GamePlayer player : server.players) {
            if (player.getEntityId() == id) {
                victim = player;
            }
        }
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.USE_ENTITY);
        packet.getEntityUseActions().write(0, EnumWrappers.EntityUseAction.ATTACK);
        packet.getIntegers().write(0, id);
        ProtocolLibrary.getProtocolManager().recieveClientPacket(attacker, packet);
        if (victim != null) {
            // The damage event fires whatever the ProtocolLib listeners did to the packet; an id
            // that matches no online player fires none.
            server.events.callEvent(new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1));
        }
    }

    private void set(GamePlayer player, String key, String value) {
        switch (key) {
        case "gamemode":
            player.gameMode = GameMode.valueOf(value.toUpperCase(Locale.ROOT));
            break;
        case "flying":
            player.flying = bool(value);
            break;
        case "allowflight":
            player.allowFlight = bool(value);
            break;
        case "sprinting":
            player.sprinting = bool(value);
            break;
        case "sneaking":
            player.sneaking = bool(value);
            break;
        case "blocking":
            player.blocking = bool(value);
            break;
        case "gliding":
            player.gliding = bool(value);
            break;
        case "vehicle":
            player.vehicle = bool(value);
            break;
        case "sleeping":
            player.sleeping = bool(value);
            break;
        case "op":
            player.op = bool(value);
            break;
        case "ping":
            player.setPing(integer(value));
            break;
        case "item":
            player.item = value.equals("none") ? null : new ItemStack(material(value));
            break;
        case "effect":
            if (value.equals("none")) {
                player.effects.clear();
            } else {
                player.effects.add(PotionEffectType.valueOf(value.toUpperCase(Locale.ROOT)));
            }
            break;
        default:
            throw new ConsoleError("unknown property: " + key + " (gamemode, flying, allowflight, sprinting, sneaking, blocking, gliding, vehicle, sleeping, op, ping, item, effect)");
        }
    }

    // As a server does: the command of that name or alias; without its permission the player gets the permission
    // message instead; an exception tells the player of an internal error; false from the executor sends the usage.
    private void command(GamePlayer player, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).trim().split("\\s+");
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = server.command(label);
        if (command == null) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (command.getPermission() != null && !player.hasPermission(command.getPermission())) {
            String message = command.getPermissionMessage() != null ? command.getPermissionMessage().replace("<permission>", command.getPermission())
                    : "§cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.";
            for (String part : message.isEmpty() ? new String[0] : message.split("\n")) {
                player.sendMessage(part);
            }
            return;
        }
        boolean done;
        try {
            done = command.execute(player, label, args);
        } catch (Throwable t) {
            server.report("Unhandled exception executing command '" + label + "' in plugin " + command.getPlugin().getName(), t);
            player.sendMessage("An internal error occurred while attempting to perform this command");
            return;
        }
        if (!done && !command.getUsage().isEmpty()) {
            for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
                player.sendMessage(usage);
            }
        }
    }

    // The client packet of that class in the player's own NMS version (v1_8_R3 or v1_12_R1).
    private static Object packet(GamePlayer player, String name) {
        try {
            return Class.forName(player.connection().getClass().getPackage().getName() + "." + name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FlyingPacket flying(GamePlayer player, String kind, boolean air) {
        FlyingPacket packet = (FlyingPacket) packet(player, FLYING + kind);
        packet.onGround = !air;
        return packet;
    }

    // Into the channel, so the packet passes the plugin's handler before packet_handler.
    private static void write(GamePlayer player, Object packet) {
        player.channel().writeInbound(packet);
    }

    private GamePlayer player(String name) {
        GamePlayer player = server.player(name);
        if (player == null) {
            throw new ConsoleError("no player named " + name + " is online");
        }
        return player;
    }

    private static void need(String[] w, int min, int max, String usage) {
        if (w.length < min || w.length > max) {
            throw new ConsoleError("usage: " + usage);
        }
    }

    private static boolean air(String[] w, int index) {
        if (w.length > index && !w[index].equals("air")) {
            throw new ConsoleError("expected 'air' or nothing, not " + w[index]);
        }
        return w.length > index;
    }

    private static boolean bool(String value) {
        if (!value.equals("true") && !value.equals("false")) {
            throw new ConsoleError("expected true or false, not " + value);
        }
        return value.equals("true");
    }

    private static int integer(String value) {
        return Integer.parseInt(value);
    }

    private static double number(String value) {
        return Double.parseDouble(value);
    }

    private static Material material(String value) {
        return Material.valueOf(value.toUpperCase(Locale.ROOT));
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static final class ConsoleError extends RuntimeException {
        ConsoleError(String message) {
            super(message);
        }
    }
}
