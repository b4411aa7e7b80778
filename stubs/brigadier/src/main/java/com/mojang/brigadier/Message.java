// Stand-in for Mojang's Brigadier, written from this project's callers: a text shown to the user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
