/*
 * Stand-in for the shader add-on's block mapping: block states and tags are entered under their id.
 */
package net.irisshaders.iris.shaderpack.materialmap;

import java.util.Map;

public final class BlockMaterialMapping {
    private BlockMaterialMapping() {
    }

    public static void addBlockStates(String block, int id, Map<String, Integer> ids) {
        ids.put(block, id);
    }

    public static void addTag(String tag, int id, Map<String, Integer> ids) {
        ids.put("#" + tag, id);
    }
}
