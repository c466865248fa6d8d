// Plain stand-in for NeoForge's ModelData, written from this mod's calls.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
