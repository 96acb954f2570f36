// 替身：Cloth Config 的配置界面：保存着各分类的配置项；保存时调用每个配置项的保存回调。不绘制。
package me.shedaniel.clothconfig2.gui;

import java.util.Collection;
import java.util.List;

import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.minecraft.class_2561;
import net.minecraft.class_437;

public class ClothConfigScreen extends class_437 {
    private final List<ConfigCategory> categories;

    public ClothConfigScreen(class_2561 title, Collection<ConfigCategory> categories) {
        super(title);
        this.categories = List.copyOf(categories);
    }

    public List<ConfigCategory> getCategories() {
        return categories;
    }

    public void saveAll() {
        categories.forEach(category -> category.getEntries().forEach(entry -> entry.save()));
    }
}
