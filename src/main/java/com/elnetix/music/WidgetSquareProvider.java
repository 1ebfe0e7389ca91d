package com.elnetix.music;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * 桌面挂件 Provider · 方形档（封面、歌名歌手、进度、三键）。
 * WidgetUpdater 按类名后缀选档，按钮广播统一发给 NiuWidgetProvider，这里只负责触发重绘。
 */
public class WidgetSquareProvider extends AppWidgetProvider {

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
}
