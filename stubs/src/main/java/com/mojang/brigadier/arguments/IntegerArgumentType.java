// 替身：Brigadier 的 IntegerArgumentType：带上下限检查的整数。
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType {
    private IntegerArgumentType() {
    }

    /**
     * Returns a plain lambda; real Brigadier returns an IntegerArgumentType with getMinimum and
     * getMaximum.
     */
    public static ArgumentType<Integer> integer(int min, int max) {
        return reader -> {
            int start = reader.getCursor();
            int value = reader.readInt();
            if (value < min) {
                throw new CommandSyntaxException("整数不能小于 " + min + "，实际为 " + value, start);
            }
            if (value > max) {
                throw new CommandSyntaxException("整数不能大于 " + max + "，实际为 " + value, start);
            }
            return value;
        };
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }
}
