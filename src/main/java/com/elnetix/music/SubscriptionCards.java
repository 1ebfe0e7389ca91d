/*
 * Builds the home screen's subscription cards in a.subBox from Subscription.all(), followed by one
 * trailing "add" card. A tap on a card or its play button calls load, which fetches on a.worker
 * and posts the result to a.main. There it updates the stored metadata, re-renders and may start
 * playback. askAdd stores a new Subscription, re-renders, then loads it without playing. render
 * clears and rebuilds every card, so it is called after each change.
 */
package com.elnetix.music;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页的歌单订阅卡片：添加（链接 / id / 粘贴的文本）、点按读取并播放、长按删除。
 */
final class SubscriptionCards {
    /**
     * The activity whose views, worker executor, main-thread handler and player this class drives.
     */
    private final MainActivity a;

    SubscriptionCards(MainActivity a) { this.a = a; }

    void render() {
        a.subBox.removeAllViews();
        for (final Subscription s : Subscription.all(a)) {
            // The count text stays empty until a load has stored a song count above 0.
            View card = card(s.title, Subscription.platformName(s.platform),
                    s.songCount > 0 ? s.songCount + " 首" : "");
            ((TextView) card.findViewById(R.id.subMark)).setText("歌单");
            // One listener serves both the whole card and its play button, so both start playback.
            View.OnClickListener play = new View.OnClickListener() {
                @Override public void onClick(View v) { load(s, true); }
            };
            card.setOnClickListener(play);
            card.findViewById(R.id.subPlay).setOnClickListener(play);
            card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) { confirmRemove(s); return true; }
            });
            a.subBox.addView(card);
        }
        // The add card reuses the card layout with "+" as its mark and no play button.
        View add = card("添加歌单", "链接 / id / 歌名文本", "");
        ((TextView) add.findViewById(R.id.subMark)).setText("+");
        add.findViewById(R.id.subPlay).setVisibility(View.GONE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { askAdd(); }
        });
        a.subBox.addView(add);
    }

    private View card(String title, String platform, String count) {
        // Inflated with attachToRoot false, because render adds each card to subBox itself.
        View v = LayoutInflater.from(a).inflate(R.layout.view_sub_card, a.subBox, false);
        a.sm.bg(v, a.sm.card());
        a.applySkin(v);
        ((TextView) v.findViewById(R.id.subTitle)).setText(title);
        ((TextView) v.findViewById(R.id.subPlatform)).setText(platform);
        ((TextView) v.findViewById(R.id.subCount)).setText(count);
        return v;
    }

    private void askAdd() {
        final EditText et = new EditText(a);
        et.setHint("歌单链接、歌单 id，或每行一首「歌手 - 歌名」");
        new AlertDialog.Builder(a).setTitle("添加歌单").setView(et)
            .setPositiveButton(android.R.string.ok, (d, w) -> {
                // Empty input shows a toast and stores nothing.
                String in = et.getText().toString().trim();
                if (in.length() == 0) { a.toast("请输入歌单链接或文本"); return; }
                Subscription s = new Subscription();
                s.input = in;
                s.platform = PlaylistApi.detect(in);
                // The platform name is a placeholder title until load stores the fetched title
                // through updateMeta.
                s.title = Subscription.platformName(s.platform);
                Subscription.add(a, s);
                render();
                load(s, false);
            })
            .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void confirmRemove(final Subscription s) {
        new AlertDialog.Builder(a).setMessage("删除歌单「" + s.title + "」？")
            .setPositiveButton(android.R.string.ok, (d, w) -> { Subscription.remove(a, s.id); render(); })
            .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** 读取歌单；play 为 true 时读完即从第一首播放。 */
    void load(final Subscription s, final boolean play) {
        // The status text is set right away on the UI thread; the fetch runs on the worker, and
        // every UI update is posted back to main.
        a.tvStatus.setText(R.string.home_sub_load);
        a.worker.execute(new Runnable() {
            @Override public void run() {
                final PlaylistApi.Result r = PlaylistApi.fetch(s);
                a.main.post(new Runnable() {
                    @Override public void run() {
                        // Metadata changes only when songs came back, so a failed fetch keeps the
                        // earlier title and count.
                        if (!r.songs.isEmpty()) {
                            Subscription.updateMeta(a, s.id, r.title, r.coverUrl, r.songs.size());
                            render();
                        }
                        // A note from the fetch takes priority: it is shown in the status line and
                        // as a toast; otherwise a title and count summary is shown.
                        a.tvStatus.setText(r.note != null ? r.note : "歌单「" + r.title + "」共 " + r.songs.size() + " 首");
                        if (r.note != null) a.toast(r.note);
                        if (play && !r.songs.isEmpty()) {
                            // The songs are copied into a new list before being handed to
                            // playList.
                            List<Song> songs = new ArrayList<Song>(r.songs);
                            a.playList(songs, 0);
                        }
                    }
                });
            }
        });
    }
}
