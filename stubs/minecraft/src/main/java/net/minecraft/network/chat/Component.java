// Stand-in for Minecraft: a chat text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/**
 * Plain text only, without Minecraft's style and siblings.
 */
public class Component implements Message {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component m_237113_(String text) {
        return new Component(text);
    }

    public static Component literal(String text) {
        return m_237113_(text);
    }

    @Override
    public String getString() {
        return text;
    }
}
