package com.obrolio.jamiebingo;

/** One item goal from the shipped item list. */
public record ItemDefinition(String id, String name, String category, String rarity) {
}
