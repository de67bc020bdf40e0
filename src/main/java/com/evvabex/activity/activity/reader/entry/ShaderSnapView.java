/*
 * Shows a snapshot bitmap in an ImageView and, through an AGSL RuntimeShader attached as a
 * RenderEffect, breaks the image into small square cells that drift up and to the right and fade
 * as progress rises. The constructor compiles the shader; if compiling throws, it keeps a
 * placeholder shader and isReady stays false, so the view shows only the plain bitmap.
 * onSizeChanged passes the view size to the shader and first attaches the effect. setProgress then
 * updates the progress uniform and attaches a fresh effect for each new value.
 */
package com.evvabex.activity.activity.reader.entry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;
import android.widget.ImageView;

import com.evvabex.activity.utils.Logger;

/**
 * 把快照切成小方块粒子、向右上方吹散的视图，由 AGSL RuntimeShader 实现。
 */
@SuppressLint({"ViewConstructor", "AppCompatCustomView"})
public final class ShaderSnapView extends ImageView {

    private static final String TAG = "ShaderSnapView";

    // These names must match the uniform declarations at the top of SHADER_SRC.
    private static final String UNIFORM_CONTENT  = "content";
    private static final String UNIFORM_SIZE     = "uSize";
    private static final String UNIFORM_PROGRESS = "uProgress";

    /**
     * 粒子块像素尺寸 —— 越大单颗粒子越明显，越小看起来越碎但块更多。
     * Shader 用 {@code floor(coord / PARTICLE_SIZE)} 把全图切成 N×M 个块，
     * 每块用 hash(cellId) 生成独立随机方向/速度/消散时机。
     */
    private static final String PARTICLE_SIZE_PX = "4.0";

    /** 建议的进度上限提示值。 */
    public static final float PROGRESS_MAX_HINT = 0.80f;

