/*
 * Handles voice search in the order ASR configuration, microphone permission, recording,
 * recognition, search. start checks configuration and permission; when permission must be
 * requested, recording resumes through onPermission. record shows a dialog that cannot be
 * cancelled, whose Stop button sets stop. A worker thread collects PCM until stop, a byte cap or a
 * time cap, then posts to recognize on the main thread. recognize closes the dialog and sends the
 * audio to Asr with cb, which fills the keyword box and searches. recording blocks a second
 * session until recognize clears it.
 */
package com.elnetix.music;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.ByteArrayOutputStream;

/**
 * 语音搜索：麦克风授权 → 录 16kHz 单声道 16bit PCM（最多几秒，可提前停止）→ Asr.recognize → 填入搜索框并搜索。
 */
final class VoiceSearch {
    /**
     * The request code that onPermission matches against the result of requestPermissions.
     */
    static final int REQ_MIC = 7301;
    static final int RATE = 16000;
    private static final int MAX_MS = 6000;          // 最长录音时长

    private final MainActivity a;
    /**
     * Both flags are volatile because they are set on the main thread and read by the worker.
     */
    private volatile boolean recording, stop;
    AlertDialog dlg;

    VoiceSearch(MainActivity a) { this.a = a; }

    void start() {
        if (recording) return;
        // 未填 Key：不录音，直接给出 Asr 自己的提示（无 Key 时它同步回调 onError）
        if (!Asr.configured(a)) { Asr.recognize(a, new byte[0], RATE, cb); return; }
        // Runtime permission applies only on API 23 and above. After the request, this method
        // returns and recording waits for onPermission.
        if (Build.VERSION.SDK_INT >= 23 && a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
            return;
        }
        record();
    }

    void onPermission(int req, int[] grants) {
        if (req != REQ_MIC) return;
        // A denial or an empty grants array only shows a toast.
        if (grants != null && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) record();
        else a.toast("需要麦克风权限才能语音搜索");
    }

    private void record() {
        recording = true; stop = false;
        dlg = SkinDialog.builder(a).setTitle("正在聆听…").setMessage("请说出歌名或歌手，说完点「停止」")
                .setCancelable(false)
                .setPositiveButton("停止", (d, w) -> stop = true)
                .show();
        a.worker.execute(new Runnable() {
            @Override public void run() {
                byte[] pcm = null; String err = null;
                AudioRecord rec = null;
                try {
                    int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // RATE / 5 * 2 = 6400 bytes, which is 3200 16-bit samples, or 200 ms at 16
                    // kHz.
                    int buf = Math.max(min, RATE / 5 * 2);   // 至少 200ms
                    rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf);
                    if (rec.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("麦克风不可用");
                    rec.startRecording();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[buf];
                    // max = 16000 * 2 * 6000 / 1000 = 192000 bytes of audio. end allows one extra
                    // second of wall-clock time as a second limit in case reads stall.
                    int max = RATE * 2 * MAX_MS / 1000;
                    long end = System.currentTimeMillis() + MAX_MS + 1000;
                    while (!stop && out.size() < max && System.currentTimeMillis() < end) {
                        // Each read is capped at the bytes still allowed, so the output never goes
                        // past max.
                        int n = rec.read(b, 0, Math.min(b.length, max - out.size()));
                        if (n < 0) throw new IllegalStateException("录音失败（" + n + "）");
                        out.write(b, 0, n);
                    }
                    pcm = out.toByteArray();
                } catch (Throwable t) {
                    err = t.getMessage() != null ? t.getMessage() : t.toString();
                } finally {
                    // stop() can throw if recording never started, so it is guarded; release()
                    // always runs.
                    if (rec != null) { try { rec.stop(); } catch (Throwable ignored) {} rec.release(); }
                }
                final byte[] res = pcm; final String fail = err;
                // The result is posted to main because recognize touches the dialog and the views.
                a.main.post(new Runnable() { @Override public void run() { recognize(res, fail); } });
            }
        });
    }

    private void recognize(byte[] pcm, String err) {
        recording = false;
        if (dlg != null) { try { dlg.dismiss(); } catch (Throwable ignored) {} dlg = null; }
        // Nothing more happens once the activity is finishing, including no toast.
        if (a.isFinishing()) return;
        if (err != null || pcm == null || pcm.length == 0) { a.toast("录音失败：" + (err != null ? err : "没有录到声音")); return; }
        a.tvStatus.setText("正在识别…");
        Asr.recognize(a, pcm, RATE, cb);
    }

    private final Asr.Cb cb = new Asr.Cb() {
        @Override public void onResult(String text) {
            // Only trailing punctuation and whitespace are stripped. Example: "晴天。" becomes "晴天".
            String kw = text.replaceAll("[。，！？.,!?\\s]+$", "");   // 去掉识别结果末尾的标点
            a.etKeyword.setText(kw);
            a.search(kw);
        }
        @Override public void onError(String err) {
            a.tvStatus.setText(err);
            a.toast(err);
        }
    };
}
