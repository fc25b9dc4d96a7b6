// Stand-in for Minecraft's LevelReader: block reads plus the side the world runs on.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    int getMinBuildHeight();

    int getMaxBuildHeight();
}
