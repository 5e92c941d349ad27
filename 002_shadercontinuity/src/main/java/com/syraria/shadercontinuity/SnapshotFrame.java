/*
 * Keeps a window-sized copy of the front buffer in an off-screen RGBA8 renderbuffer and blits it
 * back to the back buffer while shaders reload. capture must succeed first, on the window's
 * context; present then copies the image, draws five small progress bars with scissored clears and
 * swaps buffers; release deletes the GL objects. Each of these saves the GL state it touches in a
 * State and restores it in finally, so the caller's bindings, buffer selectors, scissor, sRGB,
 * clear colour and colour write mask come back unchanged.
 */
package com.syraria.shadercontinuity;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL41;

/**
 * Owns a retained copy of one loading frame and copies it to the default surface.
 */
public final class SnapshotFrame {
    private int framebuffer;
    private int color;
    private int width;
    private int height;
    private boolean captured;

    /**
     * True only after a successful blit in capture and before destroy runs.
     */
    public boolean ready() {
        return captured && framebuffer != 0;
    }

    public void capture() {
        int w = ClientDisplay.width();
        int h = ClientDisplay.height();
        // A zero or negative size captures nothing, so ready() stays false and present does
        // nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        requireContext(ClientDisplay.handle());
        State saved = new State();
        try {
            // The scissor test and sRGB conversion both affect blits, so both are off while
            // copying the whole surface.
            saved.scissorEnabled(false);
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            // GL objects are reused across captures of the same size and rebuilt only when there
            // are none or the window size changed.
            if (framebuffer == 0 || width != w || height != h) {
                destroy();
                framebuffer = GL30.glGenFramebuffers();
                color = GL30.glGenRenderbuffers();
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, color);
                GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL11.GL_RGBA8, w, h);
                GL30.glFramebufferRenderbuffer(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                        GL30.GL_RENDERBUFFER, color);
                GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
                // Throwing here leaves the new names stored, so a later destroy or release still
                // deletes them; State restores the bindings in finally.
                if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                        != GL30.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("Incomplete loading framebuffer");
                }
                width = w;
                height = h;
            }
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
            // Copies from the front buffer, the image already shown on screen.
            GL11.glReadBuffer(GL11.GL_FRONT);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            captured = true;
        } finally {
            saved.restore();
        }
    }

    public void present() {
        if (!ready()) {
            return;
        }
        // A resized window skips presenting instead of blitting a copy whose size no longer
        // matches.
        if (ClientDisplay.width() != width || ClientDisplay.height() != height) {
            return;
        }
        requireContext(ClientDisplay.handle());
        State saved = new State();
        try {
            saved.scissorEnabled(false);
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            // Opens every channel so the progress-bar clears write all of them; State puts the
            // caller's mask back.
            GL30.glColorMaski(0, true, true, true, true);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL11.glDrawBuffer(GL11.GL_BACK);
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // Scissor back on so each glClear below fills only one bar.
            saved.scissorEnabled(true);
            // Bars scale with height: 1080 pixels give unit 2, so each bar is 20 by 6 pixels at y
            // 32, and the row spans 62 units centred on width / 2; under 450 pixels unit stays 1.
            int unit = Math.max(1, height / 450);
            // The highlighted bar advances every 150 ms and cycles through the five.
            int active = (int) ((System.nanoTime() / 150_000_000L) % 5L);
            for (int i = 0; i < 5; i++) {
                saved.scissorBox(width / 2 - 31 * unit + i * 13 * unit, 16 * unit, 10 * unit, 3 * unit);
                float brightness = i == active ? 1.0F : 0.35F;
                GL11.glClearColor(0.65F * brightness, 0.85F * brightness, brightness, 1.0F);
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            }
            // When this system property is true, present throws after drawing, so
            // ShaderSession.checkpoint takes its failure path and drops presentation.
            if (Boolean.getBoolean("shadercontinuity.failPresentation")) {
                throw new IllegalStateException("Injected fallback QA failure");
            }
            // Shows the back buffer on the window right away, without waiting for the game's own
            // frame.
            GLFW.glfwSwapBuffers(ClientDisplay.handle());
        } finally {
            saved.restore();
        }
    }

    public void release() {
        // With nothing to delete, no State is built and no GL state is queried.
        if (framebuffer == 0 && color == 0) {
            return;
        }
        State saved = new State();
        try {
            destroy();
        } finally {
            saved.restore();
        }
    }

    /**
     * Zeroes names and size as well, so the next capture rebuilds from scratch and ready() returns
     * false.
     */
    private void destroy() {
        captured = false;
        if (framebuffer != 0) {
            GL30.glDeleteFramebuffers(framebuffer);
        }
        if (color != 0) {
            GL30.glDeleteRenderbuffers(color);
        }
        framebuffer = 0;
        color = 0;
        width = 0;
        height = 0;
    }

    /**
     * Every GL call here acts on the current context, so a different one would read and draw
     * another surface; throwing lets the callers' catch blocks disable presentation.
     */
    private static void requireContext(long expected) {
        if (GLFW.glfwGetCurrentContext() != expected) {
            throw new IllegalStateException("Loading draw requires the window context");
        }
    }

    /**
     * Snapshot of the GL state that capture, present and release change, read in field order at
     * construction; restore writes all of it back.
     */
    private static final class State {
        final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int renderbuffer = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
        /**
         * Uses the indexed scissor calls on index 0 when the driver exposes glScissorIndexed,
         * otherwise the plain ones, for both saving and setting.
         */
        final boolean indexed = GL.getCapabilities().glScissorIndexed != 0L;
        final boolean scissor = indexed ? GL30.glIsEnabledi(GL11.GL_SCISSOR_TEST, 0)
                : GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        final boolean srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        final int[] box = integers(GL11.GL_SCISSOR_BOX);
        final int[] mask = integers(GL11.GL_COLOR_WRITEMASK);
        final float[] clear = new float[4];
        final int windowRead;
        final int windowDraw;

        State() {
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
            // Read the default framebuffer's read and draw buffer selectors.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
            // Read and draw buffer selectors are stored per framebuffer, so the default
            // framebuffer must be bound to read the window's values.
            windowRead = GL11.glGetInteger(GL11.GL_READ_BUFFER);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            windowDraw = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
            // Restore the saved framebuffer bindings.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        }

        private static int[] integers(int state) {
            int[] values = new int[4];
            GL11.glGetIntegerv(state, values);
            return values;
        }

        void scissorEnabled(boolean enabled) {
            if (indexed) {
                if (enabled) GL30.glEnablei(GL11.GL_SCISSOR_TEST, 0);
                else GL30.glDisablei(GL11.GL_SCISSOR_TEST, 0);
            } else if (enabled) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            else GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }

        void scissorBox(int x, int y, int boxWidth, int boxHeight) {
            if (indexed) {
                GL41.glScissorIndexed(0, x, y, boxWidth, boxHeight);
            } else {
                GL11.glScissor(x, y, boxWidth, boxHeight);
            }
        }

        void restore() {
            // The window's selectors go back first, while the default framebuffer is bound, and
            // only then the saved bindings, because those selectors belong to whichever
            // framebuffer is bound.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
            GL11.glReadBuffer(windowRead);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL11.glDrawBuffer(windowDraw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, renderbuffer);
            scissorBox(box[0], box[1], box[2], box[3]);
            scissorEnabled(scissor);
            if (srgb) GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
            else GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            GL11.glClearColor(clear[0], clear[1], clear[2], clear[3]);
            // The mask was read as four integers; a nonzero entry means that channel was writable.
            GL30.glColorMaski(0, mask[0] != 0, mask[1] != 0, mask[2] != 0, mask[3] != 0);
        }
    }
}
