// Stand-in for NeoForge: the game's folders, below the directory the server runs in.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDirectory = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path gameDirectory) {
        FMLPaths.gameDirectory = gameDirectory.toAbsolutePath();
    }

    public Path get() {
        return gameDirectory.resolve(relative);
    }
}
