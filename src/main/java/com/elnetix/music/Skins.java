/*
 * Holds four fixed Skin instances built from literal ids, display names, taglines, a boolean, a
 * run of ARGB color values, three floats, a second boolean and a last float. It exposes them as
 * one ordered array and resolves an id to a skin, falling back to aurora.
 */
package com.elnetix.music;

/**
 * Catalogue of the built-in skins:
 *   - aurora    : (default)
 *   - midnight
 *   - pearl     : the only light skin
 *   - neon
 */
public class Skins {

    /**
     * Matches the id of the skin that defaultSkin returns.
     */
    public static final String DEFAULT = "aurora";

    // ── Aurora ──────────────────────────────────────────────────────────
    private static final Skin AURORA = new Skin(
        "aurora", "极光",
        "青绿流光 · 玻璃质感", true,
        0xFF05080F, 0xFF0B1220,
        0x292BE0A8, 0x334C6FFF, 0xD10E1626, 0xFF16203A,
        0xFF24314A, 0x33FFFFFF, 0xFF2BE0A8,
        0xFF4C8DFF, 0xFF04120D, 0xFFF1F6FF,
        0xFF8FA0BC, 0xFF5A6883, 0xFF1A2438,
        0xFF1E2A40, 0xFF10251F, 0x802BE0A8,
        20f, 999f, 16f, true, 1.0f);

    // ── Midnight ────────────────────────────────────────────────────────
    private static final Skin MIDNIGHT = new Skin(
        "midnight", "玄珀",
        "纯黑省电 · 暖金流光", true,
        0xFF050403, 0xFF0B0906,
        0x2EFFB454, 0x33FF7A45, 0xF00E0A07, 0xFF1C1610,
        0xFF2E2620, 0x33FFE0B2, 0xFFFFB454,
        0xFFFF8451, 0xFF1A0D00, 0xFFF7F1E8,
        0xFFA79C8C, 0xFF6E6559, 0xFF1A1511,
        0xFF2A221A, 0xFF2E1C0D, 0x80FFB454,
        14f, 999f, 10f, false, 0.55f);

    // ── Pearl (light) ───────────────────────────────────────────────────
    private static final Skin PEARL = new Skin(
        "pearl", "珍珠",
        "奶油白 · 雾蓝柔光", false,
        0xFFF8FAFD, 0xFFE9EEF7,
        0x59A9C6FF, 0x4DFFC9B8, 0xE6FFFFFF, 0xFFF1F5FB,
        0xFFDFE7F3, 0xFFFFFFFF, 0xFF2F6BFF,
        0xFF7A5CFF, 0xFFFFFFFF, 0xFF0F1622,
        0xFF63708A, 0xFF97A3B8, 0xFFE8EFFA,
        0xFFDCE5F2, 0xFFEAF1FF, 0xFFB9CEFF,
        22f, 999f, 18f, true, 0.9f);

    // ── Neon ────────────────────────────────────────────────────────────
    private static final Skin NEON = new Skin(
        "neon", "霓虹",
        "品红电青 · 赛博夜场", true,
        0xFF08030F, 0xFF150826,
        0x3BFF2D95, 0x2E00E5FF, 0xDB150B26, 0xFF1D1033,
        0xFF3B2159, 0x33FF5CC8, 0xFFFF2D95,
        0xFF00E5FF, 0xFFFFFFFF, 0xFFFCEFFF,
        0xFFB296C9, 0xFF7A5F92, 0xFF241336,
        0xFF2A1740, 0xFF2A0E28, 0x99FF2D95,
        18f, 999f, 14f, true, 1.15f);

    /**
     * This order is the order in which SkinPickerDialog lists the rows.
     */
    private static final Skin[] ALL = new Skin[] { AURORA, MIDNIGHT, PEARL, NEON };

    /**
     * Returns the shared array itself, not a copy, so writing into it would change the catalogue
     * for every caller.
     */
    public static Skin[] all() { return ALL; }

    /**
     * The lookup is a case-sensitive match on id; byId("pearl") gives PEARL, while null or an
     * unknown id such as "ocean" gives AURORA, so the result is never null.
     */
    public static Skin byId(String id) {
        if (id != null) {
            for (int i = 0; i < ALL.length; i++) {
                if (ALL[i].id.equals(id)) return ALL[i];
            }
        }
        return defaultSkin();
    }

    public static Skin defaultSkin() { return AURORA; }
}
