// Plain stand-in for Carry On's CarryOnDataManager, written from this mod's calls.
package tschipp.carryon.common.carry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public final class CarryOnDataManager {
    /**
     * A static map by UUID, not data kept on the player as in Carry On.
     */
    private static final Map<UUID, CarryOnData> DATA = new HashMap<>();

    private CarryOnDataManager() {}

    public static CarryOnData getCarryData(Player player) {
        CarryOnData stored = DATA.get(player.getUUID());
        return stored == null ? new CarryOnData() : stored.copy();
    }

    public static void setCarryData(Player player, CarryOnData data) {
        DATA.put(player.getUUID(), data.copy());
    }
}
