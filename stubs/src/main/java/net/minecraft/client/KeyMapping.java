// Plain stand-in for Minecraft 1.21.1's KeyMapping, written from this mod's calls.
package net.minecraft.client;

public class KeyMapping {
    private boolean down;
    private int clickCount;

    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
