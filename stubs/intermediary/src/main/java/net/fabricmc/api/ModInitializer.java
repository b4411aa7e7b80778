// Stand-in for Fabric Loader: what a mod's "main" entry point implements.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
