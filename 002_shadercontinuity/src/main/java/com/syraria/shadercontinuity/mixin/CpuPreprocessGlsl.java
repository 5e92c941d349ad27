/*
 * Routes Iris's GLSL preprocessing through ShaderSession.source by handing it the original
 * glslPreprocessSource call as a lambda and returning its string result.
 */
package com.syraria.shadercontinuity.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.shadercontinuity.ShaderSession;

import net.irisshaders.iris.helpers.StringPair;

import org.spongepowered.asm.mixin.Mixin;

// Run GLSL preprocessing through the shader session
@Mixin(targets = "net.irisshaders.iris.shaderpack.preprocessor.JcppProcessor", remap = false)
public class CpuPreprocessGlsl
{
	@WrapMethod(method = "glslPreprocessSource")
	private static String continuity$preprocess(String source, Iterable<StringPair> defines, Operation<String> operation)
	{
		// Source and defines are passed on as received; the wrapper changes no arguments.
		return ShaderSession.source(() -> operation.call(source, defines));
	}
}
