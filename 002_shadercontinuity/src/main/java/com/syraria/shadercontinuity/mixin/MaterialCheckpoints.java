/*
 * Calls ShaderSession.checkpoint at the start of each addBlockStates and addTag call in
 * BlockMaterialMapping, so a checkpoint precedes every material mapping entry.
 */
package com.syraria.shadercontinuity.mixin;

import com.syraria.shadercontinuity.ShaderSession;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Checkpoint before each block state or tag mapping is added
@Mixin(targets = "net.irisshaders.iris.shaderpack.materialmap.BlockMaterialMapping", remap = false)
public class MaterialCheckpoints
{
	/**
	 * One handler serves both methods because it reads no arguments.
	 */
	@Inject(method = {"addBlockStates", "addTag"}, at = @At("HEAD"))
	private static void continuity$betweenBlocks(CallbackInfo info)
	{
		ShaderSession.checkpoint();
	}
}
