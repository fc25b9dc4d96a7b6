/*
 * Turns client-side right-clicks made with shift held into shield-zone previews that are handed to
 * ShieldZonePreviewManager. Block clicks branch on the clicked block: a
 * DirectionalShieldProjectorBlock looks for a controller that uses it, a KalkanBlock shows its
 * registered shield, the nearest shield or a plain size box, and any other block falls back to the
 * shield the player is looking at. The looked-at pick casts a ray from the eye and scores each
 * nearby shield by the squared distance to its entry hit, to an outline edge within tolerance, or
 * to its slightly inflated bounds. Clicks made while holding a BlockItem are ignored so
 * shift-placing still works, and a shown preview cancels the event with SUCCESS.
 */
package com.altefen.modum.client.shield;

import com.altefen.modum.block.DirectionalShieldProjectorBlock;
import com.altefen.modum.block.KalkanBlock;
import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.shield.ActiveShield;
import com.altefen.modum.shield.ShieldRegistry;
import com.altefen.modum.shield.ShieldShape;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "shieldgrid", value = Dist.CLIENT)
public final class ShieldZonePreviewHandler {
    /**
     * Largest gap in blocks between the look ray and an outline edge for that edge to count; it is
     * compared squared, so 1.5 becomes 2.25.
     */
    private static final double PREVIEW_RAY_TOLERANCE = 1.5D;
    /**
     * Search radius around the clicked block's centre, used when no shield is registered at that
     * exact position.
     */
    private static final double DIRECT_BLOCK_LOOKUP_RANGE = 8.0D;
    /**
     * Squared-length cutoff below which a segment, or the segment-pair denominator, is treated as
     * degenerate.
     */
    private static final double MIN_SEGMENT_LENGTH_SQR = 1.0E-6D;

