/*
 * Stand-in for the shader add-on's name and value pair, used for preprocessor defines.
 */
package net.irisshaders.iris.helpers;

public record StringPair(String key, String value) {
}
