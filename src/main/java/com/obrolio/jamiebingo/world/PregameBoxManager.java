package com.obrolio.jamiebingo.world;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.BroadcastHelper;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.network.packet.PacketWorldSettingsState;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.LevelSetBlockUtil;
import com.obrolio.jamiebingo.util.LevelSpawnUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.obrolio.jamiebingo.util.ServerLevelUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The pregame box: the glass lobby in the overworld where players wait before a game, 81 blocks
 * wide and 41 high around its core block, with the team atrium inside.
 */
@Mod.EventBusSubscriber(modid = "jamiebingo")
public final class PregameBoxManager {
    /** The box reaches this far from the core on x and z, and this far up. */
    private static final int HALF_SIZE = 40;
    private static final int HEIGHT = 40;

    private PregameBoxManager() {}

    /**
     * Makes the box at core (in the overworld) the active pregame box: builds the shell and the
     * atrium unless they are already current, and clears old hub entities.
     */
    public static void ensureBox(MinecraftServer server, BlockPos core) {
        ServerLevel level = ServerLevelUtil.getOverworld(server);
        if (level == null || core == null) return;
        BingoGameData data = BingoGameData.get(server);
        data.pregameBoxActive = true;
        data.pregameBoxX = core.getX();
        data.pregameBoxY = core.getY();
        data.pregameBoxZ = core.getZ();
        SavedDataUtil.markDirty(data);
        if (!LobbyAtriumManager.isCurrent(level, core)) {
            buildShell(level, core);
            LobbyAtriumManager.decorate(level, core);
        }
        LobbyHubManager.ensureHub(level, core);
    }

    /**
     * A player who joins gets the card as it stands (none outside a game) and the world settings,
     * and while no game runs finds the pregame box at the world spawn.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = EntityServerUtil.getServer(player);
        BroadcastHelper.syncCard(player);
        BingoGameData data = BingoGameData.get(server);
        NetworkHandler.sendToPlayer(player, PacketWorldSettingsState.of(data, false));
        if (data.isActive() || data.pregameBoxActive) return;
        ensureBox(server, LevelSpawnUtil.getSpawnPos(ServerLevelUtil.getOverworld(server)));
    }

    /** True when the player stands in the overworld inside the active pregame box. */
    public static boolean isInsideBox(ServerPlayer player, BingoGameData data) {
        if (player == null || data == null || !data.pregameBoxActive) return false;
        if (player.level() == null || !Level.OVERWORLD.equals(player.level().dimension())) return false;
        BlockPos pos = player.blockPosition();
        int dx = pos.getX() - data.pregameBoxX;
        int dy = pos.getY() - data.pregameBoxY;
        int dz = pos.getZ() - data.pregameBoxZ;
        return Math.abs(dx) <= HALF_SIZE && Math.abs(dz) <= HALF_SIZE && dy >= 0 && dy <= HEIGHT;
    }

    /** Floor, roof and walls; the inside stays as it is. */
    private static void buildShell(ServerLevel level, BlockPos core) {
        for (int x = -HALF_SIZE; x <= HALF_SIZE; x++) {
            for (int z = -HALF_SIZE; z <= HALF_SIZE; z++) {
                boolean wall = Math.abs(x) == HALF_SIZE || Math.abs(z) == HALF_SIZE;
                for (int y = 0; y <= HEIGHT; y++) {
                    if (!wall && y != 0 && y != HEIGHT) continue;
                    BlockState state = LobbyAtriumManager.material(LobbyAtriumLayout.shell(x, y, z));
                    LevelSetBlockUtil.setBlock(level, core.offset(x, y, z), state, 3);
                }
            }
        }
    }
}
