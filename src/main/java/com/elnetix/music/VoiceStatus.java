/*
 * A key pair counts as set only when neither value is null or whitespace-only, and label turns
 * that into tappable status text.
 */
package com.elnetix.music;

/** 语音 Key 配置状态文案。 */
final class VoiceStatus {
  private VoiceStatus() {}

  static boolean configured(String keyId, String key) {
    return keyId != null && keyId.trim().length() > 0
        && key != null && key.trim().length() > 0;
  }

  static String label(String keyId, String key) {
    return configured(keyId, key) ? "已配置 · 点此修改" : "未配置 · 点此填写 Key";
  }
}
