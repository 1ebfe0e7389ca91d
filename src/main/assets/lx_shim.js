/* 落雪 lx user_api 2.0 脚本的运行环境：globalThis.lx 与 ScriptSource 轮询的 window 全局。
 * 名称、版本、MD5 三个槽位由 ScriptSource.injectShim 填入；HTTP 与摘要走 _android 桥。 */
(function () {
    var w = window;
    var EV = { request: 'request', inited: 'inited', updateAlert: 'updateAlert' };
    w.__name = '__NAME__';
    w.__inited = ''; w.__musicUrl = ''; w.__handlers = {}; w.__lxQualitys = '';
    globalThis.EVENT_NAMES = EV;

    function utf8(s) { return new TextEncoder().encode(String(s)); }
    function hex(b) { var h = ''; for (var i = 0; i < b.length; i++) h += (b[i] < 16 ? '0' : '') + b[i].toString(16); return h; }
    function unhex(h) { var b = new Uint8Array(h.length >> 1); for (var i = 0; i < b.length; i++) b[i] = parseInt(h.substr(i * 2, 2), 16); return b; }
    function bin(b) { var s = ''; for (var i = 0; i < b.length; i++) s += String.fromCharCode(b[i]); return s; }
    function unbin(s) { return Uint8Array.from(s, function (c) { return c.charCodeAt(0) & 255; }); }

    var buffer = {
        from: function (d, enc) {
            if (typeof d !== 'string') return new Uint8Array(d);
            enc = String(enc || 'utf8').toLowerCase();
            if (enc === 'hex') return unhex(d);
            if (enc === 'base64') return unbin(atob(d));
            if (enc === 'binary' || enc === 'latin1') return unbin(d);
            return utf8(d);
        },
        bufToString: function (b, fmt) {
            b = new Uint8Array(b); fmt = String(fmt || 'utf8').toLowerCase();
            if (fmt === 'hex') return hex(b);
            if (fmt === 'base64') return btoa(bin(b));
            if (fmt === 'binary' || fmt === 'latin1') return bin(b);
            return new TextDecoder().decode(b);
        }
    };
    // 桥只提供摘要/HMAC（JsBridge.crypto），没有 AES/RSA
    function none(n) { return function () { throw new Error('lx_shim: ' + n + ' 不可用（宿主未提供）'); }; }
    var cryptoUtils = {
        md5: function (s) { return _android.crypto('MD5', hex(typeof s === 'string' ? utf8(s) : new Uint8Array(s)), ''); },
        randomBytes: function (n) { var b = new Uint8Array(n); crypto.getRandomValues(b); return b; },
        aesEncrypt: none('aesEncrypt'),
        rsaEncrypt: none('rsaEncrypt')
    };

    // request(url, options, callback(err, resp, body))：异步回调，返回取消函数
    function request(url, opts, cb) {
        var o = opts || {}, h = {}, body = o.body, stop = false, k;
        for (k in (o.headers || {})) h[k] = String(o.headers[k]);
        function ct(v) { for (var x in h) if (x.toLowerCase() === 'content-type') return; h['Content-Type'] = v; }
        if (o.form) {
            body = Object.keys(o.form).map(function (k) { return encodeURIComponent(k) + '=' + encodeURIComponent(o.form[k]); }).join('&');
            ct('application/x-www-form-urlencoded');
        } else if (body != null && typeof body === 'object') { body = JSON.stringify(body); ct('application/json'); }
        setTimeout(function () {
            if (stop || typeof cb !== 'function') return;
            var r = JSON.parse(_android.http(String(o.method || 'GET').toUpperCase(), url, JSON.stringify(h), body == null ? '' : String(body)));
            if (!r.status) return cb(new Error(r.err || 'request failed'), null, null);
            var b = r.body; try { b = JSON.parse(b); } catch (e) { }
            cb(null, { statusCode: r.status, headers: r.headers || {}, body: b }, b);
        }, 0);
        return function () { stop = true; };
    }

    function on(ev, fn) { w.__handlers[String(ev)] = fn; }
    // inited：整份数据存 __inited（JSON），各源 qualitys 合并存 __lxQualitys（逗号分隔）
    function send(ev, data) {
        if (String(ev) !== EV.inited) return;
        w.__inited = JSON.stringify(data || {});
        var qs = [], src = (data && data.sources) || {};
        for (var s in src) (src[s] && src[s].qualitys || []).forEach(function (q) { if (qs.indexOf(q) < 0) qs.push(q); });
        w.__lxQualitys = qs.join(',');
    }

    globalThis.lx = {
        version: '__VERSION__', env: 'mobile', EVENT_NAMES: EV,
        request: request, on: on, send: send,
        utils: { crypto: cryptoUtils, buffer: buffer },
        currentScriptInfo: { name: '__NAME__', md5: '__MD5__', rawScript: '' }
    };
})();
