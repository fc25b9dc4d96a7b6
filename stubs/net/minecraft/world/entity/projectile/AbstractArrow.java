// Stand-in for Minecraft's AbstractArrow: an arrow-like projectile that keeps the weapon it was fired from.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractArrow extends Projectile {
    @Nullable
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /**
     * The pickupItemStack argument is ignored, whereas Minecraft keeps it as the stack given back
     * on pickup.
     */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupItemStack, @Nullable ItemStack firedFromWeapon) {
        this(type, level);
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        setPos(x, y, z);
        setOldPosAndRot();
    }

    @Nullable
    public ItemStack getWeaponItem() {
        return firedFromWeapon;
    }
}
