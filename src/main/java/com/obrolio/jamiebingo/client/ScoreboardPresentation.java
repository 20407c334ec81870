/*
 * Holds client-side animation state for a team scoreboard and draws it. update diffs each score
 * sync against the previous totals to start count-up tweens, sum recent gains and record
 * rank-change events. It also flags rows for repositioning when the set of teams or a member count
 * changes. draw reads that per-team state each frame to ease rows into place, pulse and bounce
 * recent changes and show badges. All state is static and keyed by team id, and every timing reads
 * clock in seconds.
 */
package com.obrolio.jamiebingo.client;

import com.obrolio.jamiebingo.network.PacketSyncTeamScores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;

public final class ScoreboardPresentation {
    private static final int HEAD_SIZE = 8;
    private static final int HEAD_GAP = 3;
    /**
     * Remembers the last known skin per player, so a head keeps its texture after that player
     * drops out of the connection's player list.
     */
    private static final Map<UUID, Identifier> skins = new HashMap<>();
    static DoubleSupplier clock = () -> System.nanoTime() / 1_000_000_000.0;
    private static final Map<UUID, Motion> motions = new HashMap<>();
    private static Map<UUID, Integer> scores = Map.of();

    private ScoreboardPresentation() {}
    public static void clear(){motions.clear();skins.clear();scores=Map.of();}
    /**
     * from and target are the tween endpoints and at is when the last change began; at = -100
     * keeps a fresh entry outside every time window. y and frame hold the smoothed row offset and
     * last frame time.
     */
    private static final class Motion{double from,at=-100,y,frame;int target,gain,members;boolean positioned;String event="";}

    /**
     * A new team starts at its total with no tween. A gain within 1.5 s of the previous change
     * adds to it (+3 then +2 shows +5), while a loss replaces it. An event is set only when the
     * team set is unchanged, the team overtook another and its rank improved. Example: A 10, B 12,
     * C 15, then A reaches 16: rank 3 to 1, sole top, so "TAKES THE LEAD". Teams missing from the
     * payload lose their motion.
     */
    public static void update(List<PacketSyncTeamScores.TeamPayload> payloads){double now=clock.getAsDouble();Map<UUID,Integer>next=new HashMap<>();for(PacketSyncTeamScores.TeamPayload p:payloads)next.put(p.teamId,p.totalScore);boolean reset=!next.isEmpty()&&next.values().stream().allMatch(v->v==0)&&scores.values().stream().anyMatch(v->v!=0);if(reset)clear();boolean layout=!scores.keySet().equals(next.keySet())||payloads.stream().anyMatch(p->motions.containsKey(p.teamId)&&motions.get(p.teamId).members!=p.memberScores.size());if(layout)motions.values().forEach(m->m.positioned=false);for(PacketSyncTeamScores.TeamPayload p:payloads){Motion m=motions.computeIfAbsent(p.teamId,k->new Motion());m.members=p.memberScores.size();Integer old=scores.get(p.teamId);if(old==null){m.from=m.target=p.totalScore;continue;}if(old!=p.totalScore){m.from=displayedScore(p.teamId);m.target=p.totalScore;int delta=p.totalScore-old;m.gain=delta>0?delta+(now-m.at<1.5?Math.max(0,m.gain):0):delta;m.event="";boolean passed=scores.entrySet().stream().anyMatch(e->!e.getKey().equals(p.teamId)&&e.getValue()>old&&p.totalScore>next.getOrDefault(e.getKey(),Integer.MAX_VALUE));if(scores.keySet().equals(next.keySet())&&delta>0&&passed&&rank(next,p.teamId)<rank(scores,p.teamId)){int places=rank(scores,p.teamId)-rank(next,p.teamId);boolean sole=rank(next,p.teamId)==1&&next.values().stream().filter(v->v==p.totalScore).count()==1;m.event=sole?"TAKES THE LEAD":"UP "+places+(places==1?" PLACE":" PLACES");}m.at=now;}}motions.keySet().retainAll(next.keySet());scores=Map.copyOf(next);}
    /**
     * Ties share a rank and the next rank is skipped: {20, 15, 15, 9} ranks 15 as 2 and 9 as 4.
     */
    private static int rank(Map<UUID,Integer>values,UUID id){return 1+(int)values.values().stream().filter(v->v>values.get(id)).count();}
    /**
     * Cubic ease-out over 0.65 s: from 10 to 20 at t = 0.5 gives 10 + 10 * 0.875 = 18.75, shown as
     * 19.
     */
    public static int displayedScore(UUID id){Motion m=motions.get(id);if(m==null)return 0;double t=Math.clamp((clock.getAsDouble()-m.at)/0.65,0,1);return(int)Math.round(m.from+(m.target-m.from)*(1-Math.pow(1-t,3)));}
    /**
     * Within 2.4 s of a change this returns the event or the signed gain, such as "+5 PTS" or "-3
     * PTS".
     */
    public static String feedback(UUID id){Motion m=motions.get(id);return m==null||clock.getAsDouble()-m.at>2.4?"":m.event.isEmpty()?(m.gain>0?"+":"")+m.gain+" PTS":m.event;}

