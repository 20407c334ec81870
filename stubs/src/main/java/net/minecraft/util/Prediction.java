// Stand-in for the host enum net.minecraft.util.Prediction, not the real one: which side predicts an action
// (the stand-in runs every action on the server).
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}
