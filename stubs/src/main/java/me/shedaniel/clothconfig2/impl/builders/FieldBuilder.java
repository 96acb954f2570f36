// 替身：Cloth Config 的各种字段构建器（开关、滑条、文本框、选择器）共用的一个。
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

/**
 * Keeps the name, value, parser, default and save callback, and build() hands all five to one list
 * entry.
 */
public class FieldBuilder<T> {
    private final class_2561 fieldName;
    private final T value;
    private final Function<String, T> parser;
    private T defaultValue;
    private Consumer<T> saveConsumer;

    public FieldBuilder(class_2561 fieldName, T value, Function<String, T> parser) {
        this.fieldName = fieldName;
        this.value = value;
        this.parser = parser;
    }

    public FieldBuilder<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /** 悬停提示：不绘制 */
    public FieldBuilder<T> setTooltip(class_2561... tooltip) {
        return this;
    }

    public FieldBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return this;
    }

    public AbstractConfigListEntry<T> build() {
        return new AbstractConfigListEntry<>(fieldName, value, defaultValue, parser, saveConsumer);
    }
}