    public static List<ClientTeamScoreData.TeamEntry> sorted(Collection<ClientTeamScoreData.TeamEntry> entries) { List<ClientTeamScoreData.TeamEntry> result = new ArrayList<>(entries); result.sort(Comparator.comparingInt((ClientTeamScoreData.TeamEntry e) -> e.totalScore).reversed().thenComparing(e -> e.teamId)); return result; }
    /**
     * "light_blue" becomes "Light blue Team".
     */
    private static String teamName(ClientTeamScoreData.TeamEntry team) { String name = team.color.getName().replace('_',' '); return Character.toUpperCase(name.charAt(0)) + name.substring(1) + " Team"; }
    /**
     * A negative count hides that field; both present gives "3 LINES   5 SP".
     */
    private static String detail(ClientTeamScoreData.TeamEntry team) { String lines = team.completedLines>=0 ? team.completedLines + (team.completedLines==1?" LINE":" LINES") : ""; String sp = team.availableSkillPoints>=0 ? (lines.isEmpty()?"":"   ")+team.availableSkillPoints+" SP" : ""; return lines+sp; }
    /**
     * Measures against worst-case strings ("#100", "+999", "TAKES THE LEAD") with a 220 floor, so
     * the panel does not resize as scores change.
     */
    public static int contentWidth(Font font, Collection<ClientTeamScoreData.TeamEntry> entries) { int w = 220; for(ClientTeamScoreData.TeamEntry t:entries){ w=Math.max(w,font.width("#100 "+teamName(t))+font.width(t.totalScore+" PTS +999")+32); w=Math.max(w,font.width(detail(t))+font.width("TAKES THE LEAD")+24); for(Map.Entry<UUID,Integer>p:t.memberScores.entrySet())w=Math.max(w,font.width(t.memberNames.getOrDefault(p.getKey(),"Player")+"  "+p.getValue())+32+HEAD_SIZE+HEAD_GAP); } return w; }
    /**
     * Header 16, then 28 per team plus 10 per member, the same step draw adds to its cursor.
     */
    public static int contentHeight(Collection<ClientTeamScoreData.TeamEntry> entries){ return 16 + entries.stream().mapToInt(t -> 28+t.memberScores.size()*10).sum(); }

    /**
     * Without synced data, three sample teams (84, 75, 66 points) are built; skill points of -1
     * hide the SP text.
     */
    public static Collection<ClientTeamScoreData.TeamEntry> previewEntries() { if(ClientTeamScoreData.hasData()) return ClientTeamScoreData.getTeamsSorted(); List<ClientTeamScoreData.TeamEntry> result=new ArrayList<>(); DyeColor[] colors=new DyeColor[]{DyeColor.RED,DyeColor.BLUE,DyeColor.GREEN}; for(int i=0;i<colors.length;i++){ ClientTeamScoreData.TeamEntry t=new ClientTeamScoreData.TeamEntry(); t.teamId=new UUID(0,i+1); t.color=colors[i]; t.totalScore=84-i*9; t.completedLines=3-i; t.availableSkillPoints=-1; UUID id=new UUID(1,i); t.memberScores.put(id,t.totalScore); t.memberNames.put(id,new String[]{"Alice","Morgan","Sam"}[i]); result.add(t);} return result; }

