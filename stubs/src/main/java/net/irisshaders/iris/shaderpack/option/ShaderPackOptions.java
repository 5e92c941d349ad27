/*
 * Stand-in for the shader add-on's pack options: the option values that preprocessing defines.
 */
package net.irisshaders.iris.shaderpack.option;

import java.util.Map;

public record ShaderPackOptions(Map<String, String> values) {
}
