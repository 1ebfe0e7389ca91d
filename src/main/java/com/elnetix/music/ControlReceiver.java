/*
 * Turns five custom control broadcasts and the boot-completed broadcast into PlayerService action
 * strings, then starts PlayerService with that action. Each recognised action maps to exactly one
 * service action; any other action is dropped without starting anything. No state is kept between
 * broadcasts.
 */
package com.elnetix.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收播放控制广播并转发给 {@link PlayerService}。
 * 不维护状态、不直接操作音频：只把广播动作映射为 service intent 的动作后启动服务。
 */
public class ControlReceiver extends BroadcastReceiver {

    /** 收到后转发 {@code MEDIA_RESUME}（恢复/开始播放）。 */
    public static final String CTRL_PLAY = "com.elnetix.music.CTRL_PLAY";
    /** 收到后转发 {@code MEDIA_PAUSE}（暂停）。 */
    public static final String CTRL_PAUSE = "com.elnetix.music.CTRL_PAUSE";
    /** 收到后转发 {@code MEDIA_TOGGLE}（播放/暂停切换）。 */
    public static final String CTRL_TOGGLE = "com.elnetix.music.CTRL_TOGGLE";
    /** 收到后转发 {@code MEDIA_NEXT}（下一首）。 */
    public static final String CTRL_NEXT = "com.elnetix.music.CTRL_NEXT";
    /** 收到后转发 {@code MEDIA_PREV}（上一首）。 */
    public static final String CTRL_PREV = "com.elnetix.music.CTRL_PREV";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a context the service intent cannot be built, and without an intent there is no
        // action to map.
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        // The variable stays null for a null or unknown action; calling equals on each constant
        // handles a null action without throwing.
        String mediaCmd = null;
        if (CTRL_PLAY.equals(action)) {
            mediaCmd = PlayerService.ACTION_MEDIA_RESUME;
        } else if (CTRL_PAUSE.equals(action)) {
            mediaCmd = PlayerService.ACTION_MEDIA_PAUSE;
        } else if (CTRL_TOGGLE.equals(action)) {
            mediaCmd = PlayerService.ACTION_MEDIA_TOGGLE;
        } else if (CTRL_NEXT.equals(action)) {
            mediaCmd = PlayerService.ACTION_MEDIA_NEXT;
        } else if (CTRL_PREV.equals(action)) {
            mediaCmd = PlayerService.ACTION_MEDIA_PREV;
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // 开机续播：是否起播由 PlayerService 按 boot_play 设置与协议决定
            mediaCmd = PlayerService.ACTION_BOOT_PLAY;
        }
        // An unrecognised broadcast ends here, so no service is started.
        if (mediaCmd == null) {
            return;
        }
        // An explicit component intent that carries only the mapped action and no extras.
        Intent serviceIntent = new Intent(context, PlayerService.class);
        serviceIntent.setAction(mediaCmd);
        // The launch goes through PlayerService.startServiceCompat rather than a direct call on
        // the context.
        PlayerService.startServiceCompat(context, serviceIntent);
    }
}
