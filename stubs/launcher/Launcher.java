/*
 * Calls the mod's main and client entrypoints and records its @Inject handlers that target a
 * method head, but runs them by reflection only when enterPortal is called. Fabric Loader with
 * Mixin instead rewrites the target class, so the handlers run on every call of that method, and
 * Mixin also honours injection points other than HEAD.
 */
package launcher;

import static org.objectweb.asm.Opcodes.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.TeleportTransition;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stand-in for the host, not the real loader or game: runs the mod's entrypoints, applies its
 * mixins' @Inject(at = HEAD) handlers, then starts a server on a world folder and walks a player
 * into nether portals. Usage: Launcher WORLD_FOLDER [DIMENSION X Y Z]...
 */
public final class Launcher {
    private static final List<String> DIMENSIONS =
            List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
    /** Handlers injected at the head of a method, by "owner.method". */
    private static final Map<String, List<Hook>> HOOKS = new HashMap<>();
    private static boolean loaded;

    private record Hook(Object mixin, Method handler, boolean cancellable) {}

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Path.of(args[0]));
        for (int i = 1; i + 3 < args.length; i += 4) {
            BlockPos pos = new BlockPos(Integer.parseInt(args[i + 1]), Integer.parseInt(args[i + 2]),
                    Integer.parseInt(args[i + 3]));
            TeleportTransition to = enterPortal(server.getLevel(dimension(args[i])),
                    new ServerPlayer("Steve", 45, 10), pos);
            System.out.println("Steve in " + args[i] + " " + pos.toShortString() + " -> "
                    + (to == null ? "vanilla nether travel" : to.newLevel().dimension().identifier()
                    + " " + to.position().x() + " " + to.position().y() + " " + to.position().z()
                    + ", yaw " + to.yRot() + ", pitch " + to.xRot()));
        }
    }

    /** Loads the mod on the first call, then starts a server on the world folder. */
    public static MinecraftServer start(Path world) throws Exception {
        if (!loaded) {
            loaded = true;
            loadMod();
        }
        MinecraftServer server = new MinecraftServer(world, DIMENSIONS.stream().map(Launcher::dimension).toList());
        for (ServerLifecycleEvents.ServerStarted listener : ServerLifecycleEvents.SERVER_STARTED.listeners) {
            listener.onServerStarted(server);
        }
        return server;
    }

    public static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
    }

    /** The injected handlers run first; one that sets a return value replaces the game's search. */
    public static TeleportTransition enterPortal(ServerLevel level, Entity entity, BlockPos pos) throws Exception {
        String method = "getPortalDestination";
        for (Hook hook : HOOKS.getOrDefault(NetherPortalBlock.class.getName() + "." + method, List.of())) {
            CallbackInfoReturnable<TeleportTransition> cir = new CallbackInfoReturnable<>(method, hook.cancellable);
            hook.handler.invoke(hook.mixin, level, entity, pos, cir);
            if (cir.isCancelled()) return cir.getReturnValue();
        }
        return new NetherPortalBlock().getPortalDestination(level, entity, pos);
    }

    private static void loadMod() throws Exception {
        JsonObject mod = read("fabric.mod.json");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement e : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(Class.forName(e.getAsString()))).onInitialize();
        }
        // Client entrypoints run here on a server start too; Fabric Loader runs them only in a
        // client environment.
        for (JsonElement e : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(Class.forName(e.getAsString()))).onInitializeClient();
        }
        for (JsonElement c : mod.getAsJsonArray("mixins")) {
            JsonObject config = read(c.getAsString());
            for (JsonElement m : config.getAsJsonArray("mixins")) {
                apply(Class.forName(config.get("package").getAsString() + "." + m.getAsString()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void apply(Class<?> mixin) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            new ClassReader(in).accept(node, 0);
        }
        // @Mixin stays in the class file only: its targets are read from there.
        List<Type> targets = new ArrayList<>();
        for (AnnotationNode a : node.invisibleAnnotations) {
            if (a.desc.equals(Type.getDescriptor(Mixin.class))) targets = (List<Type>) a.values.get(1);
        }
        // A mixin class is abstract: its handlers run on an empty subclass.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(V17, ACC_PUBLIC, node.name + "$Applied", null, node.name, null);
        MethodVisitor init = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(ALOAD, 0);
        init.visitMethodInsn(INVOKESPECIAL, node.name, "<init>", "()V", false);
        init.visitInsn(RETURN);
        init.visitMaxs(1, 1);
        Object self = create(MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(cw.toByteArray()));
        for (Method m : mixin.getDeclaredMethods()) {
            Inject inject = m.getAnnotation(Inject.class);
            if (inject == null || !inject.at()[0].value().equals("HEAD")) continue;
            m.setAccessible(true);
            for (Type target : targets) {
                for (String method : inject.method()) {
                    HOOKS.computeIfAbsent(target.getClassName() + "." + method, k -> new ArrayList<>())
                            .add(new Hook(self, m, inject.cancellable()));
                }
            }
        }
    }

    private static Object create(Class<?> type) throws Exception {
        return type.getDeclaredConstructor().newInstance();
    }

    private static JsonObject read(String resource) throws Exception {
        try (InputStream in = Launcher.class.getResourceAsStream("/" + resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
