// 替身：Brigadier 的 CommandDispatcher：注册命令树，解析并执行一行命令。
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    public LiteralArgumentBuilder<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("参数后应为空格", reader.getCursor());
                }
                reader.skip();
            }
            ArgumentBuilder<S, ?> next = null;
            int start = reader.getCursor();
            // Children are tried in registration order and the first that parses wins; real
            // Brigadier tries a matching literal before argument nodes and keeps the best of all
            // parses.
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (child.parse(reader, arguments) && (!reader.canRead() || reader.peek() == ' ')) {
                    next = child;
                    break;
                }
                reader.setCursor(start);
            }
            if (next == null) {
                throw new CommandSyntaxException(node == root ? "未知的命令" : "错误的参数", start);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("命令不完整", reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
