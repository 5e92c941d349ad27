/*
 * Calls ShaderSession.checkpoint each time AtlasPBRLoader begins creating a PBR sprite, before the
 * method does any of its own work.
 */
package com.syraria.shadercontinuity.mixin;

import com.syraria.shadercontinuity.ShaderSession;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Checkpoint before each PBR sprite is created
@Mixin(targets = "net.irisshaders.iris.pbr.loader.AtlasPBRLoader", remap = false)
public class TextureCheckpoints
{
	/**
	 * CallbackInfoReturnable is required because createPBRSprite returns a value; the handler
	 * ignores it and never cancels.
	 */
	@Inject(method = "createPBRSprite", at = @At("HEAD"))
	private void continuity$betweenSprites(CallbackInfoReturnable<?> returnable)
	{
		ShaderSession.checkpoint();
	}
}
