// 替身：Brigadier 的 StringArgumentType：一个词或带引号的短语（string），或余下全部文字（greedyString）。
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType {
    private StringArgumentType() {
    }

    public static ArgumentType<String> string() {
        return reader -> {
            int start = reader.getCursor();
            String value = reader.readString();
            // An empty read throws here; Brigadier's string() returns an empty string instead.
            if (reader.getCursor() == start) {
                throw new CommandSyntaxException("应为字符串", start);
            }
            return value;
        };
    }

    public static ArgumentType<String> greedyString() {
        return reader -> {
            String value = reader.getRemaining();
            reader.setCursor(reader.getCursor() + value.length());
            return value;
        };
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
