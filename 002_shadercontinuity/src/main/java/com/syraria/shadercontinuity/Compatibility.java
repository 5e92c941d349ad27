/*
 * Gates every mixin in this configuration on an integrity check run once at load. onLoad skips the
 * check only when the enabled property equals "false" in any case, otherwise calls matchesAudit
 * and stores the answer in supported, which shouldApplyMixin then returns for every mixin. A
 * missing inventory, a malformed record, a missing resource, a hash mismatch or an I/O or digest
 * failure all leave supported false, and the last two are logged.
 */
package com.syraria.shadercontinuity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the mixins only when every resource listed in audited-iris.sha256 exactly matches its
 * recorded SHA-256 hash; otherwise the original loading behavior is kept.
 */
public final class Compatibility implements IMixinConfigPlugin {
    private static final Logger LOG = Logger.getLogger("ShaderContinuity");

    /**
     * Starts false and only becomes true when matchesAudit returns true; read unchanged by every
     * shouldApplyMixin call afterwards.
     */
    private boolean supported;

    @Override
    public void onLoad(String mixinPackage) {
        if (!"false".equalsIgnoreCase(System.getProperty("shadercontinuity.enabled"))) {
            try {
                supported = matchesAudit();
            } catch (IOException | NoSuchAlgorithmException exception) {
                LOG.log(Level.WARNING, "Cannot verify shader integration", exception);
            }
        }
        LOG.info("Audited Iris integration enabled: " + supported);
    }

    private boolean matchesAudit() throws IOException, NoSuchAlgorithmException {
        ClassLoader loader = getClass().getClassLoader();
        InputStream inventory = loader.getResourceAsStream("audited-iris.sha256");
        if (inventory == null) {
            return false;
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        // Set only after a record verifies, so an inventory with no lines yields false.
        boolean audited = false;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inventory, StandardCharsets.UTF_8))) {
            for (String record; (record = reader.readLine()) != null;) {
                // Each record is a 64-character hex digest, one space, then a resource path; the
                // limit of 2 keeps any further spaces inside the path. One malformed record
                // rejects the whole audit.
                String[] fields = record.split(" ", 2);
                if (fields.length != 2 || fields[0].length() != 64) {
                    return false;
                }
                try (InputStream resource = loader.getResourceAsStream(fields[1])) {
                    if (resource == null) {
                        return false;
                    }
                    for (int read; (read = resource.read(buffer)) != -1;) {
                        digest.update(buffer, 0, read);
                    }
                    // digest() also resets the shared MessageDigest, so the next record's hash
                    // starts fresh.
                    byte[] hash = digest.digest();
                    // Compares each byte with two hex digits, high nibble first: byte value 171
                    // must match digits 10 then 11, written "ab" or "AB", since Character.digit
                    // accepts either case.
                    for (int i = 0; i < hash.length; i++) {
                        int value = hash[i] & 255;
                        if (Character.digit(fields[0].charAt(i * 2), 16) != value / 16
                                || Character.digit(fields[0].charAt(i * 2 + 1), 16) != value % 16) {
                            return false;
                        }
                    }
                    audited = true;
                }
            }
        }
        return audited;
    }

    @Override
    public boolean shouldApplyMixin(String targetClass, String mixinClass) {
        // The same answer for every target and mixin pair, fixed after onLoad.
        return supported;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public void preApply(String targetClass, ClassNode targetClassNode, String mixinClass, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClass, ClassNode targetClassNode, String mixinClass, IMixinInfo mixinInfo) {
    }
}
