/*
 * Brackets every Iris.reload in a ShaderSession that is opened before the reload and normally
 * closed after it.
 */
package com.syraria.shadercontinuity.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.shadercontinuity.ShaderSession;

import org.spongepowered.asm.mixin.Mixin;

// Run each Iris reload inside a session; it is closed here unless kept until presented
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public class IrisReload
{
	@WrapMethod(method = "reload")
	private static void continuity$reload(Operation<Void> operation)
	{
		final ShaderSession session = ShaderSession.begin();
		boolean kept = false;

		try
		{
			operation.call();
			// Only a reload that returns normally can keep the session; when keepUntilPresented
			// returns true, it is left open here.
			kept = session.keepUntilPresented();
		}
		finally
		{
			// An exception from the reload leaves kept false, so a failed reload always closes the
			// session.
			if (!kept)
			{
				session.close();
			}
		}
	}
}
