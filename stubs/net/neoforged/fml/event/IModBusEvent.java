// Stand-in for FML's IModBusEvent: marker of events that belong on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
