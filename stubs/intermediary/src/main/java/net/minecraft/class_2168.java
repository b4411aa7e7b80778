// Stand-in for Minecraft at run time under Fabric's intermediary names: the members this project's
// Fabric code calls, and what the stand-in server needs.
// Every command here is run by a player, who hears its feedback.
package net.minecraft;

import java.util.function.Supplier;

public class class_2168 {
    private final class_3222 player;
    private final class_3218 level;
    private final int permission;

    public class_2168(class_3222 player, class_3218 level, int permission) {
        this.player = player;
        this.level = level;
        this.permission = permission;
    }

    public boolean method_9259(int level) {
        return permission >= level;
    }

    public class_1297 method_9228() {
        return player;
    }

    public class_2168 method_9206(int permission) {
        return new class_2168(player, level, permission);
    }

    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        player.sendMessage(message.get());
    }

    public void sendFailure(class_2561 message) {
        player.sendMessage(message);
    }

    public class_3218 level() {
        return level;
    }

    public class_2168 withLevel(class_3218 level) {
        return new class_2168(player, level, permission);
    }
}
