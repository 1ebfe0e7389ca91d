package com.elnetix.music;

/**
 * 桌面挂件 Provider · 方块档（封面、歌名、歌手、进度与三个按钮）。
 * WidgetUpdater 按类名后缀选档；重绘与按钮转发沿用 NiuWidgetProvider。
 */
public class WidgetSquareProvider extends NiuWidgetProvider {
}
