// Plain stand-in for Minecraft 1.21.1's ResourceLocation, written from this mod's calls.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace, path;

    private ResourceLocation(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // Minecraft throws ResourceLocationException on a bad character; this stub throws
        // IllegalArgumentException.
        if (!valid(namespace, "abcdefghijklmnopqrstuvwxyz0123456789_-.") || !valid(path, "abcdefghijklmnopqrstuvwxyz0123456789_-./"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        return new ResourceLocation(namespace, path);
    }
    public static ResourceLocation withDefaultNamespace(String path) { return fromNamespaceAndPath("minecraft", path); }

    public static ResourceLocation tryParse(String text) {
        int colon = text.indexOf(':');
        // Text such as ":stone" keeps an empty namespace in this stub, while Minecraft reads it as
        // minecraft.
        String ns = colon < 0 ? "minecraft" : text.substring(0, colon), p = text.substring(colon + 1);
        return valid(ns, "abcdefghijklmnopqrstuvwxyz0123456789_-.") && valid(p, "abcdefghijklmnopqrstuvwxyz0123456789_-./")
                ? new ResourceLocation(ns, p) : null;
    }

    private static boolean valid(String s, String allowed) {
        for (int i = 0; i < s.length(); i++) if (allowed.indexOf(s.charAt(i)) < 0) return false;
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
    @Override public String toString() { return namespace + ":" + path; }
}
