/*
 * Reads the client window's size and GLFW handle, and reports whether the current thread may begin
 * drawing to that window.
 */
package com.syraria.shadercontinuity;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Access to the Minecraft window whose surface the presentation copy draws to.
 */
public final class ClientDisplay {
    private ClientDisplay() {
    }

    private static Window window() {
        return Minecraft.getInstance().getWindow();
    }

    public static boolean canBegin() {
        // All five checks must hold: the render thread, an existing window, no overlay, a nonzero
        // handle, and that window's context current here, because SnapshotFrame issues GL calls
        // and swaps buffers on it.
        return RenderSystem.isOnRenderThread()
                && window() != null
                && Minecraft.getInstance().gui.overlay() == null
                && handle() != 0L
                && GLFW.glfwGetCurrentContext() == handle();
    }

    public static long handle() {
        return window().handle();
    }

    public static int width() {
        return window().getWidth();
    }

    public static int height() {
        return window().getHeight();
    }
}
