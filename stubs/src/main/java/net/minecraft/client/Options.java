// Plain stand-in for Minecraft 1.21.1's Options, written from this mod's calls.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping();
    public final KeyMapping keyUse = new KeyMapping();
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }
}
