/*
 * Holds one running shield: its source position, center, size, a validation flag, an optional link
 * to one of two kinds of source block entity, and an optional shape. Every geometric query goes
 * through effectiveShape. That method returns the supplied shape or, when it is null, a cube built
 * from center and size. As a result, the constructors without a shape parameter always give box
 * shields. withCenter moves a shield while keeping every other field, including the shape object
 * as it was built.
 */
package com.altefen.modum.shield;

import com.altefen.modum.block.entity.DirectionalShieldControllerBlockEntity;
import com.altefen.modum.block.entity.KalkanBlockEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record ActiveShield(
        BlockPos sourcePos,
        Vec3 center,
        int size,
        boolean validateSourceBlock,
        KalkanBlockEntity sourceBlockEntity,
        DirectionalShieldControllerBlockEntity directionalSourceBlockEntity,
        ShieldShape shape) {
    public ActiveShield {
        // Stores an immutable position, so a mutable BlockPos the caller keeps changing cannot
        // alter this record afterwards.
        sourcePos = sourcePos.immutable();
    }

    public ActiveShield(
            BlockPos sourcePos,
            Vec3 center,
            int size,
            boolean validateSourceBlock,
            KalkanBlockEntity sourceBlockEntity) {
        // Both the directional entity and the shape are null here, so the shield falls back to a
        // box.
        this(sourcePos, center, size, validateSourceBlock, sourceBlockEntity, null, null);
    }

    public ActiveShield(
            BlockPos sourcePos,
            Vec3 center,
            int size,
            boolean validateSourceBlock,
            KalkanBlockEntity sourceBlockEntity,
            ShieldShape shape) {
        this(sourcePos, center, size, validateSourceBlock, sourceBlockEntity, null, shape);
    }

    public ActiveShield(
            BlockPos sourcePos,
            Vec3 center,
            int size,
            boolean validateSourceBlock,
            DirectionalShieldControllerBlockEntity directionalSourceBlockEntity,
            ShieldShape shape) {
        // Only the directional source entity is set; the plain source entity stays null.
        this(sourcePos, center, size, validateSourceBlock, null, directionalSourceBlockEntity, shape);
    }

    public ActiveShield(BlockPos sourcePos, Vec3 center, int size, boolean validateSourceBlock) {
        // validateSourceBlock is passed through as given, and no source entity or shape is
        // attached.
        this(sourcePos, center, size, validateSourceBlock, null);
    }

    public ActiveShield(BlockPos sourcePos, Vec3 center, int size) {
        // This shortest form always asks for source-block validation.
        this(sourcePos, center, size, true, null);
    }

    public ActiveShield withCenter(Vec3 newCenter) {
        return new ActiveShield(
                sourcePos,
                newCenter,
                size,
                validateSourceBlock,
                sourceBlockEntity,
                directionalSourceBlockEntity,
                shape);
    }

    public ShieldShape effectiveShape() {
        // When shape is null, a new box is built on each call from the current center and size, so
        // every query below uses those two fields.
        return shape == null ? new BoxShieldShape(center, size) : shape;
    }

    public AABB bounds() {
        return effectiveShape().bounds();
    }

    public List<AABB> outlineBoxes() {
        // BoxShieldShape does not declare outlineBoxes or outlineLines, so box shields take those
        // results from ShieldShape's own methods.
        return effectiveShape().outlineBoxes();
    }

    public List<ShieldShape.OutlineLine> outlineLines() {
        return effectiveShape().outlineLines();
    }

    public boolean contains(Vec3 position) {
        return effectiveShape().contains(position);
    }

    public double distanceToBoundary(Vec3 position) {
        return effectiveShape().distanceToBoundary(position);
    }

    public Optional<ShieldZone.ShieldHit> tryBlockEntry(Vec3 from, Vec3 to) {
        return effectiveShape().tryBlockEntry(from, to);
    }

    public Optional<ShieldZone.ShieldHit> impactFromOutside(Vec3 outsidePoint) {
        return effectiveShape().impactFromOutside(outsidePoint);
    }

    public ShieldZone.ShieldHit nearestExitHit(Vec3 position) {
        return effectiveShape().nearestExitHit(position);
    }
}
