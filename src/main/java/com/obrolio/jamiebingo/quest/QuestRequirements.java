package com.obrolio.jamiebingo.quest;

/** Settings and population a quest needs. A limit of 0 means no limit. */
public class QuestRequirements {
    public boolean requireHostileMobs;
    public boolean requireHunger;
    public boolean requireEffectsDisabled;
    public boolean requireRtpDisabled;
    public boolean requirePvpEnabled;
    public boolean requireDaylightNotDayOnly;
    public int minTeams;
    public int maxTeams;
    public int minPlayers;
    public int maxPlayers;

    public static QuestRequirements none() {
        return new QuestRequirements();
    }
}
