/*
 * Calls ShaderSession.checkpoint at the head of both TransformPatcher.transform and
 * transformCompute, so a checkpoint precedes every shader transform.
 */
package com.syraria.shadercontinuity.mixin;

import com.syraria.shadercontinuity.ShaderSession;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Checkpoint before each shader transform
@Mixin(targets = "net.irisshaders.iris.pipeline.transform.TransformPatcher", remap = false)
public class TransformCheckpoints
{
	/**
	 * Both targets return a value, hence CallbackInfoReturnable; it is never read or cancelled, so
	 * transforms proceed unchanged.
	 */
	@Inject(method = {"transform", "transformCompute"}, at = @At("HEAD"))
	private static void continuity$beforeTransform(CallbackInfoReturnable<?> returnable)
	{
		ShaderSession.checkpoint();
	}
}
