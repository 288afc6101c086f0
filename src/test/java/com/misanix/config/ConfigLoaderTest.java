/*
 * Checks that ConfigLoader.load reads an existing scaled-sleep.json, fills keys the file lacks
 * with defaults and leaves the file's text as it was.
 */
package com.misanix.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigLoaderTest {
    @Test
    void keepsAnExistingFileAndDefaultsItsMissingKeys(@TempDir Path dir) throws Exception {
        String json = "{\"sleep\": {\"minimumTime\": 5}}";
        Files.writeString(dir.resolve("scaled-sleep.json"), json);
        SleepConfig config = new ConfigLoader(dir).load();
        assertEquals(5, config.sleep.minimumTime);
        assertEquals(0.25, config.sleep.requiredPercent);
        assertEquals("{sleeping}/{required} sleeping ({percent}%). Night skipped!", config.sleep.message.template);
        // Equal text shows load did not rewrite the file to add the defaulted keys.
        assertEquals(json, Files.readString(dir.resolve("scaled-sleep.json")));
    }
}
