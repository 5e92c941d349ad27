package com.syraria.shadercontinuity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Runs the loader stand-in's start, as the README does, and reads its log. */
class StartTest {
    private static final Pattern LOADED = Pattern.compile("Loaded shader pack (\\w+)");

    private static String start(String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(options));
        command.addAll(List.of("net.fabricmc.loader.Launcher", "../stubs/game", "Dawn", "Dusk"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), log);
        assertEquals(0, process.exitValue(), log);
        return log;
    }

    /** The packs loaded after the pack screen opens. */
    private static List<String> appliedPacks(String log) {
        List<String> packs = new ArrayList<>();
        Matcher loaded = LOADED.matcher(log.substring(log.indexOf("Opening the shader pack screen")));
        while (loaded.find()) {
            packs.add(loaded.group(1));
        }
        return packs;
    }

    @Test
    void reloadKeepsTheWindowAliveAndTheScreenAppliesOnce() throws Exception {
        String log = start();
        assertTrue(log.contains("Audited Iris integration enabled: true"), log);
        Matcher session = Pattern.compile("Shader reload: ([1-9]\\d*) presentations, ([1-9]\\d*) CPU source tasks, "
                + "([1-9]\\d*) completion checks").matcher(log);
        assertTrue(session.find(), log);
        int loaded = log.indexOf("Loaded shader pack Dawn");
        int firstFrames = log.indexOf("Drawing 3 frames", loaded);
        assertTrue(loaded < firstFrames && firstFrames < session.start()
                && session.start() < log.indexOf("Opening the shader pack screen"), log);
        assertEquals(List.of("Dusk"), appliedPacks(log), log);
    }

    @Test
    void disabledLeavesTheGameAsItWas() throws Exception {
        String log = start("-Dshadercontinuity.enabled=false");
        assertTrue(log.contains("Audited Iris integration enabled: false"), log);
        assertFalse(log.contains("Shader reload:"), log);
        assertEquals(List.of("Dawn", "Dusk"), appliedPacks(log), log);
    }
}
