// Stand-in for Minecraft: one pack's copy of a data file.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public record Resource(String sourcePackId, Path file) {
    public BufferedReader openAsReader() throws IOException {
        return Files.newBufferedReader(file);
    }
}
