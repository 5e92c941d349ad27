/*
 * Reports every shader compile and program link to ShaderSession as soon as GlStateManager's GL
 * call returns. Each report carries the GL object id and a flag that tells a shader apart from a
 * program.
 */
package com.syraria.shadercontinuity.mixin;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.syraria.shadercontinuity.ShaderSession;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Hand each compiled shader and linked program to the session once the GL call returns
@Mixin(value = GlStateManager.class, remap = false)
public class CompileCompletion
{
	@Inject(method = "glCompileShader(I)V", at = @At("RETURN"))
	private static void continuity$shader(int shader, CallbackInfo info)
	{
		// False marks this id as a shader object; the link hook passes true for programs.
		ShaderSession.awaitCompilation(shader, false);
	}

	@Inject(method = "glLinkProgram(I)V", at = @At("RETURN"))
	private static void continuity$program(int program, CallbackInfo info)
	{
		ShaderSession.awaitCompilation(program, true);
	}
}
