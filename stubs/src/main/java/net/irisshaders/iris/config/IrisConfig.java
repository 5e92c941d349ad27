/*
 * Stand-in for the shader add-on's settings: the configured pack and whether shaders are on.
 * Applying stores the switch and reloads.
 */
package net.irisshaders.iris.config;

import java.util.Optional;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApiConfig;

public class IrisConfig implements IrisApiConfig {
    private String shaderPackName;
    private boolean enableShaders = true;

    public Optional<String> getShaderPackName() {
        return Optional.ofNullable(shaderPackName);
    }

    public void setShaderPackName(String name) {
        shaderPackName = name;
    }

    public boolean areShadersEnabled() {
        return enableShaders;
    }

    @Override
    public void setShadersEnabledAndApply(boolean enabled) {
        enableShaders = enabled;
        Iris.reload();
    }
}
