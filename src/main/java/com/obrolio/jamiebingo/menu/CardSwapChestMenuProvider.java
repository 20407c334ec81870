/*
 * Builds the menu provider for a player's Card Swap builder. On the server it finds the opener's
 * team, that team's Card Swap chest and the game's board size. It returns a provider that creates
 * a server CardSwapBuilderMenu over that chest, titled with the board size.
 */
package com.obrolio.jamiebingo.menu;

import com.obrolio.jamiebingo.cardswap.CardSwapData;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.data.TeamData;
import com.obrolio.jamiebingo.util.ComponentUtil;
import com.obrolio.jamiebingo.util.EntityServerUtil;
import com.obrolio.jamiebingo.util.PlayerInventoryUtil;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class CardSwapChestMenuProvider {

    /**
     * The constructor is private because only the static factory is used.
     */
    private CardSwapChestMenuProvider() {}

    public static SimpleMenuProvider create(ServerPlayer opener) {

        MinecraftServer server =
                EntityServerUtil.getServer(opener);

        TeamData teamData =
                TeamData.get(server);

        BingoGameData data =
                BingoGameData.get(server);

        // The team id returned by ensureAssigned keys both the chest lookup and the menu's
        // snapshot and preview updates.
        UUID teamId =
                teamData.ensureAssigned(opener);

        var chest =
                CardSwapData.get(server)
                        .getChest(teamId);

        // The board size is clamped to 1..10 here so the title matches the grid the menu will
        // build. For example, a size of 0 shows as 1x1.
        int boardSize =
                Math.max(1, Math.min(10, data.size));

        // The factory uses the opener's inventory and ServerPlayer captured here instead of the
        // lambda's own arguments, so the menu is bound to the player passed to create.
        return new SimpleMenuProvider(
                (containerId, playerInventory, player) ->
                        CardSwapBuilderMenu.forServer(
                                containerId,
                                PlayerInventoryUtil.getInventory(opener),
                                chest,
                                boardSize,
                                opener,
                                teamId
                        ),
                ComponentUtil.literal("Card Swap Builder " + boardSize + "x" + boardSize)
        );
    }
}
