package com.mojang.authlib;

import java.util.UUID;

/** Stand-in for the game's GameProfile: a player's id and name. */
public record GameProfile(UUID id, String name) {
}
