/*
 * Hosts the whole interface and connects it to the bound playback service. onCreate() sets up
 * skin, preferences and system-bar padding, and start() then runs once the agreement is accepted:
 * stores, binding of views and the service, the home page and a first recommendation batch. All
 * pages share one list, shown, which setList() refills; background work runs on worker and posts
 * back through main, and keyword checks drop stale searches. Service changes reach the views
 * through onStateChanged() and refreshPlayer(), while a 500 ms tick loop drives progress, the mini
 * bar, spectrum and lyrics. LocalPage and LyricPanel receive this activity and use its fields
 * directly.
 */
package com.elnetix.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 唯一的界面：发现 / 收藏 / 历史 / 本地 / 我的 五页，播放面板、迷你条与歌词层。
 * 协议未同意前只显示协议弹窗，其余一概不启动。
 */
public class MainActivity extends Activity implements PlayerService.Listener, Downloader.Listener {

    /**
     * Page indices; they also index the nav id arrays and the titles array in showPage(), so the
     * orders must stay the same.
     */
    static final int PAGE_HOME = 0, PAGE_FAV = 1, PAGE_HIST = 2, PAGE_LOCAL = 3, PAGE_MINE = 4;
    /**
     * Source keys in the same order as the source tab ids in bindViews() and selectSource().
     */
    static final String[] SOURCES = { "all", "netease", "qq", "kugou", "bili" };
    /**
     * Indexed by the mode value that the service returns from getMode() and cycleMode().
     */
    private static final int[] MODE_LABELS = { R.string.mode_order, R.string.mode_single, R.string.mode_random };

    /**
     * Background tasks post their results here so views are only touched on the main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Cached pool: searches, scans, fetches and lyric loads each run as a separate task and may
     * overlap.
     */
    final ExecutorService worker = Executors.newCachedThreadPool();
    SkinManager sm;
    Skin skin;
    SharedPreferences cfg;
    /**
     * Null until the service is bound and again after disconnect; callers check it before use.
     */
    PlayerService svc;
    /**
     * started makes start() run once, and gates the back-press overlay check and the cleanup in
     * onDestroy().
     */
    boolean land, started;

    int page = PAGE_HOME;
    String source = "all";
    String lastKeyword = null;            // 有关键词时首页显示搜索结果
    /**
     * The single list behind the adapter; setList() refills it in place.
     */
    final List<Song> shown = new ArrayList<Song>();
    List<Song> searchResults = new ArrayList<Song>();
    List<Song> homeBatch = new ArrayList<Song>();
    SongAdapter adapter;
    /**
     * Key of the last song added to history, so a song is recorded once when it starts playing
     * rather than on every refresh.
     */
    private String historyKey = null;

