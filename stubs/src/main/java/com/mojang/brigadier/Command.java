// 替身：Brigadier 的 Command，节点上执行的命令。
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /**
     * Lacks Brigadier's SINGLE_SUCCESS constant, which is 1.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
