/* 清晰度模板（ScriptSource.probeOn 填槽位）：逐档 getMediaSource → window.__mfQualities = {items:[{q,url,size}]}，
 * 3.5 秒内（ScriptSource 只等 4 秒）有多少给多少。 */
(function () {
    var item = __ITEM__, keys = __KEYS__, sizes = __SIZES__, got = [], fin = false;
    function done() { if (!fin) { fin = true; window.__mfQualities = JSON.stringify({ items: got }); } }
    setTimeout(done, 3500);
    try {
        var m = window.module.exports;
        var p = __NEED_SEARCH__ ? window.__mfFind(m, __KW__, __WANT__, item.duration * 1000) : Promise.resolve(item);
        p.then(function (it) {
            if (!it) return done();
            var own = Object.keys(it.qualities || {});
            var ks = (__NEED_SEARCH__ && own.length) ? own : keys.length ? keys : own.length ? own : (m.supportedQualities || []);
            return Promise.all(ks.map(function (k) {
                return Promise.resolve(m.getMediaSource(it, k)).then(function (r) {
                    var u = typeof r === 'string' ? r : (r && r.url);
                    if (typeof u !== 'string' || !/^https?:\/\//.test(u)) return;
                    var q = (it.qualities || {})[k];
                    got.push({ q: k, url: u, size: sizes[k] || Number(q && q.size) || 0 });
                }, function () { });
            })).then(done);
        }).then(null, done);
    } catch (e) { done(); }
})();