    EditText etKeyword;
    TextView tvStatus, tvEmpty, pageTitle, pageCount, pageAction;
    TextView tvTitle, tvArtist, tvBadge, tvCur, tvTotal, btnMode, btnFav, btnDownload, btnFloat, btnLyric;
    TextView miniTitle, miniArtist;
    ImageView btnPlay, miniPlay, miniCover;
    VinylDiscView ivCover;
    DotSeekBar seekBar;
    SpectrumView spectrumView, spectrumLeft, spectrumRight;
    AmbientBackground ambient;
    ListView lvSongs;
    RefreshLayout refreshLayout;
    View homeHeader, miniBar, miniFill, playerSheet, minePage;
    LinearLayout llHot, subBox, dailyLine;
    /**
     * True while the seek bar is dragged, so the tick loop does not overwrite the dragged
     * position.
     */
    private boolean seeking;
    LyricPanel lyricPanel;
    LocalPage localPage;
    SongMenu songMenu;
    MinePage mine;
    VoiceSearch voice;
    SubscriptionCards subs;
    /**
     * Key of the song whose cover and lyrics were last loaded; the empty string stands for no
     * song.
     */
    private String coverKey = "";

    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) {
            svc = ((PlayerService.LocalBinder) b).getService();
            svc.setListener(MainActivity.this);
            svc.setRefillProvider(new PlayerService.RefillProvider() {
                // Gives the service a fresh hot-list batch of 20 whenever it asks for a refill.
                @Override public List<Song> refillBatch() { return DouyinHot.fetch(20); }
            });
            // The last session is restored once the service is bound, before the first refresh of
            // the player views.
            restoreLastSession();
            onStateChanged();
        }
        // Clearing svc makes the null checks elsewhere skip service calls.
        @Override public void onServiceDisconnected(ComponentName n) { svc = null; }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenderHealth.begin();
        sm = SkinManager.init(this);
        skin = sm.skin();
        cfg = getSharedPreferences("cfg", MODE_PRIVATE);
        ImmersiveBars.apply(this);
        setContentView(R.layout.activity_main);
        // 内容铺在系统栏下：顶部让出状态栏，底部沉浸时让出导航栏
        int top = ImmersiveBars.statusBarHeight(this);
        int bottom = ImmersiveBars.bottomImmersiveEnabled(this) ? ImmersiveBars.navigationBarHeight(this) : 0;
        // The nav rail's parent, the player sheet and the lyric overlay get the bar padding.
        for (View v : new View[] { (View) findViewById(R.id.navRail).getParent(), findViewById(R.id.playerSheet), findViewById(R.id.lyricOverlay) }) {
            ImmersiveBars.padTop(v, top);
            ImmersiveBars.padBottom(v, bottom);
        }
        RenderHealth.contentView();
        // Read once here; bindViews() and LyricPanel choose their layouts from it.
        land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // 未同意协议：只弹协议，同意后才启动其余部分；不同意由 Agreement 退出
        if (!Agreement.showIfNeeded(this, new Runnable() { @Override public void run() { start(); } })) start();
    }

    /** 协议已同意后的启动链。 */
    void start() {
        // Guards against a second run, for example if the agreement callback fires after start()
        // already ran.
        if (started) return;
        started = true;
        Store.init(this);
        DownloadStore.init(this);
        Downloader.init(this);
        Downloader.get().setListener(this);
        ScriptSources.apply(this);
        bindViews();
        Intent it = new Intent(this, PlayerService.class);
        // A failing startService is ignored; bindService with BIND_AUTO_CREATE still creates the
        // service for the binding.
        try { startService(it); } catch (Throwable ignored) {}
        bindService(it, conn, BIND_AUTO_CREATE);
        // The home page is drawn before the service is bound, so no playing row is highlighted
        // until refreshPlayer() runs.
        showPage(PAGE_HOME);
        loadBatch();
        // When the remote config arrives, it shows the update prompt and may enable stats with the
        // fetched key.
        RemoteConfig.fetch(this, new Runnable() {
            @Override public void run() {
                UpdateManager.show(MainActivity.this, RemoteConfig.get());
                UmengStats.tryEnable(MainActivity.this, RemoteConfig.appKey());
            }
        });
        RenderHealth.launchFlow();
        main.post(new Runnable() { @Override public void run() { DebugLog.markReady(); } });
        // Starts the progress loop, which reschedules itself until onDestroy() removes it.
        main.post(tick);
    }

    // ===== 视图 =====
    private void bindViews() {
        ambient = findViewById(R.id.ambient);
        ambient.setSkin(skin);
        etKeyword = findViewById(R.id.etKeyword);
        tvStatus = findViewById(R.id.tvStatus);
        tvEmpty = findViewById(R.id.tvEmpty);
        pageTitle = findViewById(R.id.pageTitle);
        pageCount = findViewById(R.id.pageCount);
        pageAction = findViewById(R.id.pageAction);
        tvTitle = findViewById(R.id.tvTitle);
        tvArtist = findViewById(R.id.tvArtist);
        tvBadge = findViewById(R.id.tvBadge);
        tvCur = findViewById(R.id.tvCur);
        tvTotal = findViewById(R.id.tvTotal);
        btnMode = findViewById(R.id.btnMode);
        btnFav = findViewById(R.id.btnFav);
        btnDownload = findViewById(R.id.btnDownload);
        btnFloat = findViewById(R.id.btnFloat);
        btnLyric = findViewById(R.id.btnLyric);
        btnPlay = findViewById(R.id.btnPlay);
        ivCover = findViewById(R.id.ivCover);
        seekBar = findViewById(R.id.seekBar);
        spectrumView = findViewById(R.id.spectrumView);
        spectrumLeft = findViewById(R.id.spectrumLeft);
        spectrumRight = findViewById(R.id.spectrumRight);
        miniBar = findViewById(R.id.miniBar);
        miniTitle = findViewById(R.id.miniTitle);
        miniArtist = findViewById(R.id.miniArtist);
        miniCover = findViewById(R.id.miniCover);
        miniPlay = findViewById(R.id.miniPlay);
        miniFill = findViewById(R.id.miniFill);
        playerSheet = findViewById(R.id.playerSheet);
        minePage = findViewById(R.id.minePage);
        lvSongs = findViewById(R.id.lvSongs);
        refreshLayout = findViewById(R.id.refreshLayout);

        // 横屏：导航栏在左，播放面板与曲库并排；竖屏：播放面板放进底部弹出的播放页
        View panel = findViewById(R.id.playerPanel);
        // In landscape, the rail and the side player box are shown and the mini bar is hidden; in
        // portrait, the player panel is moved into the sheet's stage.
        if (land) {
            findViewById(R.id.navRail).setVisibility(View.VISIBLE);
            findViewById(R.id.bottomNav).setVisibility(View.GONE);
            findViewById(R.id.land_player_box).setVisibility(View.VISIBLE);
            findViewById(R.id.landSplitHandle).setVisibility(View.VISIBLE);
            miniBar.setVisibility(View.GONE);
        } else {
            ((ViewGroup) panel.getParent()).removeView(panel);
            ((FrameLayout) findViewById(R.id.sheetStage)).addView(panel);
        }
        spectrumView.setColors(skin.accent, skin.accentAlt);
        spectrumLeft.setVertical(true, false);
        spectrumRight.setVertical(true, true);
        spectrumLeft.setColors(skin.accent, skin.accentAlt);
        spectrumRight.setColors(skin.accent, skin.accentAlt);
        applySpectrumStyle();
        ivCover.setSkin(skin.accent);
        seekBar.applySkin(skin.track, skin.accent, skin.onAccent);

        int[][] nav = {
            { R.id.navHome, R.id.navFav, R.id.navHist, R.id.navLocal, R.id.navMine },
            { R.id.railHome, R.id.railFav, R.id.railHist, R.id.railLocal, R.id.railMine } };
        // The bottom bar and the rail each have five buttons; button i opens page i.
        for (int[] row : nav) for (int i = 0; i < row.length; i++) {
            final int p = i;
            findViewById(row[i]).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showPage(p); }
            });
        }

        // The header is wrapped in a FrameLayout, so hiding homeHeader collapses it while the list
        // keeps its header row.
        homeHeader = LayoutInflater.from(this).inflate(R.layout.view_home_header, lvSongs, false);
        FrameLayout headerWrap = new FrameLayout(this);
        headerWrap.addView(homeHeader);
        // Not selectable, so taps on the header never reach onItemClick.
        lvSongs.addHeaderView(headerWrap, null, false);
        ViewGroup dailyHost = homeHeader.findViewById(R.id.dailyHost);
        View dailyRow = LayoutInflater.from(this).inflate(R.layout.view_daily_row, dailyHost, false);
        dailyHost.addView(dailyRow);
        // Landscape shows the daily row's land variant and hides the portrait scroll and
        // subscription box; subBox and dailyLine then point at the land views.
        if (land) {
            dailyRow.findViewWithTag("land").setVisibility(View.VISIBLE);
            homeHeader.findViewById(R.id.dailyScroll).setVisibility(View.GONE);
            ((View) homeHeader.findViewById(R.id.subBox).getParent()).setVisibility(View.GONE);
        }
        llHot = homeHeader.findViewById(R.id.llHot);
        subBox = land ? dailyRow.findViewById(R.id.subBoxLand) : homeHeader.findViewById(R.id.subBox);
        dailyLine = land ? dailyRow.findViewById(R.id.dailyLineLand) : homeHeader.findViewById(R.id.dailyLine);
        applySkin(findViewById(android.R.id.content));
        applySkin(homeHeader);
        etKeyword.setHintTextColor(skin.textSec);
        ((TextView) findViewById(R.id.btnSearch)).setTextColor(skin.onAccent);
        for (int id : new int[] { R.id.btnPrev, R.id.btnNext, R.id.miniNext, R.id.btnClear, R.id.btnVoice })
            ((ImageView) findViewById(id)).setColorFilter(skin.textPri);
        miniPlay.setColorFilter(skin.accent);

        adapter = new SongAdapter(this, shown);
        lvSongs.setAdapter(adapter);
        lvSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                Object o = p.getItemAtPosition(pos);
                // Plays a copy of the visible list from the tapped song; getItemAtPosition
                // accounts for the header, and non-Song items are ignored.
                if (o instanceof Song) playList(new ArrayList<Song>(shown), shown.indexOf(o));
            }
        });
        lvSongs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                Object o = p.getItemAtPosition(pos);
                if (o instanceof Song) songMenu.show((Song) o);
                // Consumes the long press only when a song menu was opened.
                return o instanceof Song;
            }
        });
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // Per-page refresh: local rescans, home repeats the last search or loads a new
                // batch, and other pages redraw and stop the spinner at once.
                if (page == PAGE_LOCAL) localPage.rescan();
                else if (page == PAGE_HOME && lastKeyword != null) search(lastKeyword);
                else if (page == PAGE_HOME) loadBatch();
                else { showPage(page); refreshLayout.stopRefresh(); }
            }
        });

        // 搜索
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { search(etKeyword.getText().toString()); }
        });
        etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                // Accepts the IME search action or any key event (non-null e); other editor
                // actions pass through.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && e == null) return false;
                search(etKeyword.getText().toString());
                return true;
            }
        });
        findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                etKeyword.setText("");
                // Clearing drops the keyword, so showPage() shows the header and the
                // recommendation batch again.
                lastKeyword = null;
                showPage(PAGE_HOME);
            }
        });
        findViewById(R.id.btnVoice).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onVoiceTap(); }
        });
        int[] tabs = { R.id.tvSrcAll, R.id.tvSrcNetease, R.id.tvSrcQq, R.id.tvSrcKugou, R.id.tvSrcBili };
        for (int i = 0; i < tabs.length; i++) {
            final String key = SOURCES[i];
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { selectSource(key); }
            });
        }
        // Highlights the initial tab and passes the key to the hot-list source.
        selectSource(source);
        bindHomeHeader(dailyRow);

        // 播放控制
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override public void onClick(View v) { if (svc != null) svc.toggle(); }
        };
        View.OnClickListener next = new View.OnClickListener() {
            @Override public void onClick(View v) { if (svc != null) svc.next(); }
        };
        btnPlay.setOnClickListener(toggle);
        miniPlay.setOnClickListener(toggle);
        findViewById(R.id.btnNext).setOnClickListener(next);
        findViewById(R.id.miniNext).setOnClickListener(next);
        findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (svc != null) svc.prev(); }
        });
        btnMode.setOnClickListener(new View.OnClickListener() {
            // cycleMode() returns the new mode, which indexes the label array.
            @Override public void onClick(View v) { if (svc != null) btnMode.setText(MODE_LABELS[svc.cycleMode()]); }
        });
        btnFav.setOnClickListener(new View.OnClickListener() {
            // 经由服务切换：通知栏的心形与按钮同步
            @Override public void onClick(View v) { sendToService(PlayerService.ACTION_FAV); }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Progress is in thousandths of the duration; while dragging, the label follows
                // the thumb, so 200 000 ms at 250 shows 00:50.
                if (user && svc != null) tvCur.setText(fmt((long) svc.getDuration() * p / 1000));
            }
            @Override public void onStartTrackingTouch(SeekBar s) { seeking = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                seeking = false;
                // The long cast keeps duration × progress from overflowing int for tracks longer
                // than about 35 minutes.
                if (svc != null) svc.seekTo((int) ((long) svc.getDuration() * s.getProgress() / 1000));
            }
        });
        miniBar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { playerSheet.setVisibility(View.VISIBLE); }
        });
        findViewById(R.id.sheetClose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { playerSheet.setVisibility(View.GONE); }
        });
        btnFloat.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleFloat(); }
        });
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (svc != null && svc.getCurrent() != null) songMenu.download(svc.getCurrent()); }
        });
        // Helper pages are created last, after every view they look up has been bound.
        songMenu = new SongMenu(this);
        localPage = new LocalPage(this);
        voice = new VoiceSearch(this);
        lyricPanel = new LyricPanel(this);
        mine = new MinePage(this);
    }

    private void bindHomeHeader(View dailyRow) {
        for (final String w : getResources().getStringArray(R.array.hot_words)) {
            TextView chip = chip(w);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { etKeyword.setText(w); search(w); }
            });
            llHot.addView(chip);
        }
        View.OnClickListener daily = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Plays a copy of the batch from the first song; with no batch loaded it only
                // shows a toast.
                if (homeBatch.isEmpty()) toast(getString(R.string.mini_nothing));
                else playList(new ArrayList<Song>(homeBatch), 0);
            }
        };
        dailyRow.findViewById(R.id.dailyCard).setOnClickListener(daily);
        dailyRow.findViewById(R.id.dailyPlay).setOnClickListener(daily);
        View.OnClickListener station = new View.OnClickListener() {
            @Override public void onClick(View v) { startStation(); }
        };
        dailyRow.findViewById(R.id.dyCard).setOnClickListener(station);
        dailyRow.findViewById(R.id.dyPlay).setOnClickListener(station);
        homeHeader.findViewById(R.id.tvHomeMore).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { loadBatch(); }
        });
        subs = new SubscriptionCards(this);
        // Subscription cards are drawn once here, as part of the header.
        subs.render();
    }

    /** 布局里是默认皮肤的颜色：root 之下的文字与控件换成当前皮肤的。 */
    void applySkin(View root) {
        // Called for both the content root and the home header, so each id is looked up under
        // whichever root holds it.
        skinTexts(root);
        int[] tools = { R.id.btnLyric, R.id.btnFloat, R.id.btnDownload, R.id.btnMode, R.id.btnFav, R.id.pageAction, R.id.sheetClose,
            R.id.tvHomeMore, R.id.dailyPlay, R.id.dyPlay, R.id.subPlay, R.id.tvLyricClose, R.id.btnLyricMinus, R.id.btnLyricPlus,
            R.id.btnLyricReset, R.id.btnLyricSwitch };
        for (int id : tools) sm.bg(root.findViewById(id), sm.surfaceAlt());
        for (int id : new int[] { R.id.btnPrev, R.id.btnNext, R.id.miniPlay, R.id.miniNext }) sm.bg(root.findViewById(id), sm.ctrlCircle());
        for (int id : new int[] { R.id.miniBar, R.id.dailyCard, R.id.dyCard }) sm.bg(root.findViewById(id), sm.card());
        sm.bg(root.findViewById(R.id.brandDot), sm.brandDot());
        sm.bg(root.findViewById(R.id.searchRow), sm.input());
        sm.bg(root.findViewById(R.id.btnSearch), sm.primary());
        sm.bg(root.findViewById(R.id.btnPlay), sm.playCircle());
        sm.bg(root.findViewById(R.id.tvBadge), sm.solid(SkinManager.alpha(skin.accent, 0.14f), 999, 0, 0));
        sm.bg(root.findViewById(R.id.playerSheet), sm.linear(skin.bgTop, skin.bgBottom, 0, 0, 0));
        sm.bg(root.findViewById(R.id.landSplitHandle), sm.divider());
        sm.bg(root.findViewById(R.id.miniTrack), sm.solid(skin.track, 0, 0, 0));
        sm.bg(root.findViewById(R.id.miniFill), sm.solid(skin.accent, 0, 0, 0));
    }

    /**
     * Walks the tree depth-first and recolours text whose colour equals the layout's primary,
     * secondary or accent resource colour; any other colour is left alone.
     */
    private void skinTexts(View v) {
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) skinTexts(((ViewGroup) v).getChildAt(i));
        if (!(v instanceof TextView)) return;
        TextView t = (TextView) v;
        int c = t.getCurrentTextColor();
        if (c == getResources().getColor(R.color.text_primary)) t.setTextColor(skin.textPri);
        else if (c == getResources().getColor(R.color.text_secondary)) t.setTextColor(skin.textSec);
        else if (c == getResources().getColor(R.color.accent)) t.setTextColor(skin.accent);
    }

    /**
     * Shared chip style for hot words, batch titles and local categories; the right margin spaces
     * chips in a row.
     */
    TextView chip(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(skin.textPri);
        t.setPadding(sm.dp(12), sm.dp(5), sm.dp(12), sm.dp(5));
        sm.bg(t, sm.chip());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, sm.dp(6), 0);
        t.setLayoutParams(lp);
        return t;
    }

    // ===== 页面 =====
    void showPage(int p) {
        // page is set first, because setList() and LocalPage read it while the page is drawn.
        page = p;
        int[] navIds = { R.id.navHome, R.id.navFav, R.id.navHist, R.id.navLocal, R.id.navMine };
        int[] labels = { R.id.navHomeLabel, R.id.navFavLabel, R.id.navHistLabel, R.id.navLocalLabel, R.id.navMineLabel };
        int[] railLabels = { R.id.railHomeLabel, R.id.railFavLabel, R.id.railHistLabel, R.id.railLocalLabel, R.id.railMineLabel };
        for (int i = 0; i < navIds.length; i++) {
            int c = i == p ? skin.accent : skin.textSec;
            ((TextView) findViewById(labels[i])).setTextColor(c);
            ((TextView) findViewById(railLabels[i])).setTextColor(c);
        }
        boolean home = p == PAGE_HOME, mine = p == PAGE_MINE;
        findViewById(R.id.searchRow).setVisibility(home ? View.VISIBLE : View.GONE);
        findViewById(R.id.srcScroll).setVisibility(home ? View.VISIBLE : View.GONE);
        findViewById(R.id.pageHead).setVisibility(home ? View.GONE : View.VISIBLE);
        findViewById(R.id.catScroll).setVisibility(p == PAGE_LOCAL ? View.VISIBLE : View.GONE);
        tvStatus.setVisibility(mine ? View.GONE : View.VISIBLE);
        refreshLayout.setVisibility(mine ? View.GONE : View.VISIBLE);
        minePage.setVisibility(mine ? View.VISIBLE : View.GONE);
        // The header shows only on home without an active search.
        homeHeader.setVisibility(home && lastKeyword == null ? View.VISIBLE : View.GONE);
        // Hidden on every switch; history and local turn it back on through pageAction().
        pageAction.setVisibility(View.GONE);
        adapter.setHideLocalBadge(p == PAGE_LOCAL);
        int[] titles = { R.string.nav_discover, R.string.page_fav, R.string.page_hist, R.string.page_local, R.string.nav_mine };
        pageTitle.setText(titles[p]);
        // Home shows either the search results or the batch. Favorites and history pass through
        // SongOwner.sanitize with the enabled script URLs. Local delegates to LocalPage, and the
        // mine page has no list.
        if (home) setList(lastKeyword != null ? searchResults : homeBatch);
        else if (p == PAGE_FAV) setList(SongOwner.sanitize(Store.favorites(), ScriptSource.get().enabledUrls()));
        else if (p == PAGE_HIST) {
            setList(SongOwner.sanitize(Store.history(), ScriptSource.get().enabledUrls()));
            pageAction(R.string.page_clear, new Runnable() { @Override public void run() { confirmClearHistory(); } });
        } else if (p == PAGE_LOCAL) localPage.show();
        else { tvEmpty.setVisibility(View.GONE); pageCount.setText(""); }
    }

    /**
     * Replaces any earlier click handler, so one view serves every page.
     */
    void pageAction(int text, final Runnable r) {
        pageAction.setVisibility(View.VISIBLE);
        pageAction.setText(text);
        pageAction.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { r.run(); } });
    }

    void setList(List<Song> songs) {
        shown.clear();
        // Copies into shown instead of keeping the caller's list, so later changes to
        // searchResults or homeBatch do not alter the adapter's data.
        if (songs != null) shown.addAll(songs);
        adapter.setData(shown);
        Song cur = svc != null ? svc.getCurrent() : null;
        adapter.setPlayingKey(cur != null ? cur.key() : null);
        pageCount.setText(shown.size() + " 首");
        // The empty note is never set here for home; search() sets its own text there.
        boolean empty = shown.isEmpty() && page != PAGE_HOME;
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) tvEmpty.setText(getString(R.string.no_song));
    }

    private void confirmClearHistory() {
        new AlertDialog.Builder(this).setMessage(R.string.page_clear)
            .setPositiveButton(android.R.string.ok, (d, w) -> { Store.clearHistory(); showPage(PAGE_HIST); })
            .setNegativeButton(android.R.string.cancel, null).show();
    }

    // ===== 搜索与首页 =====
    void selectSource(String key) {
        source = key;
        DouyinHot.setActiveSource(key);
        int[] tabs = { R.id.tvSrcAll, R.id.tvSrcNetease, R.id.tvSrcQq, R.id.tvSrcKugou, R.id.tvSrcBili };
        for (int i = 0; i < tabs.length; i++) {
            TextView t = findViewById(tabs[i]);
            boolean on = SOURCES[i].equals(key);
            sm.bg(t, sm.seg(on));
            t.setTextColor(on ? skin.onAccent : skin.textPri);
        }
    }

    /** 搜索所用线路：选中了脚本源时走 custom:&lt;url&gt;。 */
    String searchSource() {
        String active = ScriptSource.getActiveUrl();
        // Example: with the tab on all and an enabled active URL u, returns custom:u; any other
        // tab, or a disabled URL, returns the tab's key.
        return active != null && "all".equals(source) && ScriptSource.get().isEnabledUrl(active) ? "custom:" + active : source;
    }

    void search(String raw) {
        final String kw = raw == null ? "" : raw.trim();
        if (kw.length() == 0) {
            toast(getString(R.string.hint_search));
            refreshLayout.stopRefresh();
            return;
        }
        // A search from another page switches to home first.
        if (page != PAGE_HOME) showPage(PAGE_HOME);
        // Set before the worker starts; a later search replaces it, and the older result then
        // fails the equality check.
        lastKeyword = kw;
        homeHeader.setVisibility(View.GONE);
        tvStatus.setText("正在搜索「" + kw + "」…");
        // The route is fixed now, on the main thread, so tab changes during the search do not
        // affect it.
        final String src = searchSource();
        worker.execute(new Runnable() {
            @Override public void run() {
                List<Song> r = null; String err = null;
                // On failure the error text is the exception's message, or its toString when the
                // message is null.
                try { r = SongOwner.sanitize(SourceApi.search(kw, src), ScriptSource.get().enabledUrls()); }
                catch (Throwable t) { err = t.getMessage() != null ? t.getMessage() : t.toString(); }
                final List<Song> res = r; final String fail = err;
                main.post(new Runnable() {
                    @Override public void run() {
                        refreshLayout.stopRefresh();
                        // The spinner stops even for stale results; only the latest keyword
                        // updates the state.
                        if (!kw.equals(lastKeyword)) return;
                        searchResults = res != null ? res : new ArrayList<Song>();
                        // Results are stored even if the user left home, and appear on return.
                        if (page == PAGE_HOME) setList(searchResults);
                        if (fail != null) tvStatus.setText("搜索失败：" + fail);
                        else tvStatus.setText(searchResults.isEmpty() ? "没有找到「" + kw + "」" : "找到 " + searchResults.size() + " 首");
                        tvEmpty.setVisibility(searchResults.isEmpty() ? View.VISIBLE : View.GONE);
                        tvEmpty.setText(fail != null ? fail : getString(R.string.no_song));
                        if (searchResults.isEmpty()) RenderHealth.emptyResult(); else RenderHealth.firstFrame(searchResults.size());
                    }
                });
            }
        });
    }

    /** 首页「为你推荐」：按当前线路从热词凑一批。 */
    void loadBatch() {
        // Batches carry no staleness check, so when loads overlap, the last one to finish wins.
        tvStatus.setText(R.string.home_sub_load);
        worker.execute(new Runnable() {
            @Override public void run() {
                final List<Song> batch = SongOwner.sanitize(DouyinHot.fetch(20), ScriptSource.get().enabledUrls());
                main.post(new Runnable() {
                    @Override public void run() {
                        refreshLayout.stopRefresh();
                        homeBatch = batch;
                        showBatch();
                        // The list changes only on home with no active search; otherwise the batch
                        // is only stored and the header chips are refreshed.
                        if (page == PAGE_HOME && lastKeyword == null) {
                            setList(homeBatch);
                            tvStatus.setText(batch.isEmpty() ? "暂无推荐，下拉重试" : getString(R.string.status_ready));
                        }
                    }
                });
            }
        });
    }

    private void showBatch() {
        TextView title = homeHeader.findViewById(R.id.dailyTitle);
        // The header title is the first song; the row below gets at most 8 chips, each playing the
        // whole batch from its own index.
        title.setText(homeBatch.isEmpty() ? "" : homeBatch.get(0).title + " · " + homeBatch.get(0).artist);
        dailyLine.removeAllViews();
        for (int i = 0; i < Math.min(8, homeBatch.size()); i++) {
            final int idx = i;
            TextView c = chip(homeBatch.get(i).title);
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { playList(new ArrayList<Song>(homeBatch), idx); }
            });
            dailyLine.addView(c);
        }
    }

    private void startStation() {
        tvStatus.setText(R.string.home_sub_load);
        worker.execute(new Runnable() {
            @Override public void run() {
                // The station asks for 40 songs, twice the normal batch.
                final List<Song> list = DouyinHot.fetch(40);
                main.post(new Runnable() {
                    @Override public void run() {
                        // An empty result or an unbound service leaves playback untouched and only
                        // updates the status.
                        if (list.isEmpty() || svc == null) { tvStatus.setText("热歌电台暂时没有歌曲"); return; }
                        // The playlist is set first, station mode second, then playback starts at
                        // 0.
                        svc.setPlaylist(list, 0);
                        svc.setStationMode(true);
                        svc.playIndex(0);
                        tvStatus.setText(R.string.home_dy_label);
                    }
                });
            }
        });
    }

    void playList(List<Song> list, int index) {
        // An empty list, a negative index (such as indexOf returning -1) or an unbound service
        // does nothing.
        if (svc == null || list.isEmpty() || index < 0) return;
        // Ordinary lists turn station mode off.
        svc.setStationMode(false);
        svc.setPlaylist(list, index);
        svc.playIndex(index);
    }

    private void restoreLastSession() {
        // Runs only when nothing is loaded yet and the remember preference, true by default, is
        // on.
        if (svc == null || svc.getCurrent() != null || !cfg.getBoolean("remember", true)) return;
        Store.Session ss = Store.session();
        // A stored play_mode preference overrides the session's own mode.
        int pm = cfg.getInt("play_mode", ss != null ? ss.mode : PlayerService.MODE_ORDER);
        // A full session is preferred; otherwise only the last song and position are restored.
        if (ss != null && !ss.songs.isEmpty()) svc.restoreSession(ss.songs, ss.index, ss.posMs, pm, ss.station, false);
        else if (Store.lastSong() != null) svc.restoreLast(Store.lastSong(), Store.lastPos());
    }

    void sendToService(String action) {
        // Goes through an intent instead of svc, so it also works before binding; failures are
        // ignored.
        try { startService(new Intent(this, PlayerService.class).setAction(action)); } catch (Throwable ignored) {}
    }

    // ===== 播放状态 =====
    @Override public void onStateChanged() {
        // Always moves to the main thread before touching views.
        main.post(new Runnable() { @Override public void run() { refreshPlayer(); } });
    }

    void refreshPlayer() {
        // tvTitle is null until bindViews() has run, so early state changes are skipped.
        if (svc == null || tvTitle == null) return;
        Song cur = svc.getCurrent();
        boolean playing = svc.isPlaying();
        tvTitle.setText(cur != null ? cur.title : getString(R.string.no_song));
        tvArtist.setText(cur != null ? cur.artist : "");
        miniTitle.setText(cur != null ? cur.title : getString(R.string.mini_nothing));
        miniArtist.setText(cur != null ? cur.artist : "");
        tvBadge.setText(statusText(svc.getStatus()));
        btnPlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        miniPlay.setImageResource(playing ? R.drawable.ic_pause_accent : R.drawable.ic_play_accent);
        btnMode.setText(MODE_LABELS[svc.getMode()]);
        btnFav.setText(cur != null && Store.isFavorite(cur) ? R.string.btn_faved : R.string.btn_fav);
        btnDownload.setText(cur != null && (cur.isLocal() || cur.downloadState == Song.DL_DONE) ? R.string.btn_downloaded : R.string.btn_download);
        btnFloat.setText(svc.isFloatShowing() ? R.string.btn_float_on : R.string.btn_float);
        ivCover.setPlaying(playing);
        spectrumView.setRunning(playing);
        spectrumLeft.setRunning(playing);
        spectrumRight.setRunning(playing);
        adapter.setPlayingKey(cur != null ? cur.key() : null);
        // A history entry is added only when a new song key is actually playing; a paused restore
        // does not count.
        if (cur != null && playing && !cur.key().equals(historyKey)) {
            historyKey = cur.key();
            Store.addHistory(cur);
            // Redraws history at once when that page is open.
            if (page == PAGE_HIST) showPage(PAGE_HIST);
        }
        String key = cur != null ? cur.key() : "";
        // Cover and lyrics reload only when the key changes, including the change to no song.
        if (!key.equals(coverKey)) {
            coverKey = key;
            ivCover.notifyTrackChange();
            loadCover(cur);
            lyricPanel.onSongChanged(cur);
        }
    }

    private String statusText(int st) {
        switch (st) {
            case PlayerService.STATUS_LOADING: return "解析中";
            case PlayerService.STATUS_PREPARING: return "缓冲中";
            case PlayerService.STATUS_PLAYING: return "播放中";
            case PlayerService.STATUS_PAUSED: return "已暂停";
            case PlayerService.STATUS_ERROR: {
                // The error badge appends the last failure reason when there is one.
                String why = SourceApi.lastFailReason();
                return why != null && why.length() > 0 ? "播放失败：" + why : "播放失败";
            }
            default: return getString(R.string.status_ready);
        }
    }

    private void loadCover(final Song cur) {
        if (cur == null) { ivCover.setCoverBitmap(null); miniCover.setImageResource(R.drawable.cover_placeholder); return; }
        final String key = cur.key();
        ImageLoader.BitmapCallback cb = new ImageLoader.BitmapCallback() {
            @Override public void onBitmap(Bitmap bmp) {
                // Drops a bitmap that arrives after the song has changed.
                if (!key.equals(coverKey)) return;
                // A missing bitmap falls back to generated art for this title and key.
                if (bmp == null) bmp = DefaultCoverArt.get().artFor(cur.title, key);
                ivCover.setCoverBitmap(bmp);
                miniCover.setImageBitmap(bmp);
            }
        };
        // Without a URL the callback runs at once with null, which gives the default art.
        if (cur.coverUrl == null || cur.coverUrl.length() == 0) cb.onBitmap(null);
        else ImageLoader.get().loadBitmap(cur.coverUrl, 360, cb);
    }

    /** 进度循环：时间、进度条、迷你条、频谱时钟与歌词行。 */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Rescheduled first, so the early return below still keeps the loop alive.
            main.postDelayed(this, 500);
            if (svc == null || tvCur == null) return;
            Song cur = svc.getCurrent();
            int pos = svc.getPosition(), dur = svc.getDuration();
            if (!seeking) {
                tvCur.setText(fmt(pos));
                // Progress in thousandths: 60 000 ms of 240 000 gives 250; an unknown duration
                // gives 0.
                seekBar.setProgress(dur > 0 ? (int) ((long) pos * 1000 / dur) : 0);
            }
            // Falls back to the song's stored duration while the player reports none.
            tvTotal.setText(fmt(dur > 0 ? dur : (cur != null ? cur.durationMs : 0)));
            View box = (View) miniFill.getParent();
            ViewGroup.LayoutParams lp = miniFill.getLayoutParams();
            // Mini bar fill: a 1 000 px track at 60 000 of 240 000 ms gives 250 px.
            lp.width = dur > 0 ? (int) ((long) box.getWidth() * pos / dur) : 0;
            miniFill.setLayoutParams(lp);
            // The spectrum gets the key's hash as a song id, or 0 without a song.
            SpectrumData.setPlayback(svc.isPlaying(), pos, dur, cur != null ? cur.key().hashCode() : 0);
            lyricPanel.tick(pos);
        }
    };

    /**
     * Negative values show 00:00, and minutes do not wrap at 60, so 3 725 000 ms gives 62:05.
     */
    static String fmt(long ms) {
        long s = Math.max(0, ms) / 1000;
        return String.format(java.util.Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    void applySpectrumStyle() {
        // All three spectrum views share one style, taken from the spectrum_style preference.
        int st = cfg.getInt("spectrum_style", SpectrumView.STYLE_BAR);
        spectrumView.setStyle(st);
        spectrumLeft.setStyle(st);
        spectrumRight.setStyle(st);
    }

    // ===== 悬浮窗 =====
    void toggleFloat() {
        if (svc == null) return;
        // A showing float window is turned off without any permission check.
        if (svc.isFloatShowing()) { svc.setFloatEnabled(false); refreshPlayer(); return; }
        // From API 23 on, the overlay permission is required; without it the settings screen opens
        // and the user taps again afterwards.
        if (android.os.Build.VERSION.SDK_INT >= 23 && !android.provider.Settings.canDrawOverlays(this)) {
            toast("请允许悬浮窗权限后再开启");
            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    android.net.Uri.parse("package:" + getPackageName())));
            return;
        }
        svc.setFloatEnabled(true);
        refreshPlayer();
    }

    // ===== 下载回调 =====
    @Override public void onDownloadChanged(Song song) {
        syncDownload(song);
        // A failure shows the downloader's last error when there is one; success refreshes the
        // download button.
        if (song.downloadState == Song.DL_FAIL) {
            String err = Downloader.get().lastError(song);
            toast("下载失败：" + song.title + (err != null ? "（" + err + "）" : ""));
        } else if (song.downloadState == Song.DL_DONE) {
            toast("已下载：" + song.title);
            refreshPlayer();
        }
    }

    @Override public void onDownloadProgress(Song song, int percent, int speedKbs) { syncDownload(song); }

    private void syncDownload(Song song) {
        // Other Song objects in shown with the same key receive the download fields, since a list
        // may hold a separate instance of the playing song.
        for (Song s : shown) if (s != song && s.key().equals(song.key())) {
            s.downloadState = song.downloadState;
            s.downloadProgress = song.downloadProgress;
            s.downloadSpeed = song.downloadSpeed;
        }
        adapter.refresh();
    }

    /**
     * Posted to the main thread and skipped until voice exists.
     */
    @Override public void onVoiceTap() { main.post(new Runnable() { @Override public void run() { if (voice != null) voice.start(); } }); }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Forwarded to the song menu, which exists only after start().
        if (songMenu != null) songMenu.onActivityResult(req, res, data);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        // Permission results go to voice search once it exists.
        if (voice != null) voice.onPermission(req, grants);
    }

    @Override
    public void onBackPressed() {
        View overlay = findViewById(R.id.lyricOverlay);
        // Checks started first, since lyricPanel exists only after start(); the overlay closes
        // first, then the player sheet.
        if (started && overlay.getVisibility() == View.VISIBLE) { lyricPanel.close(); return; }
        if (playerSheet != null && playerSheet.getVisibility() == View.VISIBLE) { playerSheet.setVisibility(View.GONE); return; }
        // Moves the task to the background instead of finishing the activity.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // Stops the progress loop; unbinding and listener removal run only after start(), because
        // nothing was bound before it.
        main.removeCallbacks(tick);
        if (started) {
            if (svc != null) svc.setListener(null);
            try { unbindService(conn); } catch (Throwable ignored) {}
            Downloader.get().setListener(null);
        }
        super.onDestroy();
    }
}
