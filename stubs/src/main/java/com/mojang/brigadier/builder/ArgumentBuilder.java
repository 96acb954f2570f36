// 替身：Brigadier 的 ArgumentBuilder。这里构建器本身就是命令树的节点。
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        children.add(argument);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<ArgumentBuilder<S, ?>> getChildren() {
        return children;
    }

    /** 名为 name 的字面量子节点，没有时为 null */
    public ArgumentBuilder<S, ?> getChild(String name) {
        // Only literal children match here; Brigadier's CommandNode.getChild finds any child by
        // name, including argument nodes.
        return children.stream()
                .filter(child -> child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(name))
                .findFirst().orElse(null);
    }

    /** 在读取器当前位置匹配本节点；匹配时把参数值放入 arguments */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;
}
