// Stand-in for Fabric Loader: the game's folders, below the directory the server runs in.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDirectory = Path.of("").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDirectory.resolve("config");
    }

    /** Set by the stand-in launcher to the directory the server runs in. */
    public void setGameDirectory(Path gameDirectory) {
        this.gameDirectory = gameDirectory.toAbsolutePath();
    }
}
