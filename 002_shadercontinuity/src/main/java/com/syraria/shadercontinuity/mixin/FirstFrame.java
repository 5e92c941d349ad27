/*
 * Notifies ShaderSession when the window's per-frame buffer swap returns, so a session kept until
 * presented closes with the first frame shown, and at the head of Window.close, before any of the
 * method's own shutdown code runs.
 */
package com.syraria.shadercontinuity.mixin;

import com.mojang.blaze3d.platform.Window;
import com.syraria.shadercontinuity.ShaderSession;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Tell the session when a frame is shown and when the window starts closing
@Mixin(value = Window.class, remap = false)
public class FirstFrame
{
	@Inject(method = "updateDisplay", at = @At("RETURN"))
	private void continuity$presented(CallbackInfo info)
	{
		ShaderSession.framePresented();
	}

	@Inject(method = "close", at = @At("HEAD"))
	private void continuity$closing(CallbackInfo info)
	{
		ShaderSession.windowClosing();
	}
}
