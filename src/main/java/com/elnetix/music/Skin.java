/*
 * Holds one immutable theme: identity and a dark flag, the background gradient and glow colours,
 * surface, line and accent colours, three text tones, derived layer colours, three corner radii,
 * and the glass and ambient settings. The single constructor sets every field once, so a Skin can
 * be shared freely after creation.
 */
package com.elnetix.music;

/**
 * 换肤主题配置。一个 {@code Skin} 描述整套界面的色彩、圆角与氛围参数。
 */
public class Skin {
    /**
     * Identifies the skin; display text lives in name and tagline.
     */
    public final String id;          // 稳定主键
    public final String name;        // 展示名
    public final String tagline;     // 一句话风格
    public final boolean dark;       // 整页深色底

    // ----- 氛围 -----
    public final int bgTop, bgBottom;      // 背景底色渐变上下端
    public final int ambientA;             // 光晕 A
    public final int ambientB;             // 光晕 B

    // ----- 表面 / 线条 / 高光 / 强调 -----
    public final int surface;              // 卡片 / 面板底
    public final int surfaceAlt;           // 次级表面
    public final int stroke;               // 线条 / 分割
    public final int sheen;                // 高光
    public final int accent;               // 主强调
    public final int accentAlt;            // 次强调
    public final int onAccent;             // 强调色上的前景

    // ----- 三级文字 -----
    public final int textPri;              // 主文字
    public final int textSec;              // 次文字
    public final int textTer;              // 弱提示

    // ----- 派生表层 -----
    public final int chipBg;               // 胶囊底
    public final int track;                // 进度条轨道槽
    public final int playingBg;            // 当前播放行底
    public final int playingStroke;        // 当前播放行描边

    // ----- 结构形态 -----
    public final float radiusCard;         // 卡片 / 面板 / 弹窗圆角
    public final float radiusChip;         // 胶囊圆角
    public final float radiusCover;        // 专辑封面圆角

    /**
     * Flag for semi-transparent strokes; it sits beside ambientPower, which scales the ambient
     * animation.
     */
    public final boolean glass;            // 半透描边
    public final float ambientPower;       // 氛围动效倍率

    /**
     * Takes every field positionally in declaration order; many adjacent parameters share the type
     * int or float, so swapped arguments still compile and only show up as wrong colours or radii.
     */
    public Skin(String id, String name, String tagline, boolean dark,
                int bgTop, int bgBottom, int ambientA, int ambientB,
                int surface, int surfaceAlt, int stroke, int sheen,
                int accent, int accentAlt, int onAccent,
                int textPri, int textSec, int textTer,
                int chipBg, int track, int playingBg, int playingStroke,
                float radiusCard, float radiusChip, float radiusCover,
                boolean glass, float ambientPower) {
        this.id = id; this.name = name; this.tagline = tagline; this.dark = dark;
        this.bgTop = bgTop; this.bgBottom = bgBottom;
        this.ambientA = ambientA; this.ambientB = ambientB;
        this.surface = surface; this.surfaceAlt = surfaceAlt;
        this.stroke = stroke; this.sheen = sheen;
        this.accent = accent; this.accentAlt = accentAlt; this.onAccent = onAccent;
        this.textPri = textPri; this.textSec = textSec; this.textTer = textTer;
        this.chipBg = chipBg; this.track = track;
        this.playingBg = playingBg; this.playingStroke = playingStroke;
        this.radiusCard = radiusCard; this.radiusChip = radiusChip; this.radiusCover = radiusCover;
        this.glass = glass; this.ambientPower = ambientPower;
    }
}
