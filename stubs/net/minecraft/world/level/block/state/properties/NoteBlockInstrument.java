// Stand-in for Minecraft's NoteBlockInstrument: the instrument a block gives a note block.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument {
    HARP, BASEDRUM, SNARE, HAT, BASS, FLUTE, BELL, GUITAR, CHIME, XYLOPHONE, IRON_XYLOPHONE,
    COW_BELL, DIDGERIDOO, BIT, BANJO, PLING
}
