/*
 * Stand-in for the game's in-game interface: it tells which overlay, if any, covers the screen.
 * The scripted session shows none.
 */
package net.minecraft.client.gui;

public class Gui {
    private Object overlay;

    public Object overlay() {
        return overlay;
    }
}