    // AGSL program run once per output pixel. The pixel's 4-pixel cell yields three hash values
    // r1, r2 and r3 in [0,1). From these it gets start = uvY*0.10 + r1*0.20, capped at 0.30, and
    // local time t = (uProgress - start)/0.40. Example: a top-row cell with r1 0.5 starts at 0.10,
    // reaches t 0.5 at uProgress 0.30 and is gone at 0.50. Because no start exceeds 0.30,
    // uProgress 0.70 clears every pixel. While a cell is in flight, the pixel samples content at
    // coord minus an offset of 110 to 350 px times smoothstep(t) along the wind, plus a sideways
    // wobble.
    private static final String SHADER_SRC =
            "uniform shader content;\n" +
            "uniform float2 uSize;\n" +
            "uniform float uProgress;\n" +
            "\n" +
            "float hash21(float2 p) {\n" +
            "    p = fract(p * float2(123.34, 456.21));\n" +
            "    p += dot(p, p + 78.233);\n" +
            "    return fract(p.x * p.y);\n" +
            "}\n" +
            "\n" +
            "half4 main(float2 coord) {\n" +
            "    float2 cellId = floor(coord / " + PARTICLE_SIZE_PX + ");\n" +
            "    float r1 = hash21(cellId);\n" +
            "    float r2 = hash21(cellId + float2(11.3, 17.7));\n" +
            "    float r3 = hash21(cellId + float2(31.7, 5.1));\n" +
            "\n" +
            "    float uvY = coord.y / uSize.y;\n" +
            "    // 波形收紧：极弱的自上而下扫（uvY * 0.10），主随机（r1 * 0.20），\n" +
            "    // 所有颗粒在 progress = 0.30 之前都开始消散；单颗粒消散 span 0.40。\n" +
            "    float perPixelStart = uvY * 0.10 + r1 * 0.20;\n" +
            "    perPixelStart = clamp(perPixelStart, 0.0, 0.30);\n" +
            "\n" +
            "    float t = (uProgress - perPixelStart) / 0.40;\n" +
            "\n" +
            "    if (t <= 0.0) {\n" +
            "        return content.eval(coord);\n" +
            "    }\n" +
            "    if (t >= 1.0) {\n" +
            "        return half4(0.0, 0.0, 0.0, 0.0);\n" +
            "    }\n" +
            "\n" +
            "    // 速度曲线：smoothstep(t) = t²(3-2t)，缓启动 + 缓收尾，比纯 t²\n" +
            "    // 的直线加速更像\"风把粒子卷起来又放下\"。\n" +
            "    float speedCurve = t * t * (3.0 - 2.0 * t);\n" +
            "\n" +
            "    // 主风向：全部落在右上方。AGSL y 轴朝下，所以 sin<0 才是向上。\n" +
            "    // 角度范围 [-1.4, -0.4]（即 -80° ~ -23°），最差也只是\"偏右\"，\n" +
            "    // 不会再有粒子被算成向下。\n" +
            "    float baseAngle = -0.9 + (r2 - 0.5) * 1.0;\n" +
            "    // 飞行中风向轻微漂移模拟湍流；幅度压到 ±0.10 弧度，\n" +
            "    // 配合上面的范围保证 sin(angle) 始终为负（始终向上）。\n" +
            "    float angleDrift = sin(t * 1.8 + r1 * 6.2832) * 0.10;\n" +
            "    float angle = baseAngle + angleDrift;\n" +
            "    float strength = 110.0 + r2 * 240.0;\n" +
            "    float2 windDir = float2(cos(angle), sin(angle));\n" +
            "    float2 perpDir = float2(-windDir.y, windDir.x);\n" +
            "\n" +
            "    // 垂直摆动：每粒独立频率/相位/振幅。振幅整体压一档，\n" +
            "    // 让轨迹是柔和的 S 形而不是大幅蛇形。\n" +
            "    float wobbleFreq = 3.0 + r3 * 3.5;\n" +
            "    float wobblePhase = r1 * 6.2832;\n" +
            "    float wobbleAmp = 5.0 + r2 * 13.0;\n" +
            "    float wobble = sin(t * wobbleFreq + wobblePhase) * wobbleAmp;\n" +
            "\n" +
            "    float2 offset = windDir * strength * speedCurve + perpDir * wobble * t;\n" +
            "    float2 srcCoord = coord - offset;\n" +
            "    if (srcCoord.x < 0.0 || srcCoord.x >= uSize.x ||\n" +
            "        srcCoord.y < 0.0 || srcCoord.y >= uSize.y) {\n" +
            "        return half4(0.0, 0.0, 0.0, 0.0);\n" +
            "    }\n" +
            "\n" +
            "    // 圆角粒子：以单元格中心为圆心做软圆形 mask；t≈0 时不裁形状，\n" +
            "    // 否则静止状态会因为格子间露出 reader 出现密密麻麻的网点。\n" +
            "    float2 inCell = fract(coord / " + PARTICLE_SIZE_PX + ");\n" +
            "    float distNorm = length(inCell - 0.5) * 2.0;  // 0=中心，1.41=对角\n" +
            "    float roundMask = 1.0 - smoothstep(0.5, 0.9, distNorm);\n" +
            "    float shapeFade = smoothstep(0.0, 0.10, t);\n" +
            "    float mask = mix(1.0, roundMask, shapeFade);\n" +
            "\n" +
            "    // alpha 主体保持线性下降，便于阅读器尽早露出；圆角 mask 叠乘\n" +
            "    half fade = half((1.0 - t) * mask);\n" +
            "\n" +
            "    half4 c = content.eval(srcCoord);\n" +
            "    c.r = c.r * fade;\n" +
            "    c.g = c.g * fade;\n" +
            "    c.b = c.b * fade;\n" +
            "    c.a = c.a * fade;\n" +
            "\n" +
            "    // 起飞早期叠青色火花亮点\n" +
            "    if (t < 0.35) {\n" +
            "        float k = (1.0 - t / 0.35) * smoothstep(0.55, 0.95, r1);\n" +
            "        half boost = half(k * 0.7 * mask);\n" +
            "        c.r = c.r + half(0.72) * boost;\n" +
            "        c.g = c.g + half(0.90) * boost;\n" +
            "        c.b = c.b + half(1.00) * boost;\n" +
            "        c.a = max(c.a, half(k * 0.5 * mask));\n" +
            "    }\n" +
            "\n" +
            "    return c;\n" +
            "}";

