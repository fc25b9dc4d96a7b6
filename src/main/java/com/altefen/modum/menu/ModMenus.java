/*
 * Registers five menu types in the "shieldgrid" namespace through a deferred register, so each
 * MenuType is built when the menu registry is filled rather than when the class loads. Every
 * factory reads one block position from the extra data buffer that comes with a menu opening and
 * passes it to the matching menu's constructor. The holders resolve only once MENUS has been
 * attached to the mod event bus.
 */
package com.altefen.modum.menu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "shieldgrid");

    /**
     * On the client this factory rebuilds the menu from the opening packet, so whatever opens it
     * on the server must write exactly one BlockPos into that buffer, or readBlockPos reads the
     * wrong bytes.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ShieldControlMenu>> SHIELD_CONTROL = MENUS.register(
            "shield_control",
            () -> IMenuTypeExtension.create((containerId, inventory, buffer) ->
                    new ShieldControlMenu(containerId, inventory, buffer.readBlockPos())
            )
    );
    public static final DeferredHolder<MenuType<?>, MenuType<ShieldRadarMenu>> SHIELD_RADAR = MENUS.register(
            "shield_radar",
            () -> IMenuTypeExtension.create((containerId, inventory, buffer) ->
                    new ShieldRadarMenu(containerId, inventory, buffer.readBlockPos())
            )
    );
    public static final DeferredHolder<MenuType<?>, MenuType<ShieldGeneratorMenu>> SHIELD_GENERATOR = MENUS.register(
            "shield_generator",
            () -> IMenuTypeExtension.create((containerId, inventory, buffer) ->
                    new ShieldGeneratorMenu(containerId, inventory, buffer.readBlockPos())
            )
    );
    public static final DeferredHolder<MenuType<?>, MenuType<ShieldRelayMenu>> SHIELD_RELAY = MENUS.register(
            "shield_relay",
            () -> IMenuTypeExtension.create((containerId, inventory, buffer) ->
                    new ShieldRelayMenu(containerId, inventory, buffer.readBlockPos())
            )
    );
    public static final DeferredHolder<MenuType<?>, MenuType<DirectionalShieldMenu>> DIRECTIONAL_SHIELD = MENUS.register(
            "directional_shield",
            () -> IMenuTypeExtension.create((containerId, inventory, buffer) ->
                    new DirectionalShieldMenu(containerId, inventory, buffer.readBlockPos())
            )
    );

    private ModMenus() {
    }
}
