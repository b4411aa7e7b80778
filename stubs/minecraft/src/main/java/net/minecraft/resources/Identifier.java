// Stand-in for Minecraft: a namespaced id under its newer class name; equal to the
// ResourceLocation with the same text.
package net.minecraft.resources;

public class Identifier extends ResourceLocation {
    private Identifier(String namespace, String path) {
        super(namespace, path);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** Reads "namespace:path"; a bare path is in the minecraft namespace. */
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    static Identifier of(ResourceLocation location) {
        return location instanceof Identifier id ? id : new Identifier(location.getNamespace(), location.getPath());
    }
}
