// Stand-in for io.paperdb.Book (PaperDB, not served by Maven Central): one book of stored objects,
// one JSON file per key (Gson, with the value's class name) in the book's folder.
package io.paperdb;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Unlike PaperDB, which serializes values with Kryo, read rebuilds each value with Gson from its
 * recorded class name, loaded through Paper's class loader.
 */
public class Book {

    private static final Gson GSON = new Gson();

    private final File dir;

    Book(File dir) {
        this.dir = dir;
    }

    /** Stores value under key, replacing what was there. */
    public synchronized <T> void write(String key, T value) {
        if (value == null) {
            throw new IllegalArgumentException("Paper: cannot write a null value (key " + key + ")");
        }
        JsonObject record = new JsonObject();
        record.addProperty("class", value.getClass().getName());
        record.add("value", GSON.toJsonTree(value));
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File tmp = new File(dir, key + ".pt.tmp");
            Files.write(tmp.toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file(key).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("Paper: cannot write key " + key, e);
        }
    }

    /** The value stored under key, or null when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T read(String key) {
        File file = file(key);
        if (!file.isFile()) {
            return null;
        }
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JsonObject record = JsonParser.parseString(json).getAsJsonObject();
            Class<?> type = Class.forName(record.get("class").getAsString(), true, Paper.class.getClassLoader());
            JsonElement value = record.get("value");
            return (T) GSON.fromJson(value, type);
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            throw new RuntimeException("Paper: cannot read key " + key, e);
        }
    }

    public synchronized void delete(String key) {
        File file = file(key);
        if (file.exists() && !file.delete()) {
            throw new RuntimeException("Paper: cannot delete key " + key);
        }
    }

    private File file(String key) {
        return new File(dir, key + ".pt");
    }
}
