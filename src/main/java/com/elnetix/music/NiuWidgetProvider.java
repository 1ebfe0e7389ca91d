/*
 * Redraws the home-screen widget through WidgetUpdater whenever it is updated, first enabled or
 * resized. It also turns the widget's three button broadcasts into the matching PlayerService
 * actions. Each widget action maps to exactly one service action. Any other broadcast, including
 * the standard widget broadcasts, is left to the base class and is not forwarded.
 */
package com.elnetix.music;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 桌面挂件 Provider：把上一首 / 播放暂停 / 下一首的点击转发给 PlayerService。
 */
public class NiuWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_PREV   = "com.elnetix.music.widget.PREV";
    public static final String ACTION_TOGGLE = "com.elnetix.music.widget.TOGGLE";
    public static final String ACTION_NEXT   = "com.elnetix.music.widget.NEXT";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        super.onUpdate(ctx, m, ids);
        WidgetUpdater.render(ctx);
    }

    @Override
    public void onEnabled(Context ctx) {
        super.onEnabled(ctx);
        WidgetUpdater.render(ctx);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager m, int wid, Bundle opts) {
        super.onAppWidgetOptionsChanged(ctx, m, wid, opts);
        WidgetUpdater.render(ctx);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first, so the base class still dispatches update, enable and options
        // broadcasts before this method returns on unknown actions.
        super.onReceive(context, intent);
        // A null intent or action exits without starting the service.
        final String action = intent == null ? null : intent.getAction();
        if (action == null) return;
        // 挂件动作映射为播放服务的动作
        Intent svc = new Intent(context, PlayerService.class);
        if (ACTION_PREV.equals(action))        svc.setAction(PlayerService.ACTION_PREV);
        else if (ACTION_TOGGLE.equals(action)) svc.setAction(PlayerService.ACTION_TOGGLE);
        else if (ACTION_NEXT.equals(action))   svc.setAction(PlayerService.ACTION_NEXT);
        else return;
        PlayerService.startServiceCompat(context, svc);
    }
}
