package net.minecraft.world.scores;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Stand-in for the game's PlayerTeam: a colour and a name prefix. */
public class PlayerTeam {
    private final TeamColor color;
    private final String prefix;

    public PlayerTeam(TeamColor color, String prefix) {
        this.color = color;
        this.prefix = prefix;
    }

    public Optional<TeamColor> getColor() {
        return Optional.ofNullable(color);
    }

    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        // Adds only the prefix; the game also adds the team's suffix and colour.
        MutableComponent formatted = Component.literal(team == null ? "" : team.prefix);
        return formatted.append(name);
    }
}
