/*
 * Keeps a copy of the window's front buffer in an RGBA8 renderbuffer, then blits it back to the
 * back buffer with a strip of animated bars and swaps. capture must succeed first so ready()
 * holds, and present silently skips if the window size changed since then. Each GL entry point
 * snapshots state in a State object and restores it in finally, so the caller's bindings, scissor,
 * sRGB, clear colour and write mask survive even when an exception escapes. release deletes the GL
 * objects.
 */
package com.syraria.shadercontinuity;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL41;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLVideo;

public final class SnapshotFrame {
    /**
     * framebuffer and color are GL names with zero meaning none; width and height record the
     * allocated size, which present compares against the window.
     */
    private int framebuffer, color, width, height;
    private boolean captured;

    public boolean ready() {
        return captured && framebuffer != 0;
    }

    public void capture() {
        int nextWidth = ClientDisplay.width(), nextHeight = ClientDisplay.height();
        // A minimised or zero-sized window returns without touching GL or the captured flag.
        if (nextWidth <= 0 || nextHeight <= 0) return;
        requireContext(ClientDisplay.handle());

        State state = new State();
        try {
            // Scissor and sRGB conversion are switched off so the blit copies every pixel
            // unchanged.
            state.scissorEnabled(false);
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);

            // Objects are rebuilt only on first use or on a size change, e.g. 1920x1080 to
            // 1280x720; destroy also clears captured.
            if (framebuffer == 0 || width != nextWidth || height != nextHeight) {
                destroy();
                framebuffer = GL30.glGenFramebuffers();
                color = GL30.glGenRenderbuffers();
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, color);
                GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL11.GL_RGBA8, nextWidth, nextHeight);
                GL30.glFramebufferRenderbuffer(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_RENDERBUFFER, color);
                GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
                // If this throws, destroy has left width and height zero, so the next capture
                // rebuilds again.
                if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
                    throw new IllegalStateException("Incomplete loading framebuffer");
                width = nextWidth;
                height = nextHeight;
            }

            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
            // The front buffer holds the last frame already shown, not the back buffer still being
            // drawn.
            GL11.glReadBuffer(GL11.GL_FRONT);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL30.glBlitFramebuffer(0, 0, nextWidth, nextHeight, 0, 0, nextWidth, nextHeight, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            captured = true;
        } finally {
            state.restore();
        }
    }

    public void present() {
        if (!ready()) return;
        // A size mismatch skips drawing rather than stretching; the old snapshot stays until the
        // next capture.
        if (ClientDisplay.width() != width || ClientDisplay.height() != height) return;
        requireContext(ClientDisplay.handle());

        State state = new State();
        try {
            state.scissorEnabled(false);
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
            // Buffer 0's write mask is forced fully open so the blit and clears write every
            // channel.
            GL30.glColorMaski(0, true, true, true, true);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL11.glDrawBuffer(GL11.GL_BACK);
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);

            // Draw five small progress bars, highlighting one in turn.
            state.scissorEnabled(true);
            // Scale grows one step per 450 pixels of height: 1080 gives 2, anything below 900
            // gives 1.
            int scale = Math.max(1, height / 450);
            // The active bar advances every 150 ms and wraps after five, so the cycle repeats
            // every 750 ms.
            int active = (int) ((System.nanoTime() / 150_000_000L) % 5L);
            for (int index = 0; index < 5; index++) {
                // Bars are 10 by 3 units, 13 units apart, so the row spans 62 units from 31 left
                // of centre; at width 1920 and scale 2, bar 0 starts at x=898, y=32. glClear
                // honours the scissor box, so only that bar is filled.
                state.scissorBox(width / 2 - 31 * scale + index * 13 * scale, 16 * scale, 10 * scale, 3 * scale);
                // The active bar is full brightness; the rest are dimmed to 35%.
                float light = index == active ? 1f : 0.35f;
                GL11.glClearColor(0.65f * light, 0.85f * light, light, 1f);
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            }
            // When the JVM property shadercontinuity.failPresentation is true, this throws after
            // drawing but before the swap; finally still restores state.
            if (Boolean.getBoolean("shadercontinuity.failPresentation"))
                throw new IllegalStateException("Injected fallback QA failure");

            // SDL signals failure by returning false, which becomes an exception carrying SDL's
            // error text.
            if (!SDLVideo.SDL_GL_SwapWindow(ClientDisplay.handle()))
                throw new IllegalStateException(SDLError.SDL_GetError());
        } finally {
            state.restore();
        }
    }

    public void release() {
        // With nothing allocated no GL call is made; otherwise State wraps destroy so bindings are
        // put back afterwards.
        if (framebuffer == 0 && color == 0) return;
        State state = new State();
        try {
            destroy();
        } finally {
            state.restore();
        }
    }

    /**
     * captured is cleared first so ready() turns false; zeroed width and height force the next
     * capture to rebuild.
     */
    private void destroy() {
        captured = false;
        if (framebuffer != 0) GL30.glDeleteFramebuffers(framebuffer);
        if (color != 0) GL30.glDeleteRenderbuffers(color);
        framebuffer = color = width = height = 0;
    }

    /**
     * GL calls act on whichever context is current, so drawing is refused unless it belongs to
     * this window.
     */
    private static void requireContext(long window) {
        if (SDLVideo.SDL_GL_GetCurrentWindow() != window)
            throw new IllegalStateException("Loading draw requires the window context");
    }

    /**
     * Constructing a State reads the current GL state and restore writes it back. Scissor is
     * handled on viewport 0 through the indexed calls when glScissorIndexed is available,
     * otherwise through the plain ones.
     */
    private static final class State {
        final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int renderbuffer = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
        final boolean indexed = GL.getCapabilities().glScissorIndexed != 0L;
        final boolean scissor = indexed ? GL30.glIsEnabledi(GL11.GL_SCISSOR_TEST, 0) : GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        final boolean srgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        final int[] box = integers(GL11.GL_SCISSOR_BOX);
        final int[] mask = integers(GL11.GL_COLOR_WRITEMASK);
        final float[] clear = new float[4];
        final int windowRead;
        final int windowDraw;

        /**
         * GL_READ_BUFFER and GL_DRAW_BUFFER report the currently bound framebuffer's setting, so
         * zero must be bound while reading them.
         */
        State() {
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clear);
            // Query the default framebuffer's read and draw buffers, then restore the bindings.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
            windowRead = GL11.glGetInteger(GL11.GL_READ_BUFFER);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            windowDraw = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        }

        void scissorEnabled(boolean enabled) {
            if (indexed) {
                if (enabled) GL30.glEnablei(GL11.GL_SCISSOR_TEST, 0);
                else GL30.glDisablei(GL11.GL_SCISSOR_TEST, 0);
            } else if (enabled) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            else GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }

        void scissorBox(int x, int y, int width, int height) {
            if (indexed) GL41.glScissorIndexed(0, x, y, width, height);
            else GL11.glScissor(x, y, width, height);
        }

        /**
         * The window's read and draw buffers are set with zero bound before the saved bindings
         * return; the reverse order would change them on whichever framebuffer was bound.
         */
        void restore() {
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
            // Only buffer 0's write mask is saved and restored, matching the glColorMaski call in
            // present.
            GL30.glColorMaski(0, mask[0] != 0, mask[1] != 0, mask[2] != 0, mask[3] != 0);
        }

        private static int[] integers(int name) {
            int[] values = new int[4];
            GL11.glGetIntegerv(name, values);
            return values;
        }
    }
}
