/*
 * Stand-in for the shader add-on's patch parameters: the GLSL version the patched sources declare.
 */
package net.irisshaders.iris.pipeline.transform.parameter;

public record Parameters(int glslVersion) {
}
