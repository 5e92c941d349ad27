/*
 * Stand-in for the shader add-on's entry point. reload loads the configured pack from the game
 * directory's shaderpacks folder, item by item: it preprocesses the properties and GLSL sources,
 * finds const directives, patches, compiles and links each program, maps block states and tags,
 * and creates the PBR sprites; it logs one line for each pack loaded.
 */
package net.irisshaders.iris;

import com.mojang.blaze3d.opengl.GlStateManager;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import net.irisshaders.iris.config.IrisConfig;
import net.irisshaders.iris.helpers.StringPair;
import net.irisshaders.iris.pbr.loader.AtlasPBRLoader;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;
import net.irisshaders.iris.shaderpack.materialmap.BlockMaterialMapping;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;
import net.irisshaders.iris.shaderpack.parsing.ConstDirectiveParser;
import net.irisshaders.iris.shaderpack.preprocessor.JcppProcessor;
import net.irisshaders.iris.shaderpack.preprocessor.PropertiesPreprocessor;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL20;

public class Iris {
    private static final Logger LOG = Logger.getLogger("Iris");
    private static final IrisConfig irisConfig = new IrisConfig();
    private static final Map<String, String> shaderPackOptionQueue = new HashMap<>();
    private static final List<Integer> programs = new ArrayList<>();
    private static final List<StringPair> DEFINES = List.of(new StringPair("MC_VERSION", "12105"));
    private static boolean resetShaderPackOptions;
    private static String currentPackName;

    public static IrisConfig getIrisConfig() {
        return irisConfig;
    }

    public static String getCurrentPackName() {
        return currentPackName;
    }

    public static Map<String, String> getShaderPackOptionQueue() {
        return shaderPackOptionQueue;
    }

    public static boolean shouldResetShaderPackOptionsOnNextReload() {
        return resetShaderPackOptions;
    }

    public static void reload() {
        programs.forEach(GL20::glDeleteProgram);
        programs.clear();
        currentPackName = null;
        String pack = irisConfig.getShaderPackName().orElse(null);
        if (!irisConfig.areShadersEnabled() || pack == null) {
            return;
        }
        try {
            load(pack, Minecraft.getInstance().gameDirectory.resolve("shaderpacks").resolve(pack));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        currentPackName = pack;
    }

    private static void load(String pack, Path root) throws IOException {
        Path shaders = root.resolve("shaders");
        Properties settings = properties(PropertiesPreprocessor.preprocessSource(
                Files.readString(shaders.resolve("shaders.properties")),
                new ShaderPackOptions(shaderPackOptionQueue), DEFINES));
        int directives = 0;
        for (String name : settings.getProperty("programs").split(" ")) {
            String vertex = glsl(shaders.resolve(name + ".vsh"));
            String fragment = glsl(shaders.resolve(name + ".fsh"));
            directives += ConstDirectiveParser.findDirectives(vertex).size()
                    + ConstDirectiveParser.findDirectives(fragment).size();
            link(TransformPatcher.transform(name, vertex, null, null, null, fragment, new Parameters(330)));
        }
        for (String name : settings.getProperty("computes").split(" ")) {
            String compute = glsl(shaders.resolve(name + ".csh"));
            directives += ConstDirectiveParser.findDirectives(compute).size();
            link(TransformPatcher.transformCompute(name, compute, new Parameters(430)));
        }

        Properties blocks = properties(PropertiesPreprocessor.preprocessSource(
                Files.readString(shaders.resolve("block.properties")), DEFINES));
        Map<String, Integer> blockIds = new HashMap<>();
        for (String key : blocks.stringPropertyNames()) {
            int id = Integer.parseInt(key.substring("block.".length()));
            for (String entry : blocks.getProperty(key).split(" ")) {
                if (entry.startsWith("#")) {
                    BlockMaterialMapping.addTag(entry.substring(1), id, blockIds);
                } else {
                    BlockMaterialMapping.addBlockStates(entry, id, blockIds);
                }
            }
        }

        AtlasPBRLoader loader = new AtlasPBRLoader();
        int sprites = 0;
        try (DirectoryStream<Path> textures = Files.newDirectoryStream(root.resolve("textures"), "*.png")) {
            for (Path texture : textures) {
                loader.createPBRSprite(texture);
                sprites++;
            }
        }
        LOG.info("Loaded shader pack " + pack + ": " + programs.size() + " programs, " + directives
                + " const directives, " + blockIds.size() + " block ids, " + sprites + " PBR sprites");
    }

    private static String glsl(Path file) throws IOException {
        return JcppProcessor.glslPreprocessSource(Files.readString(file), DEFINES);
    }

    private static Properties properties(String source) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(source));
        return properties;
    }

    private static void link(Map<PatchShaderType, String> stages) {
        int program = GL20.glCreateProgram();
        programs.add(program);
        for (Map.Entry<PatchShaderType, String> stage : stages.entrySet()) {
            int shader = GL20.glCreateShader(stage.getKey().glShaderType);
            GL20.glShaderSource(shader, stage.getValue());
            GlStateManager.glCompileShader(shader);
            GL20.glAttachShader(program, shader);
            GL20.glDeleteShader(shader);
        }
        GlStateManager.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
        }
    }
}
