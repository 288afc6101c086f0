/*
 * Reads scaled-sleep.json from the data directory into a SleepConfig with Jackson. Before each
 * load, a missing file is first created by copying the bundled resource of the same name, so
 * deleting the file and reloading restores the defaults. save writes the object back with indented
 * output.
 */
package com.misanix.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads and saves config JSON. Creates default config on first run.
 */
public final class ConfigLoader {
    /**
     * The bundled default resource shares its name with the config file written beside it.
     */
    private static final String DEFAULT_RESOURCE = "scaled-sleep.json";
    private final ObjectMapper mapper;
    private final Path configPath;

    public ConfigLoader(Path dataDirectory) {
        this.configPath = dataDirectory.resolve("scaled-sleep.json");
        this.mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    }

    public Path getConfigPath() {
        return configPath;
    }

    public SleepConfig load() throws IOException {
        ensureDefaultExists();
        // Jackson exceptions extend IOException, so malformed JSON surfaces through the same
        // throws clause the plugin catches. Keys absent from the file keep the field defaults in
        // SleepConfig.
        return mapper.readValue(configPath.toFile(), SleepConfig.class);
    }

    public void save(SleepConfig config) throws IOException {
        mapper.writeValue(configPath.toFile(), config);
    }

    private void ensureDefaultExists() throws IOException {
        if (Files.exists(configPath)) {
            return;
        }
        Files.createDirectories(configPath.getParent());
        try (InputStream in = ConfigLoader.class.getClassLoader().getResourceAsStream(DEFAULT_RESOURCE)) {
            if (in == null) {
                // With no bundled default the load fails here rather than reading a nonexistent
                // file.
                throw new IOException("Default config resource not found: " + DEFAULT_RESOURCE);
            }
            Files.copy(in, configPath);
        }
    }
}
