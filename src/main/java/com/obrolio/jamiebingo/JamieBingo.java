/*
 * Builds the whole mod from its constructor, which FML calls once with the loading context.
 * Blocks, menus and the item register are attached to the mod bus group, the network channel is
 * set up and the saved custom quest packs are loaded before any listener exists. Game events are
 * then hooked through each event's own BUS: interaction guards, portal repair, sleep,
 * random-teleport preloading, competitive randomness and quest tracking. Listeners that touch
 * client classes are handed to DistExecutor with Dist.CLIENT, and a server-start listener turns a
 * pending online payload into a running match.
 */
package com.obrolio.jamiebingo;

import com.obrolio.jamiebingo.bingo.OnlineMatchStartManager;
import com.obrolio.jamiebingo.block.ModBlocks;
import com.obrolio.jamiebingo.client.ClientCardSwapInventoryButtons;
import com.obrolio.jamiebingo.client.ClientCardSwapTooltipEvents;
import com.obrolio.jamiebingo.client.ClientKeybinds;
import com.obrolio.jamiebingo.client.ClientMinecraftUtil;
import com.obrolio.jamiebingo.client.OnlineFreshWorldPayloadStore;
import com.obrolio.jamiebingo.client.OnlineGenerationLockManager;
import com.obrolio.jamiebingo.client.OnlineMatchRuntimeSync;
import com.obrolio.jamiebingo.client.OnlinePauseGuard;
import com.obrolio.jamiebingo.client.screen.CardSwapBuilderScreen;
import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.item.BanManagerItem;
import com.obrolio.jamiebingo.item.QuestMakerItem;
import com.obrolio.jamiebingo.item.SkillTreeItem;
import com.obrolio.jamiebingo.item.WorldSettingsItem;
import com.obrolio.jamiebingo.menu.ModMenus;
import com.obrolio.jamiebingo.network.NetworkHandler;
import com.obrolio.jamiebingo.quest.QuestTracker;
import com.obrolio.jamiebingo.quest.custom.CustomQuestRegistry;
import com.obrolio.jamiebingo.rng.CompetitiveRngEvents;
import com.obrolio.jamiebingo.rtp.RtpPreloadManager;
import com.obrolio.jamiebingo.util.DistExecutor;
import com.obrolio.jamiebingo.world.PrelitPortalRuntimeRepair;
import com.obrolio.jamiebingo.world.SeparateDimensionManager;
import com.obrolio.jamiebingo.world.WorldRegenInteractionGuard;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's entry point: registers the blocks, the items and the network channel while the mod is
 * constructed.
 */
@Mod(JamieBingo.MOD_ID)
public final class JamieBingo {
    public static final String MOD_ID = "jamiebingo";

