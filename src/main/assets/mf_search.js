/* 搜歌模板（ScriptSource.searchOn 填槽位）：search → window.__mfSearch = [{id,title,artist,album,cover,duration(ms),platform,keys,sizes}]，出错为 {code<0,msg} */
(function () {
    var S = window.__mfS;
    function done(v) { window.__mfSearch = JSON.stringify(v); }
    try {
        Promise.resolve(window.module.exports.search(__KW__, __PAGE__, 'music')).then(function (r) {
            var d = (r && r.data) || [], out = [];
            for (var i = 0; i < d.length; i++) {
                var it = d[i]; if (!it) continue;
                var qs = it.qualities || {}, keys = Object.keys(qs), sizes = {};
                keys.forEach(function (k) { var n = Number(qs[k] && qs[k].size); if (n > 0) sizes[k] = n; });
                out.push({ id: S(it.id), title: S(it.title), artist: S(it.artist), album: S(it.album),
                    cover: S(it.artwork || it.cover), duration: Math.round((Number(it.duration) || 0) * 1000),
                    platform: S(it.platform), keys: keys, sizes: sizes });
            }
            done(out);
        }, function (e) { done({ code: -2, msg: S(e && e.message || e) }); });
    } catch (e) { done({ code: -3, msg: S(e && e.message || e) }); }
})();
