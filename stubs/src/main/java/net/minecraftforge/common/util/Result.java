// Stand-in for the host enum net.minecraftforge.common.util.Result, not the real one.
package net.minecraftforge.common.util;

public enum Result {
    DENY, DEFAULT, ALLOW
}
