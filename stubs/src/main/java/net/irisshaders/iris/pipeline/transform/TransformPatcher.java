/*
 * Stand-in for the shader add-on's shader patcher: every given stage gets the #version line that
 * the parameters ask for; stages passed as null are left out.
 */
package net.irisshaders.iris.pipeline.transform;

import java.util.EnumMap;
import java.util.Map;

import net.irisshaders.iris.pipeline.transform.parameter.Parameters;

public final class TransformPatcher {
    private TransformPatcher() {
    }

    public static Map<PatchShaderType, String> transform(String name, String vertex, String geometry,
            String tessControl, String tessEval, String fragment, Parameters parameters) {
        Map<PatchShaderType, String> patched = new EnumMap<>(PatchShaderType.class);
        String[] sources = {vertex, geometry, tessControl, tessEval, fragment};
        for (int i = 0; i < sources.length; i++) {
            if (sources[i] != null) {
                patched.put(PatchShaderType.values()[i], patch(sources[i], parameters));
            }
        }
        return patched;
    }

    public static Map<PatchShaderType, String> transformCompute(String name, String compute, Parameters parameters) {
        Map<PatchShaderType, String> patched = new EnumMap<>(PatchShaderType.class);
        patched.put(PatchShaderType.COMPUTE, patch(compute, parameters));
        return patched;
    }

    private static String patch(String source, Parameters parameters) {
        // Only the first #version line is replaced, with the parameters' version and core profile,
        // unlike the real patcher, which also rewrites the GLSL source itself.
        return source.replaceFirst("#version[^\\r\\n]*", "#version " + parameters.glslVersion() + " core");
    }
}