    private ShieldZonePreviewHandler() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getEntity().isShiftKeyDown()) {
            return;
        }

        if (isHoldingPlaceableBlock(event.getItemStack())) {
            return;
        }

        // The projector branch returns whether or not a controller was found; only a shown preview
        // cancels the click, so otherwise the normal interaction goes ahead.
        if (event.getLevel().getBlockState(event.getPos()).getBlock() instanceof DirectionalShieldProjectorBlock) {
            if (showDirectionalProjectorPreview(event.getLevel(), event.getPos())) {
                event.setCanceled(true);
                event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            }
            return;
        }

        if (!(event.getLevel().getBlockState(event.getPos()).getBlock() instanceof KalkanBlock)) {
            if (showLookedAtShield(event.getEntity())) {
                event.setCanceled(true);
                event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            }
            return;
        }

        // Called before the registry lookups, as in showLookedAtShield and in the manager's
        // cleanup.
        SableClientShieldSync.sync(0.0F);
        ActiveShield shield = ShieldRegistry.getActive(event.getLevel(), event.getPos());
        if (shield == null) {
            // Falls back to the shield whose bounds lie closest to the block centre, within
            // DIRECT_BLOCK_LOOKUP_RANGE.
            shield = findNearestShieldTo(event.getLevel(), Vec3.atCenterOf(event.getPos()));
        }

        if (shield != null) {
            ShieldZonePreviewManager.show(shield);
        } else {
            // With no shield at all, the preview is a box centred on the block, sized by
            // KalkanBlock.getShieldSize, with no outline lines.
            ShieldZonePreviewManager.show(event.getPos(), KalkanBlock.getShieldSize(event.getLevel(), event.getPos()));
        }

        // A click on a KalkanBlock is always consumed, whichever preview was chosen.
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getEntity().isShiftKeyDown()) {
            return;
        }

        if (isHoldingPlaceableBlock(event.getItemStack())) {
            return;
        }

        if (showLookedAtShield(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        if (!event.getEntity().isShiftKeyDown()) {
            return;
        }

        // The return value is not used here, and nothing is cancelled.
        showLookedAtShield(event.getEntity());
    }

    private static boolean showLookedAtShield(net.minecraft.world.entity.player.Player player) {
        if (player.level() == null) {
            return false;
        }

        SableClientShieldSync.sync(0.0F);

        Vec3 eye = player.getEyePosition();
        // With a block interaction range of 4.5, the ray is 6.5 blocks long and the registry query
        // radius is 22.5.
        double reach = player.blockInteractionRange() + 2.0D;
        Vec3 lookEnd = eye.add(player.getLookAngle().scale(reach));

        // Shields that contain the eye are skipped, so a player standing inside one picks the
        // shield beyond it. A score of Double.MAX_VALUE means a miss, and the lowest squared
        // distance wins. The score is computed once for the filter and again for the comparison.
        Optional<ActiveShield> lookedAtShield = ShieldRegistry.getActiveNear(player.level(), eye, reach + 16.0D)
                .stream()
                .filter(shield -> !shield.contains(eye))
                .filter(shield -> previewHitDistanceSqr(shield, eye, lookEnd) < Double.MAX_VALUE)
                .min(Comparator.comparingDouble(shield -> previewHitDistanceSqr(shield, eye, lookEnd)));

        lookedAtShield.ifPresent(ShieldZonePreviewManager::show);
        return lookedAtShield.isPresent();
    }

    /**
     * Returns false when the controller has no preview shape, which leaves the click uncancelled.
     */
    private static boolean showDirectionalPreview(DirectionalShieldControllerBlockEntity directional) {
        ShieldShape shape = directional.getPreviewShape();
        if (shape == null) {
            return false;
        }
        ShieldZonePreviewManager.show(directional.getBlockPos(), shape);
        return true;
    }

    private static boolean showDirectionalProjectorPreview(net.minecraft.world.level.Level level, BlockPos projectorPos) {
        // The six direct neighbours are checked first. After that, a 33×33×33 cube of 35,937
        // positions is scanned, and the first controller in iteration order that reports
        // usesProjector wins.
        for (Direction direction : Direction.values()) {
            if (level.getBlockEntity(projectorPos.relative(direction)) instanceof DirectionalShieldControllerBlockEntity controller
                    && controller.usesProjector(projectorPos)) {
                return showDirectionalPreview(controller);
            }
        }

        int radius = 16;
        BlockPos min = projectorPos.offset(-radius, -radius, -radius);
        BlockPos max = projectorPos.offset(radius, radius, radius);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (level.getBlockEntity(pos) instanceof DirectionalShieldControllerBlockEntity controller
                    && controller.usesProjector(projectorPos)) {
                return showDirectionalPreview(controller);
            }
        }
        return false;
    }

    /**
     * Returns null when no active shield lies within range. Ties keep the first shield in stream
     * order.
     */
    private static ActiveShield findNearestShieldTo(net.minecraft.world.level.Level level, Vec3 position) {
        return ShieldRegistry.getActiveNear(level, position, DIRECT_BLOCK_LOOKUP_RANGE)
                .stream()
                .min(Comparator.comparingDouble(shield -> distanceToBoundsSqr(position, shield.bounds())))
                .orElse(null);
    }
    
    /**
     * An actual block-entry hit from tryBlockEntry takes precedence. Only when there is none is
     * the outline and bounds approximation used.
     */
    private static double previewHitDistanceSqr(ActiveShield shield, Vec3 eye, Vec3 lookEnd) {
        return shield.tryBlockEntry(eye, lookEnd)
                .map(hit -> hit.hitPosition().distanceToSqr(eye))
                .orElseGet(() -> outlinePreviewDistanceSqr(shield, eye, lookEnd));
    }

    /**
     * Among the edges that come within tolerance of the ray, keeps the one whose closest ray point
     * is nearest the eye. If no edge qualifies, the ray is clipped against the bounds grown by
     * 0.25. A result of Double.MAX_VALUE means the shield is not being looked at.
     */
    private static double outlinePreviewDistanceSqr(ActiveShield shield, Vec3 eye, Vec3 lookEnd) {
        double best = Double.MAX_VALUE;
        double toleranceSqr = PREVIEW_RAY_TOLERANCE * PREVIEW_RAY_TOLERANCE;
        for (ShieldShape.OutlineLine line : shield.outlineLines()) {
            SegmentDistance distance = segmentDistance(eye, lookEnd, line.from(), line.to());
            if (distance.distanceSqr() <= toleranceSqr && distance.rayDistanceSqr() < best) {
                best = distance.rayDistanceSqr();
            }
        }

        if (best < Double.MAX_VALUE) {
            return best;
        }

        return shield.bounds()
                .inflate(0.25D)
                .clip(eye, lookEnd)
                .map(hit -> hit.distanceToSqr(eye))
                .orElse(Double.MAX_VALUE);
    }

    /**
     * Finds the closest points between two segments, with each parameter clamped to [0,1].
     * Example: a ray from (0,0,0) to (10,0,0) against a line from (5,1,0) to (5,-1,0) gives a
     * denominator of 400 and rayT = lineT = 0.5, so the result is a gap of 0 at a squared ray
     * distance of 25.
     */
    private static SegmentDistance segmentDistance(Vec3 rayStart, Vec3 rayEnd, Vec3 lineStart, Vec3 lineEnd) {
        Vec3 ray = rayEnd.subtract(rayStart);
        Vec3 line = lineEnd.subtract(lineStart);
        double rayLengthSqr = ray.lengthSqr();
        double lineLengthSqr = line.lengthSqr();
        // A zero-length segment reports MAX_VALUE for both fields, so it can never pass the
        // tolerance check.
        if (rayLengthSqr < MIN_SEGMENT_LENGTH_SQR || lineLengthSqr < MIN_SEGMENT_LENGTH_SQR) {
            return new SegmentDistance(Double.MAX_VALUE, Double.MAX_VALUE);
        }

        Vec3 betweenStarts = rayStart.subtract(lineStart);
        double rayLineDot = ray.dot(line);
        double rayBetweenDot = ray.dot(betweenStarts);
        double lineBetweenDot = line.dot(betweenStarts);
        double denominator = rayLengthSqr * lineLengthSqr - rayLineDot * rayLineDot;

        double rayT;
        double lineT;
        // For near-parallel segments, the line start is projected onto the ray, and that ray point
        // is then projected back onto the line.
        if (denominator < MIN_SEGMENT_LENGTH_SQR) {
            rayT = clamp01(-rayBetweenDot / rayLengthSqr);
            lineT = clamp01((rayLineDot * rayT + lineBetweenDot) / lineLengthSqr);
        } else {
            rayT = clamp01((rayLineDot * lineBetweenDot - lineLengthSqr * rayBetweenDot) / denominator);
            lineT = clamp01((rayLengthSqr * lineBetweenDot - rayLineDot * rayBetweenDot) / denominator);
        }

        Vec3 rayPoint = rayStart.add(ray.scale(rayT));
        Vec3 linePoint = lineStart.add(line.scale(lineT));
        return new SegmentDistance(rayPoint.distanceToSqr(linePoint), rayPoint.distanceToSqr(rayStart));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static double distanceToBoundsSqr(Vec3 position, net.minecraft.world.phys.AABB bounds) {
        // For each axis, takes the distance outside the box, or 0 when inside it; for example, x =
        // 12 against a box spanning 0 to 10 gives dx = 2.
        double dx = Math.max(Math.max(bounds.minX - position.x, 0.0D), position.x - bounds.maxX);
        double dy = Math.max(Math.max(bounds.minY - position.y, 0.0D), position.y - bounds.maxY);
        double dz = Math.max(Math.max(bounds.minZ - position.z, 0.0D), position.z - bounds.maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * An empty stack returns false, so bare-handed clicks still show previews.
     */
    private static boolean isHoldingPlaceableBlock(net.minecraft.world.item.ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof net.minecraft.world.item.BlockItem;
    }

    /**
     * distanceSqr is the squared gap between the two closest points, and rayDistanceSqr is the
     * squared distance of the ray's closest point from the ray start.
     */
    private record SegmentDistance(double distanceSqr, double rayDistanceSqr) {
    }
}
