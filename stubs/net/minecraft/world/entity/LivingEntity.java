// Stand-in for Minecraft's LivingEntity: health lowered by hurt (recorded), hand items, item use, fall flying.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    // Stand-in: motion kept per tick while airborne (no gravity or ground here).
    private static final double DRAG = 0.91;

    // Stand-in: every accepted hurt call, for tests.
    public final List<HurtRecord> hurtLog = new ArrayList<>();
    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};
    private float health;
    private boolean fallFlying;
    private ItemStack useItem = ItemStack.EMPTY;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override
    public void tick() {
        super.tick();
        // Drag is the only motion change here, whereas Minecraft's living tick also applies
        // gravity and moves the entity.
        setDeltaMovement(getDeltaMovement().scale(DRAG));
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isRemoved() || isDeadOrDying()) {
            return false;
        }
        hurtLog.add(new HurtRecord(source, amount));
        // The full amount comes off health, with no armor, effects or invulnerability ticks as in
        // Minecraft.
        setHealth(health - amount);
        return true;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return handItems[hand.ordinal()];
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        handItems[hand.ordinal()] = stack;
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty()) {
            // Only the stack is recorded, whereas Minecraft also starts a use-duration countdown.
            useItem = stack;
        }
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public boolean isScoping() {
        return isUsingItem() && useItem.is(Items.SPYGLASS);
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    // Stand-in setter (the game sets this when elytra flight starts or stops).
    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }

    public record HurtRecord(DamageSource source, float amount) {
    }
}
