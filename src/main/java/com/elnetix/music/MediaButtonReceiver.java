package com.elnetix.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * 媒体按键广播（耳机线控 / 蓝牙按键，API 21 以下的旧注册方式）→ {@link PlayerService}。
 * 按键码经 PlayerService.mediaKeyAction 映射（只认按下），像 ControlReceiver 一样以 service intent 转发。
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (ke == null) return;
        // Key-up and unmapped keys give null, so they start no service.
        String cmd = PlayerService.mediaKeyAction(ke.getKeyCode(), ke.getAction());
        if (cmd == null) return;
        Intent svc = new Intent(context, PlayerService.class);
        svc.setAction(cmd);
        PlayerService.startServiceCompat(context, svc);
    }
}
