/*
 * Thin adapter that forwards search and audio-URL lookup to BiliApi and exposes the same Referer
 * value.
 */
package com.elnetix.music;

import java.util.List;

final class BiliSource {
    static final String REFERER = BiliApi.REFERER;

    private BiliSource() {}

    static List<Song> search(String keyword, int offset)
            throws Exception {
        return BiliApi.search(keyword, offset);
    }

    static String url(String bvid) throws Exception {
        return BiliApi.audioUrl(bvid);
    }
}
