package com.obrolio.jamiebingo.data;

import com.obrolio.jamiebingo.util.EntityUtil;
import com.obrolio.jamiebingo.util.NbtUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The teams of a server: each team has an id, a colour and its member player ids. A player is in
 * at most one team. Stored with the overworld.
 */
public class TeamData extends SavedData {

    private static final String DATA_NAME = "jamiebingo_teams";
    private static final Codec<TeamData> CODEC = NbtSavedDataCodec.of(data -> data.save(new CompoundTag()), TeamData::load);
    private static final SavedDataType<TeamData> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("jamiebingo", DATA_NAME), TeamData::new, CODEC, DataFixTypes.LEVEL);
    private static final Map<MinecraftServer, TeamData> FALLBACK_BY_SERVER = new WeakHashMap<>();

    /** Colours handed to new teams, in this order. */
    private static final DyeColor[] TEAM_COLORS = {
            DyeColor.RED, DyeColor.BLUE, DyeColor.GREEN, DyeColor.YELLOW, DyeColor.PURPLE, DyeColor.ORANGE,
            DyeColor.CYAN, DyeColor.LIME, DyeColor.PINK, DyeColor.LIGHT_BLUE, DyeColor.MAGENTA, DyeColor.BROWN,
            DyeColor.WHITE, DyeColor.BLACK, DyeColor.GRAY, DyeColor.LIGHT_GRAY
    };

    public static class TeamInfo {
        public UUID id;
        public DyeColor color;
        public Collection<UUID> members = new LinkedHashSet<>();

        public TeamInfo() {
        }

        public TeamInfo(UUID id, DyeColor color) {
            this.id = id;
            this.color = color;
        }
    }

    private final List<TeamInfo> teams = new ArrayList<>();

    public TeamData() {
    }

    public static TeamData get(MinecraftServer server) {
        return SavedDataUtil.getOrFallback(server, TYPE, FALLBACK_BY_SERVER);
    }

    /** The live team list; it keeps the order in which teams were created. */
    public List<TeamInfo> getTeams() {
        return teams;
    }

    /** The player's team id, or null when the player has no team. */
    public UUID getTeamForPlayer(UUID playerId) {
        if (playerId == null) return null;
        for (TeamInfo team : teams) {
            if (team.members.contains(playerId)) return team.id;
        }
        return null;
    }

    public TeamInfo getTeam(UUID teamId) {
        if (teamId == null) return null;
        for (TeamInfo team : teams) {
            if (teamId.equals(team.id)) return team;
        }
        return null;
    }

    /** The player's team; a player without one gets a new team in the first unused colour. */
    public UUID ensureAssigned(ServerPlayer player) {
        UUID playerId = EntityUtil.getUUID(player);
        if (playerId == null) return null;
        UUID existing = getTeamForPlayer(playerId);
        if (existing != null) return existing;
        TeamInfo team = createTeam(nextFreeColor());
        team.members.add(playerId);
        SavedDataUtil.markDirty(this);
        return team.id;
    }

    /** The team's colour; null for a null or unknown team. */
    public DyeColor getColorForTeam(UUID teamId) {
        TeamInfo team = getTeam(teamId);
        return team == null ? null : team.color;
    }

    /** The id of the team with this colour, creating an empty team when there is none. */
    public UUID getOrCreateTeamForColor(DyeColor color) {
        for (TeamInfo team : teams) {
            if (team.color == color) return team.id;
        }
        TeamInfo team = createTeam(color == null ? nextFreeColor() : color);
        SavedDataUtil.markDirty(this);
        return team.id;
    }

    /**
     * Moves the player into the team (leaving any other team). Teams other than the target that
     * are left empty are removed. Does nothing for an unknown team.
     */
    public void movePlayerToTeam(UUID playerId, UUID teamId) {
        TeamInfo target = getTeam(teamId);
        if (playerId == null || target == null) return;
        Iterator<TeamInfo> it = teams.iterator();
        while (it.hasNext()) {
            TeamInfo team = it.next();
            if (team == target) continue;
            if (team.members.remove(playerId) && team.members.isEmpty()) {
                it.remove();
            }
        }
        target.members.add(playerId);
        SavedDataUtil.markDirty(this);
    }

    /**
     * Singleplayer resume: moves the player into the team teamId (created when there is none), so
     * the player plays that team's card, and gives that team keepColor, the colour the player had.
     */
    public void rebindSingleplayer(UUID playerId, UUID teamId, DyeColor keepColor, ServerPlayer player) {
        if (playerId == null || teamId == null) return;
        TeamInfo target = getTeam(teamId);
        if (target == null) {
            target = new TeamInfo(teamId, keepColor);
            teams.add(target);
        }
        movePlayerToTeam(playerId, teamId);
        if (keepColor != null) target.color = keepColor;
        SavedDataUtil.markDirty(this);
    }

    public void clear() {
        teams.clear();
        SavedDataUtil.markDirty(this);
    }

    private TeamInfo createTeam(DyeColor color) {
        UUID id = UUID.randomUUID();
        while (getTeam(id) != null) {
            id = UUID.randomUUID();
        }
        TeamInfo team = new TeamInfo(id, color);
        teams.add(team);
        return team;
    }

    private DyeColor nextFreeColor() {
        for (DyeColor color : TEAM_COLORS) {
            boolean used = false;
            for (TeamInfo team : teams) {
                if (team.color == color) {
                    used = true;
                    break;
                }
            }
            if (!used) return color;
        }
        return TEAM_COLORS[teams.size() % TEAM_COLORS.length];
    }

    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (TeamInfo team : teams) {
            if (team.id == null) continue;
            CompoundTag t = new CompoundTag();
            t.putIntArray("Id", UUIDUtil.uuidToIntArray(team.id));
            NbtUtil.putInt(t, "Color", team.color == null ? -1 : team.color.getId());
            ListTag members = new ListTag();
            for (UUID member : team.members) {
                if (member == null) continue;
                CompoundTag m = new CompoundTag();
                m.putIntArray("Id", UUIDUtil.uuidToIntArray(member));
                members.add(m);
            }
            NbtUtil.putTag(t, "Members", members);
            list.add(t);
        }
        NbtUtil.putTag(tag, "Teams", list);
        return tag;
    }

    public static TeamData load(CompoundTag tag) {
        TeamData data = new TeamData();
        ListTag list = tag.getListOrEmpty("Teams");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            UUID id = NbtUtil.getUuid(t, "Id");
            if (id == null) continue;
            int colorId = NbtUtil.getInt(t, "Color", -1);
            DyeColor color = colorId < 0 ? null : DyeColor.byId(colorId);
            TeamInfo team = new TeamInfo(id, color);
            ListTag members = t.getListOrEmpty("Members");
            for (int j = 0; j < members.size(); j++) {
                UUID member = NbtUtil.getUuid(members.getCompoundOrEmpty(j), "Id");
                if (member != null) team.members.add(member);
            }
            data.teams.add(team);
        }
        return data;
    }
}
