/* MusicFree 插件的宿主环境。ScriptSource 已先建 window.module = {exports:{}}；
 * 这里补 exports / require（axios、crypto-js、he），以及取链/搜歌/清晰度模板共用的小函数。
 * 其余模块（如 cheerio）不提供：require 返回的替身一被调用即抛出明确的错误。 */
(function () {
    var w = window;
    function miss(what) {
        var f = function () { throw new Error('mf_shim: ' + what + ' 不可用（宿主未提供）'); };
        return new Proxy(f, { get: function (t, k) { return (typeof k === 'symbol' || k === 'then' || k === '__esModule') ? undefined : miss(what + '.' + k); } });
    }
    function limited(name, obj) {
        var p = new Proxy(obj, { get: function (t, k) { return (k in t || typeof k === 'symbol' || k === 'then' || k === '__esModule') ? t[k] : miss(name + '.' + k); } });
        obj.default = p;
        return p;
    }
    function utf8(s) { return new TextEncoder().encode(String(s)); }
    function hex(b) { var h = ''; for (var i = 0; i < b.length; i++) h += (b[i] < 16 ? '0' : '') + b[i].toString(16); return h; }
    function unhex(h) { var b = new Uint8Array(h.length >> 1); for (var i = 0; i < b.length; i++) b[i] = parseInt(h.substr(i * 2, 2), 16); return b; }
    function ct(h, v) { for (var x in h) if (x.toLowerCase() === 'content-type') return; h['Content-Type'] = v; }

    // axios：经 _android.http 同步请求，Promise 给出 {data, status, headers}；非 2xx 按 axios 习惯 reject
    var axios = function (c) { return axios.request(c); };
    axios.request = function (c) {
        c = c || {};
        var url = c.url || '', p = c.params || {}, h = {}, body = c.data, k;
        var qs = Object.keys(p).filter(function (k) { return p[k] != null; })
            .map(function (k) { return encodeURIComponent(k) + '=' + encodeURIComponent(p[k]); }).join('&');
        if (qs) url += (url.indexOf('?') < 0 ? '?' : '&') + qs;
        for (k in (c.headers || {})) h[k] = String(c.headers[k]);
        if (body != null && typeof body === 'object') { body = JSON.stringify(body); ct(h, 'application/json'); }
        else if (typeof body === 'string') ct(h, 'application/x-www-form-urlencoded');
        return new Promise(function (res, rej) {
            var r = JSON.parse(_android.http(String(c.method || 'GET').toUpperCase(), url, JSON.stringify(h), body == null ? '' : String(body)));
            var d = r.body; try { d = JSON.parse(d); } catch (e) { }
            var out = { data: d, status: r.status, headers: r.headers || {} };
            if (r.status >= 200 && r.status < 300) return res(out);
            var err = new Error(r.err || ('Request failed with status code ' + r.status)); err.response = out; rej(err);
        });
    };
    axios.get = function (url, c) { return axios.request(Object.assign({}, c, { url: url, method: 'GET' })); };
    axios.post = function (url, data, c) { return axios.request(Object.assign({}, c, { url: url, method: 'POST', data: data })); };

    // crypto-js：只有桥提供的摘要/HMAC（JsBridge.crypto 以 hex 进出）
    function WA(h) { this.hex = h; }
    var Hex = { stringify: function (a) { return a.hex; }, parse: function (s) { return new WA(String(s)); } };
    var Utf8 = { stringify: function (a) { return new TextDecoder().decode(unhex(a.hex)); }, parse: function (s) { return new WA(hex(utf8(s))); } };
    var Base64 = {
        stringify: function (a) { var b = unhex(a.hex), s = ''; for (var i = 0; i < b.length; i++) s += String.fromCharCode(b[i]); return btoa(s); },
        parse: function (s) { return new WA(hex(Uint8Array.from(atob(s), function (c) { return c.charCodeAt(0); }))); }
    };
    WA.prototype.toString = function (enc) { return (enc || Hex).stringify(this); };
    function raw(x) { return x instanceof WA ? x.hex : Utf8.parse(x).hex; }
    function hash(alg) { return function (m) { return new WA(_android.crypto(alg, raw(m), '')); }; }
    function hmac(alg) { return function (m, key) { return new WA(_android.crypto(alg, raw(m), raw(key))); }; }
    var CryptoJS = {
        MD5: hash('MD5'), SHA1: hash('SHA1'), SHA256: hash('SHA256'), SHA512: hash('SHA512'),
        HmacMD5: hmac('HmacMD5'), HmacSHA1: hmac('HmacSHA1'), HmacSHA256: hmac('HmacSHA256'), HmacSHA512: hmac('HmacSHA512'),
        enc: { Hex: Hex, Utf8: Utf8, Base64: Base64 }
    };

    // he：数字实体与常见命名实体
    var ENT = { amp: '&', lt: '<', gt: '>', quot: '"', apos: "'", nbsp: '\u00a0' };
    var he = {
        decode: function (s) {
            return String(s).replace(/&(#[xX][0-9a-fA-F]+|#\d+|[a-zA-Z]+);/g, function (m, e) {
                if (e.charAt(0) !== '#') return ENT.hasOwnProperty(e) ? ENT[e] : m;
                var c = /^#[xX]/.test(e) ? parseInt(e.slice(2), 16) : parseInt(e.slice(1), 10);
                return c > 0 && c < 0x110000 ? String.fromCodePoint(c) : m;
            });
        },
        encode: function (s) { return String(s).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; }); }
    };

    var mods = { 'axios': limited('axios', axios), 'crypto-js': limited('crypto-js', CryptoJS), 'he': limited('he', he) };
    w.require = function (n) { return mods[n] || miss('模块 "' + n + '"'); };
    w.exports = w.module.exports;
    w.__mfShimReady = true;

    // 模板共用：结果字段去掉换行（ScriptSource.unquote 会把 \n 还原成裸换行，JSON 解析随之失败）
    w.__mfS = function (x) { return String(x == null ? '' : x).replace(/[\r\n]+/g, ' '); };
    // 在插件里按关键词搜，挑标题相同（时长最近）的一条，否则第一条；无结果 → null
    w.__mfFind = function (m, kw, want, durMs) {
        return Promise.resolve(m.search(kw, 1, 'music')).then(function (r) {
            var d = (r && r.data) || [], best = null, bd = Infinity;
            var n = function (s) { return String(s || '').toLowerCase().replace(/\s+/g, ''); };
            for (var i = 0; i < d.length; i++) {
                if (!d[i] || n(d[i].title) !== n(want)) continue;
                var dd = durMs > 0 ? Math.abs((Number(d[i].duration) || 0) * 1000 - durMs) : 0;
                if (dd < bd) { best = d[i]; bd = dd; }
            }
            return best || d[0] || null;
        });
    };
})();
