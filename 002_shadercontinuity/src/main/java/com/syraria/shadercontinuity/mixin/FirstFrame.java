/*
 * Notifies ShaderSession at the head of Window.close, before any of the method's own shutdown code
 * runs.
 */
package com.syraria.shadercontinuity.mixin;

import com.mojang.blaze3d.platform.Window;
import com.syraria.shadercontinuity.ShaderSession;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Tell the session when the window starts closing
@Mixin(value = Window.class, remap = false)
public class FirstFrame
{
	@Inject(method = "close", at = @At("HEAD"))
	private void continuity$closing(CallbackInfo info)
	{
		ShaderSession.windowClosing();
	}
}
