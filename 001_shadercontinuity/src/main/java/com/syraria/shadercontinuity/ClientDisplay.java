/*
 * Gives static access to the current client window's SDL handle and size. canBegin reports whether
 * a draw can start now: on the render thread, with a window, no overlay showing, a nonzero handle,
 * and that window's GL context current.
 */
package com.syraria.shadercontinuity;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLVideo;

public final class ClientDisplay {
    private ClientDisplay() {
    }

    private static Window window() {
        return Minecraft.getInstance().getWindow();
    }

    public static boolean canBegin() {
        Minecraft client = Minecraft.getInstance();
        return RenderSystem.isOnRenderThread()
                && window() != null
                && client.gui.overlay() == null
                && handle() != 0L
                && SDLVideo.SDL_GL_GetCurrentWindow() == handle();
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
