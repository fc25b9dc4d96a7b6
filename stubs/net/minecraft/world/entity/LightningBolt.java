// Stand-in for Minecraft's LightningBolt: lives a couple of ticks, then removes itself.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /**
     * Unlike Minecraft's, this bolt sets no fire and strikes no entity.
     */
    @Override
    public void tick() {
        super.tick();
        if (--life < 0) {
            discard();
        }
    }
}
