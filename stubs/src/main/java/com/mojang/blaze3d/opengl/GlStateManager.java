/*
 * Stand-in for the game's GL state manager: compile and link go straight to OpenGL.
 */
package com.mojang.blaze3d.opengl;

import org.lwjgl.opengl.GL20;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void glCompileShader(int shader) {
        GL20.glCompileShader(shader);
    }

    public static void glLinkProgram(int program) {
        GL20.glLinkProgram(program);
    }
}