    /**
     * Each entry's supplier gives its Properties the id from ITEMS.key under the same name it
     * registers with; the two strings must stay equal for each item.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final RegistryObject<Item> SKILL_TREE = ITEMS.register("skill_tree", () -> new SkillTreeItem(new Item.Properties().setId(ITEMS.key("skill_tree"))));
    public static final RegistryObject<Item> BAN_MANAGER = ITEMS.register("ban_manager", () -> new BanManagerItem(new Item.Properties().setId(ITEMS.key("ban_manager"))));
    public static final RegistryObject<Item> WORLD_SETTINGS = ITEMS.register("world_settings", () -> new WorldSettingsItem(new Item.Properties().setId(ITEMS.key("world_settings"))));
    public static final RegistryObject<Item> QUEST_MAKER = ITEMS.register("quest_maker", () -> new QuestMakerItem(new Item.Properties().setId(ITEMS.key("quest_maker"))));

    public JamieBingo(FMLJavaModLoadingContext context) {
        // One bus group is shared by all the mod-bus registrations below, including the client
        // keybinds and the client setup listener.
        BusGroup modBus = context.getModBusGroup();
        ModBlocks.register(modBus);
        ModMenus.register(modBus);
        // Without attaching the register to the mod bus, the four RegistryObject fields above
        // would never be filled.
        ITEMS.register(modBus);
        NetworkHandler.register();
        // The saved custom quest packs are active from the start.
        CustomQuestRegistry.loadLocal();
        // Handlers without annotations.
        PlayerInteractEvent.RightClickItem.BUS.addListener(WorldRegenInteractionGuard::onRightClickItem);
        PlayerInteractEvent.RightClickBlock.BUS.addListener(WorldRegenInteractionGuard::onRightClickBlock);
        // EntityInteractSpecific also gets a listener from CompetitiveRngEvents further down.
        PlayerInteractEvent.EntityInteractSpecific.BUS.addListener(WorldRegenInteractionGuard::onEntityInteractSpecific);
        // PlayerTickEvent.Post likewise carries two listeners, this repair and QuestTracker's.
        TickEvent.PlayerTickEvent.Post.BUS.addListener(PrelitPortalRuntimeRepair::onPlayerTick);
        SleepFinishedTimeEvent.BUS.addListener(SeparateDimensionManager::onSleepFinished);
        // The game data is looked up from the server on every tick and handed, with the server, to
        // the preloader.
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> RtpPreloadManager.tick(event.server(), BingoGameData.get(event.server())));
        LivingExperienceDropEvent.BUS.addListener(CompetitiveRngEvents::onLivingExperienceDrop);
        BlockEvent.BreakEvent.BUS.addListener(CompetitiveRngEvents::onBlockBreak);
        PlayerInteractEvent.EntityInteractSpecific.BUS.addListener(CompetitiveRngEvents::onEntityInteract);
        TickEvent.PlayerTickEvent.Post.BUS.addListener(QuestTracker::onPlayerTick);
        // Keybinds go on the mod bus group, unlike the client game-event listeners that follow.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientKeybinds.register(modBus));
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ItemTooltipEvent.BUS
                .addListener(ClientCardSwapTooltipEvents::onItemTooltip));
        // Card Swap prep: the inventory's builder and catalogue buttons, and the builder's screen.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ScreenEvent.Init.Post.BUS
                .addListener(ClientCardSwapInventoryButtons::onScreenInit));
        // Screens are registered from FMLClientSetupEvent on the mod bus rather than directly in
        // the constructor.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLClientSetupEvent.getBus(modBus)
                .addListener(event -> CardSwapBuilderScreen.registerScreens()));
        // Online matches: the client-side managers run once per client tick.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TickEvent.ClientTickEvent.Post.BUS.addListener(event -> {
            // The Minecraft instance is fetched once per tick and shared by the two managers that
            // take it; the runtime sync runs first, before the generation lock and the pause
            // guard.
            Minecraft minecraft = ClientMinecraftUtil.getMinecraft();
            OnlineMatchRuntimeSync.tick();
            OnlineGenerationLockManager.tick(minecraft);
            OnlinePauseGuard.tick(minecraft);
        }));
        // A line typed in chat during an online match goes to the rival instead of the local server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientChatEvent.BUS.addListener(
                (ClientChatEvent event) -> OnlineMatchRuntimeSync.sendChat(event.getMessage())));
        // A world created for an online match starts that match from the payload its launch left.
        ServerStartedEvent.BUS.addListener(event -> {
            // The payload is taken from OnlineFreshWorldPayloadStore for this server; null means
            // there is no online match to start.
            OnlineFreshWorldPayloadStore.Payload payload = OnlineFreshWorldPayloadStore.consume(event.getServer());
            // On null nothing starts, so an ordinary world opens with no match.
            if (payload != null) {
                // The match id and the settings, world and card seeds of the payload are passed
                // through unchanged.
                OnlineMatchStartManager.startFreshWorldMatch(event.getServer(), payload.matchId(),
                        payload.settingsSeed(), payload.worldSeed(), payload.cardSeed());
            }
        });
    }
}
