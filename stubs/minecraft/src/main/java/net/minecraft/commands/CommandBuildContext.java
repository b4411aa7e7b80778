// Stand-in for Minecraft: the registries that command arguments may look things up in.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
