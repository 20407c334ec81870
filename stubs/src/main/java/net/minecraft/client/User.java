// Stand-in for the host class net.minecraft.client.User, not the real one: the logged-in account, known
// here by its player name only.
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
