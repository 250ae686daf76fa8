package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for the game's InputConstants: keys named as the game saves them, "key.keyboard.right.shift",
 * "key.mouse.left". Keyboard names come from the GLFW constant names.
 */
public final class InputConstants {
    private static final Map<Integer, String> KEY_NAMES = new HashMap<>();
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    static {
        for (Field field : GLFW.class.getFields()) {
            if (!field.getName().startsWith("GLFW_KEY_") || !Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) continue;
            try {
                String name = field.getName().substring("GLFW_KEY_".length()).toLowerCase(Locale.ROOT)
                        .replace("super", "win").replace('_', '.');
                if (name.equals("last")) continue;
                KEY_NAMES.putIfAbsent(field.getInt(null), name);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return event.key() == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(event.scancode()) : Type.KEYSYM.getOrCreate(event.key());
    }

    public static Key getKey(String name) {
        if (name.startsWith("key.keyboard.")) {
            for (Map.Entry<Integer, String> entry : KEY_NAMES.entrySet()) {
                if (name.equals("key.keyboard." + entry.getValue())) return Type.KEYSYM.getOrCreate(entry.getKey());
            }
        } else if (name.startsWith("key.mouse.")) {
            for (int button = 0; button < 8; button++) {
                Key key = Type.MOUSE.getOrCreate(button);
                if (key.getName().equals(name)) return key;
            }
        }
        Key key = BY_NAME.get(name);
        return key == null ? UNKNOWN : key;
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key == null) {
                key = new Key(this, value, name(this, value));
                keys.put(value, key);
                BY_NAME.put(key.getName(), key);
            }
            return key;
        }

        private static String name(Type type, int code) {
            return switch (type) {
                case KEYSYM -> "key.keyboard." + KEY_NAMES.getOrDefault(code, "unknown");
                case SCANCODE -> "scancode." + code;
                case MOUSE -> "key.mouse." + switch (code) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> Integer.toString(code + 1);
                };
            };
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Always gives a translatable component of the saved name here; the game's Key first asks
         * GLFW for the keyboard layout's printable name of the key and, when there is one, uses it
         * as literal text.
         */
        public Component getDisplayName() {
            return Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
