/*
 * Holds a fixed release timeline, newest first, as an array of releases that each carry tagged
 * items, and exposes it through index-based getters and two text builders. Callers loop from 0 to
 * count(), then from 0 to itemCountAt(i), reading versionAt, dateAt, itemTypeAt and itemTextAt;
 * index 0 is always the latest release. latestBrief formats only release 0, and timelineText
 * formats every release. The data is built once during class initialisation and no method changes
 * it.
 */
package com.elnetix.music;

/**
 * 静态更新时间轴，最前面是最新版本。
 */
public final class ChangeLog {

    /**
     * A private constructor keeps the class from being instantiated, since every member is static.
     */
    private ChangeLog() {
    }

    /** 更新分类：新增 / 优化 / 修复。 */
    public static final String TAG_NEW = "新增";
    /**
     * The tag strings are copied verbatim between 【 and 】 by both text builders, so changing a tag
     * changes the displayed label.
     */
    public static final String TAG_OPT = "优化";
    public static final String TAG_FIX = "修复";

    /**
     * Pairs a tag with its display text; type is meant to be one of the TAG constants, but nothing
     * checks this.
     */
    private static final class Item {
        final String type;
        final String text;

        Item(String type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    /**
     * One timeline entry; the items array is stored as given and kept in display order.
     */
    private static final class Release {
        final String version;
        /**
         * The date has no year, so the order of RELEASES comes only from array position and never
         * from parsing dates.
         */
        final String date;     // "MM-DD"
        final Item[] items;

        Release(String version, String date, Item[] items) {
            this.version = version;
            this.date = date;
            this.items = items;
        }
    }

    /** 最前面是最新版本。 */
    private static final Release[] RELEASES = new Release[]{
            new Release("v2.5.21", "11-22", new Item[]{
                    new Item(TAG_NEW,
                            "新增「歌词版本记忆」：手动换过的歌词版本会被记住，下次播放这首歌"
                                    + "（含重启后）自动优先用你选的版本；取链失败会自动改用默认歌词并清除该记忆。"
                                    + "校准菜单可手动清除。"),
                    new Item(TAG_OPT,
                            "竖屏播放器在唱片与律动频谱之间新增三行歌词：当前播放行高亮，"
                                    + "上一行向上渐隐、下一行向下渐隐。")}),

            new Release("v2.5.20", "11-21", new Item[]{
                    new Item(TAG_FIX, "修复酷狗音源搜索结果无法上滑加载更多的问题：现在可逐页加载出更多歌曲。"),
                    new Item(TAG_FIX, "修复酷狗音源在列表中不显示时长的问题。")}),

            new Release("v2.5.19", "11-21", new Item[]{
                    new Item(TAG_FIX, "酷狗音源更换取链通道，热门付费歌曲也能正常播放，大幅改善「酷狗只能兜底、大部分歌播不了」的问题。")}),

            new Release("v2.5.18", "11-21", new Item[]{
                    new Item(TAG_OPT, "优化切歌速度：提前并行预热下一首与上一首直链，首次播放和快速连切也能秒切；随机模式纳入预热，预热失败自动重试。"),
                    new Item(TAG_OPT, "「自定义源严格模式」升级为「播放兜底模式」（我的 → 播放 → 无响应自动切歌 下）：按当前所选音源与歌曲来源智能兜底，并轮询各音源，避免每次都命中同一个源。"),
                    new Item(TAG_OPT, "严格模式：全部源下仅用同类音源兜底，单独音源下不兜底；宽松模式：本源失败后轮询所有可用音源，优先保证能播。")}),

            new Release("v2.5.17", "11-21", new Item[]{
                    new Item(TAG_NEW, "新增「自定义源严格模式」开关（我的 → 高级 → 自定义音乐源 后）：开启后自定义音源取链失败会直接提示，不再自动改用其它音源；默认关闭。"),
                    new Item(TAG_OPT, "严格模式开关位置调整到「高级」分区，与自定义音乐源归在一起。")}),

            new Release("v2.5.16", "11-21", new Item[]{
                    new Item(TAG_NEW, "「我的 → 关于」新增「更新记录」时间轴，离线也能查看近期的更新内容。"),
                    new Item(TAG_OPT, "检查更新时若未填写更新说明，自动显示最新版本摘要。")}),

            new Release("v2.5.15", "11-20", new Item[]{
                    new Item(TAG_NEW, "设为来电铃声：长按本地歌曲即可设为系统默认来电铃声，在线歌曲需先下载。")}),

            new Release("v2.5.14", "11-20", new Item[]{
                    new Item(TAG_OPT, "「屏幕常亮」升级为「亮屏时长」：可选跟随系统 / 30 秒 / 1 分 / 3 分 / 5 分 / 自定义 / 常亮；仅在播放时生效，触摸可续亮，到时自动熄灭。")}),

            new Release("v2.5.13", "11-20", new Item[]{
                    new Item(TAG_NEW, "设为闹钟铃声：长按本地歌曲即可设为系统默认闹钟铃声，在线歌曲需先下载。")}),

            new Release("v2.5.12", "11-18", new Item[]{
                    new Item(TAG_OPT, "横屏分栏手柄两侧间距对称化，热区收窄且仅在靠边时显示。"),
                    new Item(TAG_OPT, "歌词时间偏移放宽到 ±30 分钟，调整后即时同步高亮。"),
                    new Item(TAG_FIX, "默认全盘扫描补上「下载」与「ElnetixMusic」目录，避免漏扫。")}),

            new Release("v2.5.11", "11-18", new Item[]{
                    new Item(TAG_OPT, "横屏列表与播放器改为页面内无级拖拽调整占比，移除原九档按钮。"),
                    new Item(TAG_NEW, "占比为 0 时仍可通过内容浮层与悬浮窗继续操作。")}),

            new Release("v2.5.10", "11-18", new Item[]{
                    new Item(TAG_FIX, "部分 Android 5.0 / 5.1 设备上「只有背景、不显示布局」的问题。"),
                    new Item(TAG_NEW, "6.0 以上版本增加检测兜底。")}),

            new Release("v2.5.6", "11-17", new Item[]{
                    new Item(TAG_OPT, "编辑框、选择框改为圆角样式，开关改为胶囊样式。"),
                    new Item(TAG_OPT, "横屏频谱与占比细节调整。"),
                    new Item(TAG_FIX, "横屏 1:0 占比下的误触问题。")}),

            new Release("v2.5.4", "11-17", new Item[]{
                    new Item(TAG_FIX, "指定扫描目录的背景显示。"),
                    new Item(TAG_OPT, "本地音乐按文件夹名称分类。"),
                    new Item(TAG_FIX, "「我的」页面遮挡迷你播放器的问题。")}),
    };

    /** 版本总数（时间轴一共多少条更新）。 */
    public static int count() {
        // The loop bound for every index-based getter below.
        return RELEASES.length;
    }

    /**
     * i is zero-based, newest first; there is no bounds check, so an index outside 0..count()-1
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String versionAt(int i) {
        return RELEASES[i].version;
    }

    public static String dateAt(int i) {
        return RELEASES[i].date;
    }

    /** 第 i 个版本下的子条目数量。 */
    public static int itemCountAt(int i) {
        return RELEASES[i].items.length;
    }

    /**
     * j indexes the items of release i and must lie in 0..itemCountAt(i)-1, with no check.
     */
    public static String itemTypeAt(int i, int j) {
        return RELEASES[i].items[j].type;
    }

    public static String itemTextAt(int i, int j) {
        return RELEASES[i].items[j].text;
    }

    /** 最新版本号（日期）+ 前 2 条子更新。 */
    public static String latestBrief() {
        // The guard returns an empty string instead of indexing element 0 of an empty array.
        if (RELEASES.length == 0) {
            return "";
        }
        Release r = RELEASES[0];
        StringBuilder sb = new StringBuilder();
        // For the first release this yields "v2.5.21（11-22）", with full-width parentheses.
        sb.append(r.version).append("（").append(r.date).append("）");
        // The cap is two items: v2.5.18 shows only its first two of three items, v2.5.19 shows its
        // single item, and a release with no items gives only the header.
        int n = Math.min(2, r.items.length);
        for (int i = 0; i < n; i++) {
            // Each item starts on its own line, e.g. "\n【新增】…".
            sb.append('\n').append("【").append(r.items[i].type).append("】").append(r.items[i].text);
        }
        return sb.toString();
    }

    /** 时间轴全量文本。 */
    public static String timelineText() {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < RELEASES.length; k++) {
            Release r = RELEASES[k];
            // The separator goes only before releases after the first, so releases are divided by
            // one blank line with none at the start or end.
            if (k > 0) {
                sb.append("\n\n");
            }
            // The header uses " · " rather than the parentheses in latestBrief, e.g. "v2.5.20 ·
            // 11-21".
            sb.append(r.version).append(" · ").append(r.date);
            for (int j = 0; j < r.items.length; j++) {
                sb.append('\n').append("【").append(r.items[j].type).append("】").append(r.items[j].text);
            }
        }
        return sb.toString();
    }
}
