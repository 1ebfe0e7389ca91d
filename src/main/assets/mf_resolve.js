/* 取链模板（ScriptSource.resolveMfLocked 填槽位）：getMediaSource → window.__mfResult = {code:0,url} 或 {code<0,msg} */
(function () {
    function done(o) { window.__mfResult = JSON.stringify(o); }
    try {
        var m = window.module.exports, q = __QUALITY__;
        var item = { id: '__SID__', title: __TITLE__, artist: __ARTIST__, album: __ALBUM__, artwork: __COVER__,
            platform: __PLATFORM__, duration: __DURATION__ / 1000, qualities: __QUALITIES__ };
        // 插件未声明该码时，具体码按 Quality.normalize 的分级换成 MusicFree 档位
        var i = ['128k', '192k', '320k', 'flac', 'flac24bit', 'hires', 'master', 'atmos'].indexOf(q);
        if (i >= 0 && (m.supportedQualities || []).indexOf(q) < 0) q = i === 0 ? 'low' : i <= 2 ? 'standard' : i <= 4 ? 'high' : 'super';
        var p = __NEED_SEARCH__ ? window.__mfFind(m, __KW__, __WANT__, __DURATION__) : Promise.resolve(item);
        p.then(function (it) {
            if (!it) throw new Error('no-match');
            return m.getMediaSource(it, q);
        }).then(function (r) {
            var u = typeof r === 'string' ? r : (r && r.url);
            done(typeof u === 'string' && /^https?:\/\//.test(u) ? { code: 0, url: u } : { code: -1, msg: 'no-url' });
        }, function (e) { done({ code: -2, msg: window.__mfS(e && e.message || e) }); });
    } catch (e) { done({ code: -3, msg: window.__mfS(e && e.message || e) }); }
})();
