/**
 * @name 演示源
 * @version 1.0.0
 * Stand-in script source (a MusicFree-style plugin) served by the stub server at
 * https://scripts.example/musicfree/demo.js and listed by https://scripts.example/musicfree/sub.json.
 * It searches a few songs of its own and gives stream addresses on the same stand-in host.
 */
var songs = [
    { id: "demo-1", title: "晚风信笺", artist: "林间鹿", album: "纸船", duration: 214 },
    { id: "demo-2", title: "星河渡口", artist: "阿澈", album: "远航", duration: 198 },
    { id: "demo-3", title: "夏日汽水", artist: "橘子乐队", album: "气泡", duration: 185 }
];

module.exports = {
    platform: "演示源",
    version: "1.0.0",
    srcUrl: "https://scripts.example/musicfree/demo.js",
    supportedSearchType: ["music"],
    supportedQualities: ["128k", "320k"],
    search: async function (query, page, type) {
        var q = String(query || "").toLowerCase();
        var data = page > 1 ? [] : songs.filter(function (s) {
            return (s.title + " " + s.artist + " " + s.album).toLowerCase().indexOf(q) >= 0;
        }).map(function (s) {
            return { id: s.id, title: s.title, artist: s.artist, album: s.album, duration: s.duration,
                     artwork: "https://scripts.example/cover/" + s.id + ".png", platform: "演示源" };
        });
        return { isEnd: true, data: data };
    },
    getMediaSource: async function (musicItem, quality) {
        return { url: "https://scripts.example/media/" + musicItem.id + "-" + (quality || "128k") + ".mp3" };
    }
};
