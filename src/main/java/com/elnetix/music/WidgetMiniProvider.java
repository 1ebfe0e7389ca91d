package com.elnetix.music;

/**
 * 桌面挂件 Provider · 迷你档（一行：封面、歌名、播放键）。
 * WidgetUpdater 按类名后缀选档；重绘与按钮转发沿用 NiuWidgetProvider。
 */
public class WidgetMiniProvider extends NiuWidgetProvider {
}
