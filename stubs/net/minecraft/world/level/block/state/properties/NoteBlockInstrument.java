// Stand-in for Minecraft's NoteBlockInstrument: the instrument a block gives a note block.
package net.minecraft.world.level.block.state.properties;

/**
 * Holds only two of Minecraft's instruments, so values() and ordinals differ.
 */
public enum NoteBlockInstrument {
    BASEDRUM, IRON_XYLOPHONE
}
