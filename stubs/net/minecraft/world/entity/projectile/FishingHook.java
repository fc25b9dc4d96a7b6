// Stand-in for Minecraft's FishingHook: a bobber cast from a player's eyes along their look.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class FishingHook extends Projectile {
    private static final double CAST_SPEED = 0.6;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        this(EntityType.FISHING_BOBBER, level);
        setOwner(player);
        Vec3 eye = player.getEyePosition();
        setPos(eye.x, eye.y, eye.z);
        setOldPosAndRot();
        setDeltaMovement(player.getLookAngle().scale(CAST_SPEED));
    }

    @Nullable
    public Player getPlayerOwner() {
        return getOwner() instanceof Player player ? player : null;
    }
}
