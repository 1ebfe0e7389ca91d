/*
 * Binds a list of Song objects to reusable rows for an AdapterView, coloring each row from the
 * current skin. The constructor and applySkin both run readColors, which loads skin colors and
 * background drawables and empties the two drawable caches; getView then reads those fields on
 * every bind. The setters update the list, the playing marker or the badge flags, and call
 * notifyDataSetChanged so visible rows are rebound. For each row, getView first decides whether it
 * is the playing song, then fills the index, title, artist line, download badge, source tag chip
 * and duration.
 */
package com.elnetix.music;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SongAdapter extends BaseAdapter {

    private final Context ctx;
    private List<Song> data;
    /**
     * -1 matches no position, so with no playingKey set no row is highlighted.
     */
    private int playingIndex = -1;
    private String playingKey = null;
    private SkinManager sm;
    private int colAccent, colText, colSub, colWarn, colDanger;
    private boolean light;
    private Drawable bgNormal, bgPlaying;
    // 背景 Drawable 按颜色缓存，换肤时清空
    private final SparseArray<Drawable> chipCache = new SparseArray<>();
    /**
     * Keyed by badge color, so every row in the same download state reuses one drawable.
     */
    private final SparseArray<Drawable> badgeCache = new SparseArray<>();
    private boolean hideLocalBadge;   // 为 true 时本地歌曲不显示"已下载"徽标
    // 为 true 时 source 为 local 的本地歌曲不显示"已下载"徽标
    private boolean hideLocalSourceBadge;

    /**
     * Held in each row's tag so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView tvIndex, tvTitle, tvArtist, tvTag, tvBadge, tvDuration;
    }

    public SongAdapter(Context ctx, List<Song> data) {
        this.ctx = ctx;
        this.data = data;
        this.sm = SkinManager.init(ctx);
        readColors();
    }

    /**
     * Must run before any getView, because every color and background field here is read on each
     * bind.
     */
    private void readColors() {
        Skin s = sm.skin();
        colAccent = s.accent;
        colText = s.textPri;
        colSub = s.textSec;
        light = !s.dark;   // 浅色皮肤下标签颜色需要压暗
        colWarn = ctx.getResources().getColor(R.color.warn);
        colDanger = ctx.getResources().getColor(R.color.danger);
        bgNormal = sm.listItem();
        bgPlaying = sm.listItemPlaying();
        chipCache.clear();
        badgeCache.clear();
    }

    /** 换肤：重读配色并刷新可见 item */
    public void applySkin(SkinManager sm) {
        // A null argument keeps the current manager and only re-reads its colors.
        if (sm != null) this.sm = sm;
        readColors();
        notifyDataSetChanged();
    }

    public void setData(List<Song> data) { this.data = data; notifyDataSetChanged(); }

    /** 隐藏本地歌曲的"已下载"徽标 */
    public void setHideLocalBadge(boolean hide) {
        // Returning early on an unchanged value avoids redrawing the whole list for nothing.
        if (hideLocalBadge == hide) return;
        hideLocalBadge = hide;
        notifyDataSetChanged();
    }

    /** 隐藏 source 为 local 的本地歌曲的"已下载"徽标，不影响下载状态徽标 */
    public void setHideLocalSourceBadge(boolean hide) {
        if (hideLocalSourceBadge == hide) return;
        hideLocalSourceBadge = hide;
        notifyDataSetChanged();
    }

    public void setPlayingIndex(int index) {
        if (playingIndex != index) { playingIndex = index; notifyDataSetChanged(); }
    }

    /** 正在播放歌曲的 key，非空时优先于 playingIndex 用于高亮；null 清空 */
    public void setPlayingKey(String key) {
        // Null-safe comparison: null to "a", "a" to null and "a" to "b" all redraw, while setting
        // the same key again does nothing.
        if (key == null ? playingKey != null : !key.equals(playingKey)) {
            playingKey = key;
            notifyDataSetChanged();
        }
    }

    /** 不动数据，只重绘可见项 */
    public void refresh() { notifyDataSetChanged(); }

    @Override public int getCount() { return data.size(); }
    @Override public Object getItem(int i) { return data.get(i); }
    /**
     * The id is only the position, so it does not follow a song when setData changes the order.
     */
    @Override public long getItemId(int i) { return i; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder h;
        // A recycled view still shows the previous row's values, so the fields below are set on
        // every call rather than only after inflation.
        if (v == null) {
            v = LayoutInflater.from(ctx).inflate(R.layout.item_song, parent, false);
            h = new ViewHolder();
            h.tvIndex = v.findViewById(R.id.tvIndex);
            h.tvTitle = v.findViewById(R.id.tvItemTitle);
            h.tvArtist = v.findViewById(R.id.tvItemArtist);
            h.tvTag = v.findViewById(R.id.tvTag);
            // 下载态徽标（下载中/已下载/失败）
            h.tvBadge = v.findViewById(R.id.tvBadge);
            h.tvDuration = v.findViewById(R.id.tvItemDuration);
            v.setTag(h);
        } else {
            h = (ViewHolder) v.getTag();
        }

        Song s = data.get(position);
        // A non-empty playingKey decides by song key; a null or empty key falls back to comparing
        // positions. With key "k" and playingIndex 3, row 3 is highlighted only if its song's key
        // is "k".
        boolean isPlaying = (playingKey != null && playingKey.length() > 0)
                ? playingKey.equals(s.key()) : position == playingIndex;

        // 有皮肤背景时用皮肤 Drawable，否则回退到资源背景
        if (sm != null && bgNormal != null) {
            sm.bg(v, isPlaying ? bgPlaying : bgNormal);
        } else {
            v.setBackgroundResource(isPlaying ? R.drawable.bg_item_playing : R.drawable.bg_item);
        }

        // The playing row shows a note glyph instead of its 1-based number; position 0 otherwise
        // shows "1".
        h.tvIndex.setText(isPlaying ? "♪" : String.valueOf(position + 1));
        h.tvIndex.setTextColor(isPlaying ? colAccent : colSub);

        h.tvTitle.setText(s.title);
        h.tvTitle.setTextColor(isPlaying ? colAccent : colText);

        String artistAlbum = s.artist;
        // With artist "A" and album "B" the line reads "A · B"; a null or empty album leaves just
        // the artist.
        if (s.album != null && s.album.length() > 0) artistAlbum += " · " + s.album;
        h.tvArtist.setText(artistAlbum);
        h.tvArtist.setTextColor(colSub);
        // Only plain-text playlists collapse an empty artist line; other lists keep it visible.
        h.tvArtist.setVisibility(s.plainTextPlaylist && artistAlbum.length() == 0 ? View.GONE : View.VISIBLE);

        int badgeColor = colAccent;
        String badgeText = "";
        // Local songs are tested first, so their downloadState never produces a badge.
        if (s.isLocal()) {
            // 本地歌曲默认显示"已下载"；隐藏本地标签或隐藏 local 来源徽标时不显示
            boolean showLocalDownloadBadge = !hideLocalBadge
                    && !(hideLocalSourceBadge && "local".equals(s.source));
            if (showLocalDownloadBadge) badgeText = "已下载";
        } else if (s.downloadState == Song.DL_RUNNING) {
            // 下载中：既无进度也无速度时显示"解析中"
            badgeText = (s.downloadProgress > 0 || s.downloadSpeed > 0)
                    ? (s.downloadProgress + "%") : "解析中";
            // Running downloads use the warning color; the text above reads "37%" for progress 37,
            // "0%" for zero progress with nonzero speed, and the parsing text when both are zero.
            badgeColor = colWarn;
        } else if (s.downloadState == Song.DL_DONE) {
            badgeText = "已下载";
        } else if (s.downloadState == Song.DL_FAIL) {
            badgeText = "失败";
            badgeColor = colDanger;
        }
        // An empty badgeText, such as a local song with badges hidden or a song in no download
        // state, hides the badge.
        boolean showBadge = badgeText.length() > 0;
        h.tvBadge.setVisibility(showBadge ? View.VISIBLE : View.GONE);
        if (showBadge) {
            h.tvBadge.setText(badgeText);
            h.tvBadge.setTextColor(badgeColor);
            // 下载中给徽标固定最小宽度，其它状态不限制
            int minW = s.downloadState == Song.DL_RUNNING ? dp(42) : 0;
            // The minimum width is only changed when it differs, which avoids a layout request on
            // every bind.
            if (h.tvBadge.getMinWidth() != minW) {
                h.tvBadge.setMinWidth(minW);
            }
            if (sm != null) {
                // Builds the background once per badge color from SkinManager.alpha(badgeColor,
                // 0.14f) and reuses it until readColors empties the cache.
                Drawable bd = badgeCache.get(badgeColor);
                if (bd == null) {
                    bd = sm.solid(SkinManager.alpha(badgeColor, 0.14f), 999, 0, 0);
                    badgeCache.put(badgeColor, bd);
                }
                sm.bg(h.tvBadge, bd);
            }
        }

        ViewGroup.MarginLayoutParams tagLp =
                (ViewGroup.MarginLayoutParams) h.tvTag.getLayoutParams();
        // The tag sits closer when a badge precedes it: at density 2.0 the margin is 10 px with a
        // badge and 16 px without. Recycled rows need it reset, and the params are only reassigned
        // when the value changes.
        int tagLeft = dp(showBadge ? 5 : 8);
        if (tagLp.leftMargin != tagLeft) {
            tagLp.leftMargin = tagLeft;
            h.tvTag.setLayoutParams(tagLp);
        }

        // 来源标签：已停用脚本的 customUrl 不参与计算；
        // 算不出标签时才用歌曲上保存的 sourceLabel 补充。
        String cu = s.customUrl;
        // Blanking the URL makes SourceTag.label treat the song as having no script, so a builtin
        // source falls back to its plain brand name.
        if (cu != null && cu.length() > 0 && !ScriptSource.get().isEnabledUrl(cu)) cu = "";
        String tag = SourceTag.label(s.source, s.mfPlatform, cu,
                ScriptSource.get().nameForUrl(cu),
                ScriptSource.get().displayNameForUrl(cu));
        // The stored sourceLabel is used only when label returns empty, and it is then colored
        // with subLabelColor rather than by source.
        boolean historicalLabel = tag.length() == 0 && s.sourceLabel != null && s.sourceLabel.length() > 0;
        if (historicalLabel) tag = s.sourceLabel;
        h.tvTag.setText(tag);
        int tagTextColor = historicalLabel ? subLabelColor() : sourceColor(s.source);
        h.tvTag.setTextColor(tagTextColor);
        if (sm != null) {
            // An empty tag stays INVISIBLE in normal lists, so it still takes its space and the
            // views after it keep their position; plain-text playlists remove it with GONE.
            int tagVisibility = tag.length() > 0
                    ? View.VISIBLE
                    : (s.plainTextPlaylist ? View.GONE : View.INVISIBLE);
            h.tvTag.setVisibility(tagVisibility);
            // 按标签文字颜色缓存底色，换肤时清空
            Drawable tagChip = chipCache.get(tagTextColor);
            if (tagChip == null) {
                tagChip = sm.solid(SkinManager.alpha(tagTextColor, 0.14f), 999, 0, 0);
                chipCache.put(tagTextColor, tagChip);
            }
            sm.bg(h.tvTag, tagChip);
        }

        // In plain-text playlists the duration is hidden, though its text is still formatted.
        h.tvDuration.setVisibility(s.plainTextPlaylist ? View.GONE : View.VISIBLE);
        h.tvDuration.setText(fmt(s.durationMs));
        h.tvDuration.setTextColor(colSub);

        return v;
    }

    // 浅色皮肤下把强调色混入 26% 黑，保证可读
    private int subLabelColor() {
        return light ? SkinManager.mix(colAccent, 0xFF000000, 0.26f) : colAccent;
    }

    // 按来源给标签上色；浅色皮肤下混入 26% 黑（local 与其它来源除外）
    private int sourceColor(String source) {
        int c;
        // Only the listed keys get fixed colors. Local and unknown sources return before the
        // light-skin darkening, while custom: sources take the accent color and are darkened like
        // the builtin ones.
        if ("local".equals(source)) return colAccent;
        else if ("netease".equals(source)) c = 0xFFFF6B6B;
        else if ("qq".equals(source)) c = 0xFF31C27C;
        else if ("kugou".equals(source)) c = 0xFF2CA2F0;
        else if ("bili".equals(source)) c = 0xFFFB7299;
        else if ("demo".equals(source)) c = 0xFFF0B429;
        else if (source != null && source.startsWith("custom:")) c = colAccent; // 自定义源用强调色
        else return colSub; // 其它来源用次要文字色
        return light ? SkinManager.mix(c, 0xFF000000, 0.26f) : c;
    }

    private int dp(float v) {
        // Rounds to the nearest pixel: at density 1.5, dp(5) is 7.5 + 0.5 = 8.
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    private String fmt(long ms) {
        // Zero or negative durations show a placeholder instead of "00:00".
        if (ms <= 0) return "--:--";
        int sec = (int) (ms / 1000);
        int m = sec / 60;
        int s = sec % 60;
        // Minutes are capped so the result is always five characters: 3725000 ms gives "62:05",
        // while 6000000 ms is 100 minutes and shows "99:00".
        if (m > 99) m = 99;
        char[] c = new char[5];
        c[0] = (char) ('0' + m / 10);
        c[1] = (char) ('0' + m % 10);
        c[2] = ':';
        c[3] = (char) ('0' + s / 10);
        c[4] = (char) ('0' + s % 10);
        return new String(c);
    }
}
