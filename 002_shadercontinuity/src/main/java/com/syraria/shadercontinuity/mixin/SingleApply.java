/*
 * Guards the first setShadersEnabledAndApply call in ShaderPackScreen.applyChanges. It gathers the
 * selected pack name along with Iris's configured pack, current pack, pending option queue and
 * reset flag, and lets ApplyDecision decide whether to suppress that call.
 */
package com.syraria.shadercontinuity.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.syraria.shadercontinuity.ApplyDecision;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApiConfig;
import net.irisshaders.iris.gui.element.ShaderPackSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// Skip the first apply when a later apply in the same change will follow
@Mixin(targets = "net.irisshaders.iris.gui.screen.ShaderPackScreen", remap = false)
public class SingleApply
{
	@Shadow
	private ShaderPackSelectionList shaderPackList;

	/**
	 * The ordinal = 0 setting limits the wrap to the first matching call; later calls in
	 * applyChanges run untouched.
	 */
	@WrapOperation(method = "applyChanges", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/api/v0/IrisApiConfig;setShadersEnabledAndApply(Z)V", ordinal = 0))
	private void continuity$applyOnce(IrisApiConfig config, boolean enabled, Operation<Void> operation)
	{
		// If nothing is selected, or the selection is not a pack entry, skip is false and the call
		// goes through; an unset configured pack name is passed as null.
		final boolean skip = shaderPackList.getSelected() instanceof ShaderPackSelectionList.ShaderPackEntry entry && ApplyDecision.hasLaterApply(
				entry.getPackName(),
				Iris.getIrisConfig().getShaderPackName().orElse(null),
				Iris.getCurrentPackName(),
				!Iris.getShaderPackOptionQueue().isEmpty(),
				Iris.shouldResetShaderPackOptionsOnNextReload()
		);

		if (!skip)
		{
			operation.call(config, enabled);
		}
	}
}
