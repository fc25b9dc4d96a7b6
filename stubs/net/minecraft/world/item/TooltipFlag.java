// Stand-in for Minecraft's TooltipFlag: normal or advanced tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
    /**
     * Unlike Minecraft's TooltipFlag, this has no ADVANCED flag and no isAdvanced().
     */
    TooltipFlag.Default NORMAL = new TooltipFlag.Default(false, false);

    record Default(boolean advanced, boolean creative) implements TooltipFlag {
    }
}
