package com.gardadex.baca_komik_indo

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import android.util.Log

/**
 * Bicubic (Catmull-Rom) upscale shader for Android 13+ (TIRAMISU).
 *
 * Uses the 16-tap Catmull-Rom interpolant via `shader.eval()`.
 */
object BicubicEffect {

    private const val TAG = "BicubicEffect"

    // Catmull-Rom / bicubic (a = -0.5).
    private const val AGSL_SRC = """
        uniform shader content;

        half4 catmullWeights(half t) {
            half t2 = t * t;
            half t3 = t2 * t;
            half w0 = -0.5 * t3 + t2 - 0.5 * t;
            half w1 =  1.5 * t3 - 2.5 * t2 + 1.0;
            half w2 = -1.5 * t3 + 2.0 * t2 + 0.5 * t;
            half w3 =  0.5 * t3 - 0.5 * t2;
            return half4(w0, w1, w2, w3);
        }

        half4 main(float2 coord) {
            float2 f = floor(coord - 0.5) + 0.5;
            half2 t = half2(coord - f);

            half4 wx = catmullWeights(t.x);
            half4 wy = catmullWeights(t.y);

            half4 col = half4(0.0);
            for (int j = 0; j < 4; j++) {
                half4 row = half4(0.0);
                float2 base = f + float2(-1.0, float(j) - 1.0);
                row += wx[0] * half4(content.eval(base + float2(0.0, 0.0)));
                row += wx[1] * half4(content.eval(base + float2(1.0, 0.0)));
                row += wx[2] * half4(content.eval(base + float2(2.0, 0.0)));
                row += wx[3] * half4(content.eval(base + float2(3.0, 0.0)));
                col += wy[j] * row;
            }
            // Catmull-Rom has negative side-lobes; clamp to suppress halo
            // at sharp edges (common in manga text).
            return clamp(col, 0.0, 1.0);
        }
    """

    /**
     * Volatile because the fast path reads it without the lock. The lock is then re-checked inside
     * synchronized.
     */
    @Volatile
    private var cachedEffect: RenderEffect? = null

    // Flipped once on first failure so we don't retry on every bind.
    @Volatile
    private var shaderBroken: Boolean = false

    val isSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /**
     * Returns the cached RenderEffect, or null if the API is unsupported
     * or the shader failed to compile. Safe to call on every bind.
     */
    fun get(): RenderEffect? {
        // After one compile failure this returns null for the rest of the process, with no retry.
        if (shaderBroken || !isSupported) return null

        // Fast path: already created
        cachedEffect?.let { return it }

        synchronized(this) {
            cachedEffect?.let { return it }
            return try {
                // "content" must match the uniform shader name declared in AGSL_SRC.
                val effect = RenderEffect.createRuntimeShaderEffect(
                    RuntimeShader(AGSL_SRC),
                    "content"
                )
                cachedEffect = effect
                effect
            } catch (t: Throwable) {
                // AGSL compile failure — fall back to bilinear (no effect).
                Log.w(TAG, "RuntimeShader compile failed — falling back to bilinear", t)
                shaderBroken = true
                null
            }
        }
    }
}
