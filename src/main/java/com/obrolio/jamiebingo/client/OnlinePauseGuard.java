/*
 * Keeps the client's pause-on-lost-focus option switched off while an online-match screen is open
 * or an online match is running or pending, and puts the earlier value back afterwards. tick
 * compares the current need against the static forced flag. On the first forced call it records
 * the old value and writes false, later forced calls rewrite false, and on leaving it restores the
 * recorded value and clears both fields. The option is reached by reflection: it looks for getters
 * or fields whose names contain both "pause" and "focus", then either reads a Boolean directly or
 * calls get or set on the returned object.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.client.screen.OnlineControllerSettingsScreen;
import com.obrolio.jamiebingo.client.screen.OnlineMatchLobbyScreen;
import com.obrolio.jamiebingo.client.screen.OnlineMatchRevealScreen;
import com.obrolio.jamiebingo.client.screen.OnlinePlayScreen;
import com.obrolio.jamiebingo.client.screen.OnlineWorldGenerationScreen;
import com.obrolio.jamiebingo.client.screen.OnlineWorldSettingsScreen;
import com.obrolio.jamiebingo.data.BingoGameData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;

public final class OnlinePauseGuard {
    /**
     * Set only from a successful write. If writing fails, the next forced call reads the previous
     * value again and retries.
     */
    private static boolean forced;
    /**
     * Holds the value read before forcing began. It is null when that read failed, and then
     * nothing is restored.
     */
    private static Boolean previousValue;

    private OnlinePauseGuard() {
    }

    public static void tick(Minecraft client) {
        if (client == null) {
            return;
        }

        boolean shouldForce = shouldForceNoPause(client);
        if (shouldForce) {
            if (!forced) {
                previousValue = readPauseOnLostFocus(client);
                forced = writePauseOnLostFocus(client, false);
            } else {
                // Writing false again on every forced call undoes any change made to the option in
                // between.
                writePauseOnLostFocus(client, false);
            }
            return;
        }

        if (forced) {
            if (previousValue != null) {
                // The restore result is not checked. The fields are cleared either way, so a
                // failed restore is not retried.
                writePauseOnLostFocus(client, previousValue);
            }
            forced = false;
            previousValue = null;
        }
    }

    /**
     * Any of the listed online screens forces no-pause even without a server. Otherwise it needs
     * integrated-server data with a running or pending match that has an id, or the generation
     * lock from OnlineGenerationLockManager.
     */
    private static boolean shouldForceNoPause(Minecraft client) {
        if (client == null) {
            return false;
        }
        Screen screen = ClientMinecraftUtil.getScreen(client);
        if (screen instanceof OnlineControllerSettingsScreen
            || screen instanceof OnlineWorldSettingsScreen
            || screen instanceof OnlinePlayScreen
            || screen instanceof OnlineMatchLobbyScreen
            || screen instanceof OnlineMatchRevealScreen
            || screen instanceof OnlineWorldGenerationScreen) {
            return true;
        }
        MinecraftServer server = client.getSingleplayerServer();
        if (server == null) {
            return false;
        }
        BingoGameData data = BingoGameData.get(server);
        if (data == null) {
            return false;
        }
        // A match that has ended (its id stays for the final report) forces nothing.
        return (data.activeOnlineMatchId != null && !data.activeOnlineMatchId.isBlank() && data.isRunningOrPending())
            || OnlineGenerationLockManager.shouldLockNow();
    }

    public static boolean shouldForceNoPauseNow() {
        return shouldForceNoPause(ClientMinecraftUtil.getMinecraft());
    }

    // Looks up the pause-on-lost-focus option reflectively by name, first via getters, then via fields.
    private static Boolean readPauseOnLostFocus(Minecraft client) {
        Object options = client.options;
        if (options == null) {
            return null;
        }
        try {
            // Only public zero-argument methods with both words in the lower-cased name are
            // invoked. The first result that extractBoolean turns into a Boolean is returned.
            for (Method method : options.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                String name = method.getName().toLowerCase();
                if (!name.contains("pause") || !name.contains("focus")) {
                    continue;
                }
                Object out = method.invoke(options);
                Boolean direct = extractBoolean(out);
                if (direct != null) {
                    return direct;
                }
            }

            // getDeclaredFields covers only the options class itself. setAccessible lets private
            // fields be read.
            for (Field field : options.getClass().getDeclaredFields()) {
                String name = field.getName().toLowerCase();
                if (!name.contains("pause") || !name.contains("focus")) {
                    continue;
                }
                field.setAccessible(true);
                Object out = field.get(options);
                Boolean direct = extractBoolean(out);
                if (direct != null) {
                    return direct;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns true only when a set call on an option object, or a direct write to a boolean field,
     * went through. Matching getters are invoked so that set can be called on the objects they
     * return.
     */
    private static boolean writePauseOnLostFocus(Minecraft client, boolean value) {
        Object options = client.options;
        if (options == null) {
            return false;
        }
        try {
            for (Method method : options.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                String name = method.getName().toLowerCase();
                if (!name.contains("pause") || !name.contains("focus")) {
                    continue;
                }
                Object out = method.invoke(options);
                if (applyBoolean(out, value)) {
                    return true;
                }
            }

            for (Field field : options.getClass().getDeclaredFields()) {
                String name = field.getName().toLowerCase();
                if (!name.contains("pause") || !name.contains("focus")) {
                    continue;
                }
                field.setAccessible(true);
                Object out = field.get(options);
                if (applyBoolean(out, value)) {
                    return true;
                }
                // A plain boolean or Boolean field has no usable set method, so applyBoolean fails
                // on it and the field itself is written instead.
                if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                    field.set(options, value);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Accepts a Boolean as it is. Otherwise it calls a public no-argument get and keeps the result
     * only if it is a Boolean. A missing method or any error gives null.
     */
    private static Boolean extractBoolean(Object target) {
        if (target instanceof Boolean direct) {
            return direct;
        }
        if (target == null) {
            return null;
        }
        try {
            Method getter = target.getClass().getMethod("get");
            Object out = getter.invoke(target);
            if (!(out instanceof Boolean bool)) {
                return null;
            }
            return bool;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the first public one-argument set method taking boolean, Boolean or Object. The Object
     * case covers a generic setter, and the value is boxed for the call.
     */
    private static boolean applyBoolean(Object target, boolean value) {
        if (target == null) {
            return false;
        }
        try {
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals("set") || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameter = method.getParameterTypes()[0];
                if (parameter == boolean.class || parameter == Boolean.class || parameter == Object.class) {
                    method.invoke(target, value);
                    return true;
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }
}