    // Kept as a field because uniforms are written to this one instance, and every RenderEffect
    // the view builds wraps it.
    private final RuntimeShader runtimeShader;
    // Turns true only after onSizeChanged has set uSize. Until then setProgress changes nothing in
    // the shader.
    private boolean sized;
    // Last requested progress, compared in setProgress to skip repeated values. It starts at 0,
    // matching the uniform the constructor sets.
    private float progress;
    // False when compiling SHADER_SRC threw. In that case no effect is ever attached and the
    // bitmap is drawn unchanged.
    private final boolean isReady;

    public ShaderSnapView(Context context, Bitmap source) {
        super(context);
        // FIT_XY stretches the bitmap across the whole view, so the content the shader samples
        // fills the same w by h rectangle it checks srcCoord against.
        setScaleType(ScaleType.FIT_XY);
        setImageBitmap(source);
        setLayerType(LAYER_TYPE_HARDWARE, null);

        RuntimeShader shader = null;
        boolean compiled = false;
        // Any Throwable during creation, including a shader compile error, is logged here and
        // leaves shader null and compiled false.
        try {
            ShaderCompilerWarmup.warmUp();
            RuntimeShader created = RuntimeShaderFactory.createRuntimeShader(SHADER_SRC);
            // Starting the uniform at 0 keeps it in step with the progress field's initial value.
            created.setFloatUniform(UNIFORM_PROGRESS, 0f);
            shader = created;
            compiled = true;
        } catch (Throwable t) {
            Logger.e(TAG, "RuntimeShader compile failed: " + t.getMessage());
        }
        // The fallback keeps runtimeShader final and non-null. It is never attached, because both
        // setProgress and onSizeChanged return early while isReady is false.
        if (shader == null) {
            // 编译失败时给 runtimeShader 一个无害占位
            shader = RuntimeShaderFactory.createRuntimeShader(
                    "half4 main(float2 c){return half4(0.,0.,0.,1.);}");
        }
        this.runtimeShader = shader;
        this.isReady = compiled;
    }

    public boolean isReady() {
        return isReady;
    }

    public float getProgress() {
        return progress;
    }

    // A value equal to the stored one returns at once. Any other value is stored, and when the
    // view is ready and sized, it also builds a new RenderEffect around the updated shader and
    // sets it on the view.
    public void setProgress(float newProgress) {
        if (progress == newProgress) return;
        progress = newProgress;
        // Before the first valid onSizeChanged, or when compiling failed, only the field changes
        // and the progress uniform keeps its old value.
        if (!isReady || !sized) return;
        try {
            runtimeShader.setFloatUniform(UNIFORM_PROGRESS, newProgress);
            setRenderEffect(RenderEffect.createRuntimeShaderEffect(runtimeShader, UNIFORM_CONTENT));
        } catch (Throwable t) {
            Logger.e(TAG, "progress update failed: " + t.getMessage());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0 || !isReady) return;
        try {
            // The shader divides coord.y by uSize.y and bounds-checks srcCoord against uSize. The
            // size is set before sized turns true, so setProgress never attaches an effect without
            // a size.
            runtimeShader.setFloatUniform(UNIFORM_SIZE, (float) w, (float) h);
            sized = true;
            // Attaches the effect using whatever progress the uniform last received, which is 0 on
            // the first layout unless setProgress ran after an earlier sizing.
            setRenderEffect(RenderEffect.createRuntimeShaderEffect(runtimeShader, UNIFORM_CONTENT));
            Logger.d(TAG, "RenderEffect attached w=" + w + " h=" + h);
        } catch (Throwable t) {
            Logger.e(TAG, "setRenderEffect failed: " + t.getMessage());
        }
    }
}
