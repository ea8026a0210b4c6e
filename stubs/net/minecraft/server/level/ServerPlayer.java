package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Stand-in for the game's player: what it is told is printed to standard output. */
public class ServerPlayer extends Entity {
    public ServerPlayer(String name, float yRot, float xRot) { super(name, yRot, xRot); }

    public void sendSystemMessage(Component message) {
        System.out.println("[to " + getName().getString() + "] " + message.getString());
    }
}
