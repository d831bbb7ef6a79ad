/*
 * Enumerates the four occasions a spawn location can apply to: joining, joining for the first
 * time, authenticating and respawning. Each one carries a readable description.
 */
package dev.zentetix.crafterslogin.models;

public enum SpawnType {
    JOIN("Location when joining"),
    FIRST_JOIN("Location when joining for the first time"),
    AUTH("Location when authenticating"),
    RESPAWN("Location when respawning");

    private final String description;

    SpawnType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
