// 替身：Cloth Config 的配置项：名字、当前值、默认值；值可由文字修改，保存时交给保存回调。
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;

/**
 * Concrete here, whereas Cloth Config's class is abstract, with one subclass per field type.
 */
public class AbstractConfigListEntry<T> {
    private final class_2561 fieldName;
    private final T defaultValue;
    private final Function<String, T> parser;
    private final Consumer<T> saveConsumer;
    private T value;

    public AbstractConfigListEntry(class_2561 fieldName, T value, T defaultValue, Function<String, T> parser, Consumer<T> saveConsumer) {
        this.fieldName = fieldName;
        this.value = value;
        this.defaultValue = defaultValue;
        this.parser = parser;
        this.saveConsumer = saveConsumer;
    }

    public class_2561 getFieldName() {
        return fieldName;
    }

    public T getValue() {
        return value;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /** 像玩家在界面上输入一样修改值；不合法时抛出 IllegalArgumentException */
    public void setValue(String text) {
        value = parser.apply(text);
    }

    public void save() {
        if (saveConsumer != null) {
            saveConsumer.accept(value);
        }
    }
}
