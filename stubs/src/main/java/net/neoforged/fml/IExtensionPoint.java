// Stand-in for FML's IExtensionPoint: marker for objects a mod hands to the loader (e.g. its config screen factory).
package net.neoforged.fml;

public interface IExtensionPoint {
}
