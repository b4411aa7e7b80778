// Stand-in for Fabric Loader: a mod's main entry point, named in fabric.mod.json.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
