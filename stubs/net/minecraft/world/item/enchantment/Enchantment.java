// Stand-in for Minecraft's Enchantment: an opaque registry entry.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public final class Enchantment {
    /**
     * Both arguments are dropped, unlike Minecraft's Enchantment, which keeps its description.
     */
    public Enchantment(Component description, int maxLevel) {
    }
}
