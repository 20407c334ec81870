/*
 * Sends every team's totals, per-member scores and member names from server to client. encode
 * flattens the list team by team: id, colour id, score, lines, skill points and two counted maps.
 * decode reads them back in that order with every count clamped. handle queues
 * ClientTeamScoreData.update with the decoded list on the main thread, behind a Dist.CLIENT check.
 */
package com.obrolio.jamiebingo.network;

import com.obrolio.jamiebingo.client.ClientTeamScoreData;
import com.obrolio.jamiebingo.util.DistExecutor;
import com.obrolio.jamiebingo.util.FriendlyByteBufUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.network.CustomPayloadEvent;

/** Server to client: every team's score, lines, skill points and members' scores. */
public final class PacketSyncTeamScores {
    /**
     * Upper bound for the team count and for each member map count decode reads; 2000 reads as
     * 1024 and a negative count as 0.
     */
    private static final int MAX_ENTRIES = 1024;

    /**
     * One team's row. Its two maps are copied into new LinkedHashMaps, so later changes to the
     * caller's maps don't reach the packet, and the source maps' iteration order sets the wire
     * order.
     */
    public static final class TeamPayload {
        public final UUID teamId;
        /** May be null. */
        public final DyeColor color;
        public final int totalScore;
        public final int completedLines;
        /** -1 = skill points hidden. */
        public final int availableSkillPoints;
        public final Map<UUID, Integer> memberScores;
        public final Map<UUID, String> memberNames;

        public TeamPayload(UUID teamId, DyeColor color, int totalScore, int completedLines, int availableSkillPoints,
                           Map<UUID, Integer> memberScores, Map<UUID, String> memberNames) {
            this.teamId = teamId;
            this.color = color;
            this.totalScore = totalScore;
            this.completedLines = completedLines;
            this.availableSkillPoints = availableSkillPoints;
            // A null map becomes an empty one, so encode can always call size().
            this.memberScores = memberScores == null ? new LinkedHashMap<>() : new LinkedHashMap<>(memberScores);
            this.memberNames = memberNames == null ? new LinkedHashMap<>() : new LinkedHashMap<>(memberNames);
        }
    }

    private final List<TeamPayload> teams;

    public PacketSyncTeamScores(List<TeamPayload> teams) {
        // List.copyOf gives an unmodifiable list and throws NullPointerException if any element is
        // null; teams() returns this same list.
        this.teams = teams == null ? List.of() : List.copyOf(teams);
    }

    public List<TeamPayload> teams() {
        return teams;
    }

    public static void encode(PacketSyncTeamScores msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.teams.size());
        for (TeamPayload team : msg.teams) {
            FriendlyByteBufUtil.writeUUID(buf, team.teamId);
            // A null colour is written as -1, and decode maps any negative id back to null.
            buf.writeInt(team.color == null ? -1 : team.color.getId());
            buf.writeInt(team.totalScore);
            buf.writeInt(team.completedLines);
            buf.writeInt(team.availableSkillPoints);
            buf.writeInt(team.memberScores.size());
            for (Map.Entry<UUID, Integer> entry : team.memberScores.entrySet()) {
                FriendlyByteBufUtil.writeUUID(buf, entry.getKey());
                // Unboxing a null would throw, so a null score goes out as 0.
                buf.writeInt(entry.getValue() == null ? 0 : entry.getValue());
            }
            buf.writeInt(team.memberNames.size());
            for (Map.Entry<UUID, String> entry : team.memberNames.entrySet()) {
                FriendlyByteBufUtil.writeUUID(buf, entry.getKey());
                FriendlyByteBufUtil.writeString(buf, entry.getValue());
            }
        }
    }

    public static PacketSyncTeamScores decode(FriendlyByteBuf buf) {
        int count = Math.max(0, Math.min(MAX_ENTRIES, buf.readInt()));
        List<TeamPayload> teams = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID teamId = FriendlyByteBufUtil.readUUID(buf);
            int colorId = buf.readInt();
            DyeColor color = colorId < 0 ? null : DyeColor.byId(colorId);
            int total = buf.readInt();
            int lines = buf.readInt();
            int skillPoints = buf.readInt();
            int scoreCount = Math.max(0, Math.min(MAX_ENTRIES, buf.readInt()));
            Map<UUID, Integer> scores = new LinkedHashMap<>();
            for (int j = 0; j < scoreCount; j++) {
                // Left-to-right evaluation reads the UUID before the score; a repeated UUID keeps
                // the later score.
                scores.put(FriendlyByteBufUtil.readUUID(buf), buf.readInt());
            }
            int nameCount = Math.max(0, Math.min(MAX_ENTRIES, buf.readInt()));
            Map<UUID, String> names = new LinkedHashMap<>();
            for (int j = 0; j < nameCount; j++) {
                names.put(FriendlyByteBufUtil.readUUID(buf), FriendlyByteBufUtil.readString(buf, 256));
            }
            // The TeamPayload constructor copies scores and names once more.
            teams.add(new TeamPayload(teamId, color, total, lines, skillPoints, scores, names));
        }
        return new PacketSyncTeamScores(teams);
    }

    public static void handle(PacketSyncTeamScores msg, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientTeamScoreData.update(msg.teams)));
        ctx.setPacketHandled(true);
    }
}
