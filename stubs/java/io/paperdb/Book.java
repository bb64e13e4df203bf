package io.paperdb;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for PaperDB's {@code Book} (io.paperdb, not served here). Each key is a file
 * "&lt;key&gt;.pt" in the book's folder. As PaperDB does, any object is stored by its fields (not
 * its getters or annotations; static and transient fields are skipped), with the classes
 * recorded so that {@link #read} gives back an object of the written type; a class needs a
 * no-argument constructor. A write goes to a temporary file that then replaces the old one.
 */
public class Book {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(MapperFeature.USE_ANNOTATIONS, false);
        MAPPER.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        MAPPER.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.PROPERTY);
    }

    private final File folder;

    Book(File folder) {
        this.folder = folder;
    }

    public <T> Book write(String key, T value) {
        if (value == null) {
            throw new IllegalArgumentException("Paper doesn't support writing null root values");
        }
        synchronized (Book.class) {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IllegalStateException("Couldn't create Paper dir: " + folder);
            }
            File file = file(key);
            File temporary = new File(folder, key + ".pt.tmp");
            try {
                MAPPER.writerWithType(Object.class).writeValue(temporary, value);
            } catch (IOException e) {
                temporary.delete();
                throw new IllegalStateException("Couldn't save " + key + " in " + folder, e);
            }
            if (!temporary.renameTo(file)) {
                temporary.delete();
                throw new IllegalStateException("Couldn't save " + key + " in " + folder);
            }
        }
        return this;
    }

    /**
     * The value stored under the key, or null if there is none.
     */
    @SuppressWarnings("unchecked")
    public <T> T read(String key) {
        synchronized (Book.class) {
            File file = file(key);
            if (!file.isFile()) {
                return null;
            }
            try {
                return (T) MAPPER.readValue(file, Object.class);
            } catch (IOException e) {
                throw new IllegalStateException("Couldn't read " + key + " from " + folder, e);
            }
        }
    }

    public boolean exist(String key) {
        synchronized (Book.class) {
            return file(key).isFile();
        }
    }

    private File file(String key) {
        return new File(folder, key + ".pt");
    }
}
