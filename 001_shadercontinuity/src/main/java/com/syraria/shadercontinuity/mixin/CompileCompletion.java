/*
 * After each glCompileShader and glLinkProgram call in GlStateManager returns, this mixin passes
 * the shader or program id to ShaderSession.awaitCompilation, with false for a shader and true for
 * a program. remap=false makes the targets match the method names and descriptors exactly as
 * written.
 */
package com.syraria.shadercontinuity.mixin;

import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.syraria.shadercontinuity.ShaderSession;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlStateManager.class, remap = false)
public class CompileCompletion {
    @Inject(method = "glCompileShader(I)V", at = @At("RETURN"))
    private static void continuity$shader(int shaderId, CallbackInfo callbackInfo) {
        ShaderSession.awaitCompilation(shaderId, false);
    }

    @Inject(method = "glLinkProgram(I)V", at = @At("RETURN"))
    private static void continuity$program(int programId, CallbackInfo callbackInfo) {
        ShaderSession.awaitCompilation(programId, true);
    }
}
