// Stand-in for Minecraft's Enchantment: a registry entry with a description and max level.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public final class Enchantment {
    public Enchantment(Component description, int maxLevel) {
    }
}
