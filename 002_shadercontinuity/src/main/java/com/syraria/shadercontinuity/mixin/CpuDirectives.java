/*
 * Wraps Iris's const directive search so that every findDirectives call runs inside
 * ShaderSession.source. The original call is handed over as a supplier, and its list comes back to
 * the caller. Inside the search, the split of the source into lines goes to DirectiveLines, which
 * returns only the lines holding "const".
 */
package com.syraria.shadercontinuity.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.shadercontinuity.DirectiveLines;
import com.syraria.shadercontinuity.ShaderSession;

import java.util.List;

import net.irisshaders.iris.shaderpack.parsing.ConstDirectiveParser;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Run const directive parsing through the shader session
@Mixin(targets = "net.irisshaders.iris.shaderpack.parsing.ConstDirectiveParser", remap = false)
public class CpuDirectives
{
	@WrapMethod(method = "findDirectives")
	private static List<ConstDirectiveParser.ConstDirective> continuity$directives(String source, Operation<List<ConstDirectiveParser.ConstDirective>> operation)
	{
		// The original method is invoked only through this lambda, so the caller gets whatever
		// ShaderSession.source returns.
		return ShaderSession.source(() -> operation.call(source));
	}

	@Redirect(method = "findDirectives", at = @At(value = "INVOKE", target = "Ljava/lang/String;split(Ljava/lang/String;)[Ljava/lang/String;"))
	private static String[] continuity$lines(String source, String regex)
	{
		return DirectiveLines.candidates(source, regex);
	}
}
