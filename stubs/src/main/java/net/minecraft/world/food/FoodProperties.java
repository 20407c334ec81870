// Stand-in for the host record net.minecraft.world.food.FoodProperties, not the real one: what eating an
// item gives.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