    /**
     * Draws the face region at (8,8) and then the hat overlay at (40,8) of the 64x64 skin, falling
     * back to the default skin for that id.
     */
    private static void drawPlayerHead(GuiGraphicsExtractor g, UUID uuid, int x, int y) { Minecraft mc=ClientMinecraftUtil.getMinecraft(); PlayerInfo info = mc!=null && mc.getConnection()!=null ? mc.getConnection().getPlayerInfo(uuid) : null; if(info!=null) skins.put(uuid,info.getSkin().body().texturePath()); Identifier skin=skins.getOrDefault(uuid,DefaultPlayerSkin.get(uuid).body().texturePath()); g.blit(RenderPipelines.GUI_TEXTURED,skin,x,y,8f,8f,HEAD_SIZE,HEAD_SIZE,8,8,64,64); g.blit(RenderPipelines.GUI_TEXTURED,skin,x,y,40f,8f,HEAD_SIZE,HEAD_SIZE,8,8,64,64); }
    /**
     * Tied totals share a rank number. Rows ease toward their cursor slot, with dt capped at 0.1 s
     * so a stall does not snap them. The pulse fades over 1.2 s and the score bounces for 0.5 s.
     * The label colour is (rgb & 0xFEFEFE) >> 1 plus 0x7F7F7F, which lightens each channel without
     * carrying a bit into its neighbour. With no feedback, rank 1 shows LEADER, or JOINT LEAD when
     * tied.
     */
    public static void draw(GuiGraphicsExtractor g, Font font, Collection<ClientTeamScoreData.TeamEntry> entries, int left, int top, int width, boolean animate){ double now=clock.getAsDouble(); g.text(font,"LIVE STANDINGS",left+6,top+2,0xFFE5EDF6,true); int cursor=16,place=0,previous=Integer.MAX_VALUE,rankNo=0; for(ClientTeamScoreData.TeamEntry team:sorted(entries)){ place++; if(team.totalScore!=previous)rankNo=place; previous=team.totalScore; Motion m=motions.get(team.teamId); double rowOffset=cursor; if(animate&&m!=null){if(!m.positioned){m.y=cursor;m.positioned=true;}double dt=Math.clamp(now-m.frame,0,.1);m.y+=(cursor-m.y)*(1-Math.exp(-dt*11));m.frame=now;rowOffset=m.y;} int y=top+(int)Math.round(rowOffset),height=24+team.memberScores.size()*10,rgb=team.color.getTextColor()&0xFFFFFF; double age=m==null?100:now-m.at; int pulse=animate&&age<1.2?(int)(50*(1-age/1.2)):0; g.fill(left+2,y,left+width-2,y+height,(32+pulse)<<24|rgb); g.fill(left+2,y,left+4,y+height,0xD0000000|rgb); int label=0xFF000000|(((rgb&0xFEFEFE)>>1)+0x7F7F7F); g.text(font,"#"+rankNo+" "+teamName(team),left+8,y+3,label,true); int shownScore=animate&&m!=null?displayedScore(team.teamId):team.totalScore; String scoreText=shownScore+" PTS"; int bounce=animate&&age<.5?(int)(2*Math.sin(Math.PI*age/.5)):0; g.text(font,scoreText,left+width-font.width(scoreText)-8,y+3-bounce,0xFFFFFFFF,true); g.text(font,detail(team),left+8,y+14,0xFFB8C4D4,false); String badge=animate?feedback(team.teamId):""; if(badge.isEmpty()&&rankNo==1)badge=entries.stream().filter(e->e.totalScore==team.totalScore).count()>1?"JOINT LEAD":"LEADER"; g.text(font,badge,left+width-font.width(badge)-8,y+14,0xFFFFDB83,true); int row=y+25; List<Map.Entry<UUID,Integer>> members=new ArrayList<>(team.memberScores.entrySet()); members.sort(Comparator.comparing(e->team.memberNames.getOrDefault(e.getKey(),"Player"))); for(Map.Entry<UUID,Integer>member:members){ String name=team.memberNames.getOrDefault(member.getKey(),"Player"); drawPlayerHead(g,member.getKey(),left+12,row); g.text(font,name,left+12+HEAD_SIZE+HEAD_GAP,row,0xFFDCE4EF,false); String score=Integer.toString(member.getValue()); g.text(font,score,left+width-font.width(score)-8,row,label,false); row+=10; } cursor+=28+team.memberScores.size()*10; } }

}
