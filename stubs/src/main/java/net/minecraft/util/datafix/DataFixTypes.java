// Stand-in for the host enum net.minecraft.util.datafix.DataFixTypes, not the real one: no data fixing.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, SAVED_DATA_COMMAND_STORAGE
}
