/*
 * Stand-in for the shader add-on's pack list in the pack screen: it holds the selected entry, a pack
 * entry when a folder of that name is in the shaderpacks folder.
 */
package net.irisshaders.iris.gui.element;

import java.nio.file.Files;
import java.nio.file.Path;

public class ShaderPackSelectionList {
    private final Path shaderpacks;
    private BaseEntry selected;

    public ShaderPackSelectionList(Path shaderpacks) {
        this.shaderpacks = shaderpacks;
    }

    public void select(String packName) {
        selected = Files.isDirectory(shaderpacks.resolve(packName)) ? new ShaderPackEntry(packName) : null;
    }

    public BaseEntry getSelected() {
        return selected;
    }

    public abstract static class BaseEntry {
    }

    public static class ShaderPackEntry extends BaseEntry {
        private final String packName;

        public ShaderPackEntry(String packName) {
            this.packName = packName;
        }

        public String getPackName() {
            return packName;
        }
    }
}
