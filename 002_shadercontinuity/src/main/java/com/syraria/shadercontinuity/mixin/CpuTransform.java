/*
 * Routes both of Iris's shader patching entry points, the multi-stage graphics set and the single
 * compute source, through ShaderSession.transform and returns the map of patched sources it
 * yields.
 */
package com.syraria.shadercontinuity.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.shadercontinuity.ShaderSession;

import java.util.Map;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;

import org.spongepowered.asm.mixin.Mixin;

// Wraps TransformPatcher's transform (graphics) and transformCompute (compute) calls in ShaderSession.transform
@Mixin(targets = "net.irisshaders.iris.pipeline.transform.TransformPatcher", remap = false)
public class CpuTransform {
    /**
     * The handler replaces the whole target method, so the original patching runs only when
     * original.call is invoked.
     */
    @WrapMethod(method = "transform")
    private static Map<PatchShaderType, String> continuity$graphics(String name, String vertex, String geometry,
                                                                    String tessControl, String tessEval, String fragment,
                                                                    Parameters parameters,
                                                                    Operation<Map<PatchShaderType, String>> original) {
        // Wrapping the call in a lambda lets ShaderSession.transform decide when it runs, and the
        // arguments must keep the target's parameter order.
        return ShaderSession.transform(() -> original.call(name, vertex, geometry, tessControl, tessEval, fragment, parameters));
    }

    @WrapMethod(method = "transformCompute")
    private static Map<PatchShaderType, String> continuity$compute(String name, String computeSource, Parameters parameters,
                                                                   Operation<Map<PatchShaderType, String>> original) {
        // Same deferral as the graphics path, with only the name, compute source and parameters
        // passed through.
        return ShaderSession.transform(() -> original.call(name, computeSource, parameters));
    }
}
