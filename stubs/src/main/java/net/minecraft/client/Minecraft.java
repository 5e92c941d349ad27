/*
 * Stand-in for the game client. Its main opens the window on the render thread, draws frames, loads
 * the configured shader pack, switches to another one in the pack screen and closes the window.
 * Arguments: the game directory, the pack to load, the pack to switch to.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.util.logging.Logger;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gui.screen.ShaderPackScreen;
import net.minecraft.client.gui.Gui;

import org.lwjgl.opengl.GL11;

public class Minecraft {
    private static final Logger LOG = Logger.getLogger("Minecraft");
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final Path gameDirectory;
    private final Window window;

    public Minecraft(Path gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        RenderSystem.initRenderThread();
        window = new Window(854, 480, "Minecraft");
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /** Draws and shows frames, each a little lighter than the one before. */
    public void runTicks(int frames) {
        LOG.info("Drawing " + frames + " frames");
        for (int i = 0; i < frames; i++) {
            GL11.glClearColor(0.2F, 0.3F + 0.05F * i, 0.4F, 1.0F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            window.updateDisplay();
        }
    }

    public static void main(String[] args) {
        Minecraft client = new Minecraft(Path.of(args[0]));
        client.runTicks(3);
        Iris.getIrisConfig().setShaderPackName(args[1]);
        Iris.reload();
        client.runTicks(3);
        LOG.info("Opening the shader pack screen to select " + args[2]);
        ShaderPackScreen screen = new ShaderPackScreen();
        screen.select(args[2]);
        screen.applyChanges();
        client.runTicks(3);
        client.window.close();
    }
}
