// Stand-in server: the data packs, each a data/ folder: those on the class path (the mods' resources)
// and then world/datapacks/<name>/data, later packs over earlier ones.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public class DataPacks {
    private final List<Path> packs = new ArrayList<>();

    public DataPacks(Path worldDirectory) throws IOException {
        for (URL url : Collections.list(DataPacks.class.getClassLoader().getResources("data"))) {
            packs.add(path(url));
        }
        Path datapacks = worldDirectory.resolve("datapacks");
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> folders = Files.list(datapacks)) {
                folders.sorted().map(folder -> folder.resolve("data")).filter(Files::isDirectory).forEach(packs::add);
            }
        }
    }

    /** A class path resource as a path, in its folder or inside its jar. */
    private static Path path(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException alreadyOpen) {
                    // Opened for an earlier resource of the same jar.
                }
            }
            return Path.of(uri);
        } catch (URISyntaxException exception) {
            throw new IOException(exception);
        }
    }

    /** The JSON files under data/<namespace>/<directory>/ by id, each with its files in pack order. */
    public Map<String, List<Path>> listJson(String directory) {
        Map<String, List<Path>> found = new TreeMap<>();
        for (Path pack : packs) {
            for (Path namespace : list(pack)) {
                for (Path file : list(namespace.resolve(directory))) {
                    String name = file.getFileName().toString();
                    if (name.endsWith(".json")) {
                        String id = name(namespace) + ":" + name.substring(0, name.length() - 5);
                        found.computeIfAbsent(id, ignored -> new ArrayList<>()).add(file);
                    }
                }
            }
        }
        return found;
    }

    private static String name(Path folder) {
        return folder.getFileName().toString().replace("/", "");
    }

    private static List<Path> list(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
