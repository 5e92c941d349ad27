/*
 * Stand-in for the shader add-on's pack screen. applyChanges turns shaders on and applies, then
 * applies again with the selected pack when it differs from the configured one, options are queued
 * or an options reset is pending.
 */
package net.irisshaders.iris.gui.screen;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApiConfig;
import net.irisshaders.iris.gui.element.ShaderPackSelectionList;
import net.minecraft.client.Minecraft;

public class ShaderPackScreen {
    private ShaderPackSelectionList shaderPackList =
            new ShaderPackSelectionList(Minecraft.getInstance().gameDirectory.resolve("shaderpacks"));

    public void select(String packName) {
        shaderPackList.select(packName);
    }

    public void applyChanges() {
        String selected = shaderPackList.getSelected() instanceof ShaderPackSelectionList.ShaderPackEntry entry
                ? entry.getPackName() : null;
        boolean applyAgain = selected != null && !selected.equals(Iris.getIrisConfig().getShaderPackName().orElse(null))
                || !Iris.getShaderPackOptionQueue().isEmpty()
                || Iris.shouldResetShaderPackOptionsOnNextReload();
        IrisApiConfig config = Iris.getIrisConfig();
        config.setShadersEnabledAndApply(true);
        if (applyAgain) {
            if (selected != null) {
                Iris.getIrisConfig().setShaderPackName(selected);
            }
            config.setShadersEnabledAndApply(true);
        }
    }
}
