// Stand-in for FML's IConfigSpec: the spec type a ModConfig holds.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
