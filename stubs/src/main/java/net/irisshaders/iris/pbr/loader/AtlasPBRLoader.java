/*
 * Stand-in for the shader add-on's PBR texture loader: a sprite is the decoded image file.
 */
package net.irisshaders.iris.pbr.loader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class AtlasPBRLoader {
    public BufferedImage createPBRSprite(Path texture) throws IOException {
        BufferedImage image = ImageIO.read(texture.toFile());
        if (image == null) {
            throw new IOException("Not an image: " + texture);
        }
        return image;
    }
}
