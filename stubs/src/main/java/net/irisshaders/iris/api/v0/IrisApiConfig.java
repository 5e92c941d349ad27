/*
 * Stand-in for the shader add-on's public configuration interface.
 */
package net.irisshaders.iris.api.v0;

public interface IrisApiConfig {
    void setShadersEnabledAndApply(boolean enabled);
}
