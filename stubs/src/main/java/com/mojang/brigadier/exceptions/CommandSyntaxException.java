// 替身：Brigadier 的 CommandSyntaxException：未知、不完整或无效的命令。
package com.mojang.brigadier.exceptions;

/**
 * Unlike Brigadier, which takes an exception type, message, input and cursor, this takes plain
 * text and appends the cursor to it.
 */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, int cursor) {
        super(message + "（位置 " + cursor + "）");
    }
}
