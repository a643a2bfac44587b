// Stand-in for Minecraft: an open container screen's slots; the player's own inventory here, synced every tick.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    private int broadcasts;

    public void broadcastChanges() { broadcasts++; }
    public int broadcastCount() { return broadcasts; }
}
