// Stand-in for FML's FMLClientSetupEvent: client setup fired on the mod bus when a client runs.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
    }
}
