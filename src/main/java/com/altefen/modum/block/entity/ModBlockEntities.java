/*
 * Registers the mod's block entity types in the shieldgrid namespace through a NeoForge deferred
 * register. Each holder pairs a factory with the blocks allowed to host that type. The block
 * suppliers are read only when the register fires, so those blocks must already be registered by
 * then. BLOCK_ENTITIES has to be attached to the mod event bus before any holder here can resolve.
 */
package com.altefen.modum.block.entity;

import com.altefen.modum.ShieldGridMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "shieldgrid");

    /**
     * One type is shared by the controller and all three grid tiers, registered under the iron
     * grid's id. Saved block entities refer to this id, so renaming it would stop existing ones
     * from loading.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KalkanBlockEntity>> KALKAN =
            BLOCK_ENTITIES.register("iron_shield_grid", () -> BlockEntityType.Builder
                    .of(KalkanBlockEntity::create,
                            ShieldGridMod.SHIELD_CONTROLLER.get(),
                            ShieldGridMod.IRON_SHIELD_GRID.get(),
                            ShieldGridMod.DIAMOND_SHIELD_GRID.get(),
                            ShieldGridMod.NETHERITE_SHIELD_GRID.get())
                    .build(null));

    /**
     * The battery and the relay use constructors directly, while the other types use create
     * factories. Any factory must take (BlockPos, BlockState) and return the matching entity
     * class.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShieldBatteryBlockEntity>> SHIELD_BATTERY =
            BLOCK_ENTITIES.register("shield_battery", () -> BlockEntityType.Builder
                    .of(ShieldBatteryBlockEntity::new,
                            ShieldGridMod.SHIELD_BATTERY.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShieldGeneratorBlockEntity>> SHIELD_GENERATOR =
            BLOCK_ENTITIES.register("shield_generator", () -> BlockEntityType.Builder
                    .of(ShieldGeneratorBlockEntity::create,
                            ShieldGridMod.SHIELD_GENERATOR.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShieldRadarBlockEntity>> SHIELD_RADAR =
            BLOCK_ENTITIES.register("shield_radar", () -> BlockEntityType.Builder
                    .of(ShieldRadarBlockEntity::create,
                            ShieldGridMod.SHIELD_RADAR.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShieldRelayBlockEntity>> SHIELD_RELAY =
            BLOCK_ENTITIES.register("shield_relay", () -> BlockEntityType.Builder
                    .of(ShieldRelayBlockEntity::new,
                            ShieldGridMod.SHIELD_RELAY.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DirectionalShieldControllerBlockEntity>> DIRECTIONAL_SHIELD_CONTROLLER =
            BLOCK_ENTITIES.register("directional_shield_controller", () -> BlockEntityType.Builder
                    .of(DirectionalShieldControllerBlockEntity::create,
                            ShieldGridMod.DIRECTIONAL_SHIELD_CONTROLLER.get())
                    .build(null));

    private ModBlockEntities() {
    }
}
