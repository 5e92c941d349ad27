package com.syraria.shadercontinuity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.fabricmc.loader.Launcher;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

class CompatibilityTest {
    private static final String INVENTORY = "audited-iris.sha256";

    /** Loads Compatibility alone in a class loader that serves the given inventory, or none. */
    private static boolean opens(String inventory) throws Exception {
        ClassLoader parent = CompatibilityTest.class.getClassLoader();
        String plugin = Compatibility.class.getName();
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(plugin)) {
                    return super.loadClass(name, resolve);
                }
                byte[] bytes = Launcher.classBytes(name);
                return defineClass(name, bytes, 0, bytes.length);
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                if (!name.equals(INVENTORY)) {
                    return super.getResourceAsStream(name);
                }
                return inventory == null ? null : new ByteArrayInputStream(inventory.getBytes(StandardCharsets.UTF_8));
            }
        };
        IMixinConfigPlugin gate = (IMixinConfigPlugin) loader.loadClass(plugin).getConstructor().newInstance();
        gate.onLoad("com.syraria.shadercontinuity.mixin");
        return gate.shouldApplyMixin("net.irisshaders.iris.Iris", "com.syraria.shadercontinuity.mixin.IrisReload");
    }

    private static String shipped() throws IOException {
        try (InputStream in = CompatibilityTest.class.getClassLoader().getResourceAsStream(INVENTORY)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void shippedInventoryMatchesTheIrisClasses() throws Exception {
        assertTrue(opens(shipped()));
    }

    @Test
    void anyMismatchOrTheSwitchKeepsTheGateShut() throws Exception {
        String shipped = shipped();
        char first = shipped.charAt(0);
        assertFalse(opens((first == '0' ? '1' : '0') + shipped.substring(1)));
        assertFalse(opens(shipped + "0".repeat(64) + " net/irisshaders/iris/Missing.class\n"));
        assertFalse(opens(shipped.replaceFirst(" ", "0 ")));
        assertFalse(opens(""));
        assertFalse(opens(null));
        System.setProperty("shadercontinuity.enabled", "FALSE");
        try {
            assertFalse(opens(shipped));
        } finally {
            System.clearProperty("shadercontinuity.enabled");
        }
    }
}
