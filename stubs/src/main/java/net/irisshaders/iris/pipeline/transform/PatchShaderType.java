/*
 * Stand-in for the shader add-on's shader stages, each with its OpenGL shader type.
 */
package net.irisshaders.iris.pipeline.transform;

public enum PatchShaderType {
    VERTEX(0x8B31),
    GEOMETRY(0x8DD9),
    TESS_CONTROL(0x8E88),
    TESS_EVAL(0x8E87),
    FRAGMENT(0x8B30),
    COMPUTE(0x91B9);

    public final int glShaderType;

    PatchShaderType(int glShaderType) {
        this.glShaderType = glShaderType;
    }
}
