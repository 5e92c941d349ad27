/*
 * Routes both overloads of Iris's properties preprocessing through ShaderSession.source, so the
 * plain form and the form that also takes pack options follow the same path. Each handler passes
 * the original call as a lambda and returns its result.
 */
package com.syraria.shadercontinuity.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.shadercontinuity.ShaderSession;

import net.irisshaders.iris.helpers.StringPair;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;

import org.spongepowered.asm.mixin.Mixin;

// Run properties preprocessing, with or without pack options, through the shader session
@Mixin(targets = "net.irisshaders.iris.shaderpack.preprocessor.PropertiesPreprocessor", remap = false)
public class CpuPreprocessProperties
{
	/**
	 * The full descriptor is needed because the method name alone matches both overloads.
	 */
	@WrapMethod(method = "preprocessSource(Ljava/lang/String;Ljava/lang/Iterable;)Ljava/lang/String;")
	private static String continuity$plain(String source, Iterable<StringPair> defines, Operation<String> operation)
	{
		return ShaderSession.source(() -> operation.call(source, defines));
	}

	/**
	 * This is the same wrapping as the plain overload, with the options forwarded as the middle
	 * argument.
	 */
	@WrapMethod(method = "preprocessSource(Ljava/lang/String;Lnet/irisshaders/iris/shaderpack/option/ShaderPackOptions;Ljava/lang/Iterable;)Ljava/lang/String;")
	private static String continuity$options(String source, ShaderPackOptions options, Iterable<StringPair> defines, Operation<String> operation)
	{
		return ShaderSession.source(() -> operation.call(source, options, defines));
	}
}
