/*
 * Robolectric tests that drive the app's section fragments and list activities against pages
 * served at SITE, and check the rules the screens keep while they page, search, guard taps, branch
 * on ads and look up a player's address. Each test opens a screen through section, show or open
 * with the intent built here, then waits until its list is shown. It acts by clicks, searches and
 * taps, and reads back what the user would see: the pager texts, the titles shown, the extras of
 * the next started intent, and the latest toast or dialog. Started activities are taken in order
 * from the application's shadow. A test that expects none calls nothingStarted, which also gives
 * background loads time to finish.
 */
package com.ixrifen.umjichuktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ixrifen.umjichuktv.activity.VideoPlayerActivity;
import com.ixrifen.umjichuktv.activity.list.AtkorEpsActivity;
import com.ixrifen.umjichuktv.activity.list.AtkorListActivity;
import com.ixrifen.umjichuktv.activity.list.BayListActivity;
import com.ixrifen.umjichuktv.activity.list.BujaEpsListActivity;
import com.ixrifen.umjichuktv.activity.list.KorListActivity;
import com.ixrifen.umjichuktv.activity.list.MaruEpsListActivity;
import com.ixrifen.umjichuktv.activity.list.MaruEpsListActivity2;
import com.ixrifen.umjichuktv.activity.list.MaruListActivity;
import com.ixrifen.umjichuktv.activity.list.MaruListActivity2;
import com.ixrifen.umjichuktv.activity.list.QooListActivity;
import com.ixrifen.umjichuktv.fragment.FragmentAtkorMid;
import com.ixrifen.umjichuktv.fragment.FragmentAtkorMu;
import com.ixrifen.umjichuktv.fragment.FragmentKorMubi;
import com.ixrifen.umjichuktv.fragment.FragmentMaru;
import com.ixrifen.umjichuktv.fragment.FragmentMaruSearch2;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on: paging, search, the tap guard, the ad branch, fallbacks. */
public class RulesTest extends AppTestSupport {

    /**
     * The exact toast text that each failed fetch in
     * aPageThatCantBeFetchedLeavesAnEmptyListAndSaysSo is compared against, after
     * ShadowToast.reset() clears the earlier one.
     */
    private static final String FAILED = "불러오지 못했습니다.";

    /**
     * Every screen opened this way gets the same five extras: firstUrl is always SITE, title and
     * imgUrl are empty, and adsCnt is "0". Only listUrl differs from test to test.
     */
    private static Intent intent(Class<? extends Activity> screen, String listUrl) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("listUrl", listUrl)
                .putExtra("firstUrl", SITE).putExtra("title", "").putExtra("imgUrl", "").putExtra("adsCnt", "0");
    }

    /**
     * Clicks the view with that id under root, such as the pager's next and previous buttons.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /**
     * The 300 ms real sleep lets a fetch on another thread finish, and the idle then runs what it
     * posted. The result is null when no activity was started, so callers use it both to assert
     * that nothing opened and as a plain pause.
     */
    private static Intent nothingStarted() throws InterruptedException {
        Thread.sleep(300);
        idle(Duration.ofSeconds(1));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * In these two sections the last page is fixed ("40" and "36") and is not read from a pager.
     * Paging moves only the current page, while a search sets both pages to "1".
     */
    @Test
    public void gridAndAtkorListsHaveFixedLastPages() {
        View root = section(0);
        AdapterView<?> grid = root.findViewById(R.id.gridview);
        shown(grid);
        assertEquals("40", text(root, R.id.fr01_lastpage));
        click(root, R.id.fr01_nextbtn);
        // Page 2 shows the third and fourth titles, two per page, and the last page stays "40".
        assertEquals(List.of("Signal", "미생"), pageShown(root, grid, "2", "40"));
        click(root, R.id.fr01_prebtn);
        // Going back to page 1 brings the first two titles again.
        assertEquals(List.of("태양의 후예", "도깨비"), pageShown(root, grid, "1", "40"));

        View atkor = section(9);
        AdapterView<?> list = atkor.findViewById(R.id.listview);
        shown(list);
        assertEquals("36", text(atkor, R.id.fr01_lastpage));
        search(atkor, "셜록");
        // The search result is one page, so the fixed "36" gives way to "1".
        assertEquals(List.of("셜록 스페셜"), pageShown(atkor, list, "1", "1"));
    }

    /**
     * The Kor sections take their last page from the pager links of the fetched page, and a search
     * shows only the titles that hold the keyword.
     */
    @Test
    public void korPagerLinksGiveTheLastPageAndSearchesFindTheirTitles() throws Exception {
        View root = section(7);
        AdapterView<?> list = root.findViewById(R.id.listview);
        shown(list);
        // This "3" comes from the fetched pager, unlike the fixed values in the grid section.
        assertEquals("3", text(root, R.id.fr01_lastpage));
        click(root, R.id.fr01_nextbtn);
        assertEquals(List.of("프렌즈 리유니언", "Breaking Bad"), pageShown(root, list, "2", "3"));
        search(root, "프렌즈");
        assertEquals(List.of("프렌즈 리유니언"), pageShown(root, list, "1", "1"));

        View mubi = section(8);
        AdapterView<?> mubiList = mubi.findViewById(R.id.listview);
        shown(mubiList);
        search(mubi, "기생충");
        // Both titles that hold the keyword show, on a single page.
        assertEquals(List.of("기생충", "기생충 흑백판"), pageShown(mubi, mubiList, "1", "1"));

        // a last pager link with more than the page number after "page="
        StringBuilder pager = new StringBuilder("<div class='list-body'><div class='list-box'><div class='list-desc'><a href='"
                + SITE + "/kormubi/show/0/1'>기생충</a></div></div></div><ul class='pagination'>");
        // The hrefs run page=1,2,3,3,3,3,3, each followed by "&amp;sca=movie", while the link
        // texts run from 1 to 7. The last page must come out as 3, read from the digits after
        // "page=" in the last link. It must not be 7 from the link text or the whole
        // "3&sca=movie".
        for (int i = 1; i <= 7; i++) {
            pager.append("<li><a href='?page=").append(Math.min(i, 3)).append("&amp;sca=movie'>").append(i).append("</a></li>");
        }
        View paged = show(new FragmentKorMubi(), page(pager + "</ul>") + "?p=");
        AdapterView<?> pagedList = paged.findViewById(R.id.listview);
        shown(pagedList);
        assertEquals("3", text(paged, R.id.fr01_lastpage));
        click(paged, R.id.fr01_nextbtn);
        // Paging still works with the number cut out of that longer href.
        pageShown(paged, pagedList, "2", "3");
    }

    /**
     * Bay and Link page by a start index in the address, and their searches go under the site's
     * address.
     */
    @Test
    public void bayAndLinkPageByStartIndexAndSearchUnderTheSite() throws Exception {
        View root = section(11);
        AdapterView<?> list = root.findViewById(R.id.listview);
        shown(list);
        assertEquals("3", text(root, R.id.fr01_lastpage));
        click(root, R.id.fr01_nextbtn);
        assertEquals(List.of("Boys Over Flowers", "궁"), pageShown(root, list, "2", "3"));
        click(root, R.id.fr01_nextbtn);
        assertEquals(List.of("풀하우스"), pageShown(root, list, "3", "3"));
        // On page 3 of 3 the next button starts no fetch, so the current page stays at "3".
        click(root, R.id.fr01_nextbtn);
        nothingStarted();
        assertEquals("3", text(root, R.id.fr01_currentpage));
        search(root, "커피");
        assertEquals(List.of("커피프린스 1호점"), pageShown(root, list, "1", "1"));

        View link = section(12);
        AdapterView<?> linkList = link.findViewById(R.id.listview);
        shown(linkList);
        search(link, "Winter");
        assertEquals(List.of("Winter Sonata"), pageShown(link, linkList, "1", "1"));
    }

    @Test
    public void maruEpisodeScreensReadTheLastPageFromTheirPager() throws Exception {
        // five episodes: three pages, a pager of four links whose text gives the last page
        Activity shortPager = open(intent(MaruEpsListActivity.class, SITE + "/marusearch/series/0"));
        View root = shortPager.getWindow().getDecorView();
        AdapterView<?> list = shortPager.findViewById(R.id.list_listview);
        shown(list);
        // Five episodes at two per page give three pages, with the last page read from the pager.
        assertEquals("3", text(root, R.id.fr01_lastpage));
        click(root, R.id.fr01_nextbtn);
        assertEquals(List.of("사랑의 불시착 3화", "사랑의 불시착 4화"), pageShown(root, list, "2", "3"));

        // eleven episodes: six pages, a pager of six links whose last id gives the last page
        Activity longPager = open(intent(MaruEpsListActivity2.class, SITE + "/marusearch2/series/1"));
        View root2 = longPager.getWindow().getDecorView();
        AdapterView<?> list2 = longPager.findViewById(R.id.list_listview);
        shown(list2);
        // Eleven episodes give six pages. With more than five page links, the last page has to
        // come from the last link's id.
        assertEquals("6", text(root2, R.id.fr01_lastpage));
        click(root2, R.id.fr01_nextbtn);
        assertEquals(List.of("펜트하우스 3화", "펜트하우스 4화"), pageShown(root2, list2, "2", "6"));
    }

    /**
     * An empty keyword shows the toast and must not start a search, both on a section that has
     * loaded nothing yet and on one already showing a list.
     */
    @Test
    public void anEmptySearchFieldShowsAToastAndFetchesNothing() throws Exception {
        View maru = section(3);
        search(maru, "");
        assertEquals("검색어를 입력하세요.", ShadowToast.getTextOfLatestToast());
        nothingStarted();
        // The grid still has no adapter, so the empty search set no list.
        assertNull(((AdapterView<?>) maru.findViewById(R.id.gridview)).getAdapter());

        View bay = section(11);
        AdapterView<?> list = bay.findViewById(R.id.listview);
        shown(list);
        Object before = list.getAdapter();
        search(bay, "");
        assertEquals("검색어를 입력하세요.", ShadowToast.getTextOfLatestToast());
        nothingStarted();
        // The very same adapter object remains, so the shown list was not replaced.
        assertSame(before, list.getAdapter());
    }

    @Test
    public void aTapWithin800msOfTheLastIsDropped() throws Exception {
        AdapterView<?> grid = section(1).findViewById(R.id.gridview);
        shown(grid);
        opens(grid, 0, BujaEpsListActivity.class);
        idle(Duration.ofMillis(500));
        grid.performItemClick(null, 1, 1);
        // 500 ms after the dropped tap, which starts the 800 ms anew
        idle(Duration.ofMillis(500));
        grid.performItemClick(null, 1, 1);
        assertNull(nothingStarted());
        // nothingStarted idles another second, more than 800 ms after the last tap, so this tap
        // opens the item.
        assertEquals(SITE + "/maru2/series/1", opens(grid, 1, BujaEpsListActivity.class).getStringExtra("listUrl"));
    }

    @Test
    public void theLaunchsOneAdTapOpensTheItemWhenNoAdComesAndStoresTwo() throws Exception {
        // Cauly alone: each of its ten requests answers no ad
        AdapterView<?> grid = sectionWithAd(0).findViewById(R.id.gridview);
        shown(grid);
        // Launching with the ad branch has already stored "1".
        assertEquals("1", adsCnt());
        assertEquals("태양의 후예", opens(grid, 0, MaruListActivity.class).getStringExtra("title"));
        // No ad came, so the tap still opened its item, and the stored count is now "2".
        assertEquals("2", adsCnt());

        // Cauly, then AdMob, which has not loaded either
        AdapterView<?> list = sectionWithAd(9).findViewById(R.id.listview);
        shown(list);
        assertEquals(SITE + "/atkormid/series/1", opens(list, 1, AtkorEpsActivity.class).getStringExtra("listUrl"));
        // The count still reads "2" after this section's tap.
        assertEquals("2", adsCnt());

        // AdMob alone
        adsCnt("1");
        AdapterView<?> episodes = open(intent(BujaEpsListActivity.class, SITE + "/maru2/series/1")).findViewById(R.id.gridview);
        shown(episodes);
        assertEquals(SITE + "/maru2/links/1/1", opens(episodes, 0, MaruListActivity2.class).getStringExtra("listUrl"));
        assertEquals("2", adsCnt());
    }

    @Test
    public void thePlayerLookupFallsBackFromThePlayerIframeToTheCentredLinkToAnyIframe() throws Exception {
        String embed = SITE + "/embed/qoo/0/1/1";
        String centred = page("<div class='div-container'><div class='div-center'><a href='" + embed + "'>보기</a></div></div>");
        // This page holds two iframes: the first points at the centred page, and the one inside
        // div.player points at embed.
        String player = page("<iframe src='" + centred + "'></iframe><div class='player'><iframe src='" + embed + "'></iframe></div>");
        String bare = page("<iframe src='" + embed + "'></iframe>");
        StringBuilder links = new StringBuilder("<ul class='linkcontents'>");
        for (String url : List.of(player, centred, bare)) {
            // Each button's label is the last path segment of its page's address, so the three
            // labels differ.
            links.append("<li><span class='link01'>").append(url.substring(url.lastIndexOf('/'))).append("</span><a class='linkshow' href='")
                    .append(url).append("'>보기</a></li>");
        }
        AdapterView<?> buttons = open(intent(QooListActivity.class, page(links + "</ul>"))).findViewById(R.id.list_btn_view);
        assertEquals(3, shown(buttons).size());
        for (int i = 0; i < 3; i++) {
            // All three lookups end at embed. The player page goes through its div.player iframe
            // rather than its first iframe, the centred page through its centred link, and the
            // bare page through its only iframe.
            assertEquals(embed, opens(buttons, i, VideoPlayerActivity.class).getStringExtra("baseUrl"));
        }

        // KorListActivity hands on the link's own page when it holds no iframe
        String detail = page("<article><h1>제목</h1><span id='movie_bt'><a href='" + embed + "'>링크 1</a><a href='" + player
                + "'>링크 2</a></span></article>");
        AdapterView<?> korButtons = open(intent(KorListActivity.class, detail)).findViewById(R.id.list_btn_view);
        assertEquals(List.of("링크 1", "링크 2"), shown(korButtons));
        // The embed page holds no iframe, so link 1 hands on its own address.
        assertEquals(embed, opens(korButtons, 0, VideoPlayerActivity.class).getStringExtra("baseUrl"));
        // The player page holds iframes, and KorListActivity hands on the first one, the centred
        // page. This differs from QooListActivity, which picks embed from the same page.
        assertEquals(centred, opens(korButtons, 1, VideoPlayerActivity.class).getStringExtra("baseUrl"));
    }

    @Test
    public void maruLinkScreensFallBackToThePagesOwnPlayerOrItsCentredLinks() throws Exception {
        String playerPage = page("<div class='player'><iframe src='" + SITE + "/embed/maru/0/1/1'></iframe></div>");
        AdapterView<?> one = open(intent(MaruListActivity.class, playerPage)).findViewById(R.id.list_btn_view);
        assertEquals(List.of("링크 1"), shown(one));
        // Without a links panel, the page's own div.player iframe becomes a single button, "링크 1".
        assertEquals(SITE + "/embed/maru/0/1/1", opens(one, 0, VideoPlayerActivity.class).getStringExtra("baseUrl"));

        String centred = page("<div class='div-container'><div class='div-center'><a href='" + SITE + "/a'>1회</a><a href='"
                + SITE + "/b'>2회</a></div></div>");
        AdapterView<?> two = open(intent(MaruListActivity2.class, centred)).findViewById(R.id.list_btn_view);
        assertEquals(List.of("1회", "2회"), shown(two));
        // Each centred link becomes a button labelled with its text, and the player gets that
        // link's address.
        assertEquals(SITE + "/b", opens(two, 1, VideoPlayerActivity.class).getStringExtra("baseUrl"));
    }

    @Test
    public void liveHandsTheStreamToMxPlayerOrOffersItsStoreLink() {
        AdapterView<?> channels = section(13).findViewById(R.id.listview);
        assertEquals(List.of("KBS1", "MBC", "SBS"), shown(channels));
        tap(channels, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // MX Player is not installed yet, so tapping a channel shows this dialog and plays
        // nothing.
        assertEquals("재생을 위해 MX 플레이어가 필요합니다.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the player's store page by its package id.
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", started().getDataString());

        ResolveInfo mxPlayer = new ResolveInfo();
        mxPlayer.activityInfo = new ActivityInfo();
        mxPlayer.activityInfo.packageName = "com.mxtech.videoplayer.ad";
        mxPlayer.activityInfo.name = "com.mxtech.videoplayer.ad.ActivityScreen";
        // Registering a launcher activity for the MX package is what lets this test treat the
        // player as installed.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.mxtech.videoplayer.ad"), mxPlayer);
        tap(channels, 2);
        Intent play = started();
        assertEquals(SITE + "/live/sbs.m3u8", play.getDataString());
        assertEquals("application/x-mpegURL", play.getType());
        // The stream goes to MX Player as its data with the HLS MIME type, and is addressed to MX
        // Player's package.
        assertEquals("com.mxtech.videoplayer.ad", play.getPackage());
    }

    @Test
    public void aPageThatCantBeFetchedLeavesAnEmptyListAndSaysSo() throws Exception {
        View root = show(new FragmentMaru(), SITE + "/gone/list/");
        AdapterView<?> grid = root.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter() != null);
        assertTrue(grid.getAdapter().isEmpty());
        assertEquals("1", text(root, R.id.fr01_lastpage));
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        AdapterView<?> list = show(new FragmentAtkorMu(), SITE + "/gone/list/").findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        AdapterView<?> buttons = open(intent(MaruListActivity.class, SITE + "/gone")).findViewById(R.id.list_btn_view);
        waitFor(() -> buttons.getAdapter() != null);
        assertTrue(buttons.getAdapter().isEmpty());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

        // a link whose page can't be fetched opens no player
        ShadowToast.reset();
        String detail = page("<article><h1>제목</h1><span id='movie_bt'><a href='" + SITE + "/gone'>링크 1</a></span></article>");
        AdapterView<?> korButtons = open(intent(KorListActivity.class, detail)).findViewById(R.id.list_btn_view);
        shown(korButtons);
        tap(korButtons, 0);
        waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
        // The failed page fetch must not open the player.
        assertNull(nothingStarted());

        // the next page can't be fetched: the episodes still shown open as before
        String episode = page("<div class='iframetrack'><iframe src='" + SITE + "/marusearch/links/0/1'></iframe></div>");
        Activity episodes = open(intent(MaruEpsListActivity.class, page("<div class='entry_list'><div class='each-video'>"
                + "<div class='item-thumbnail'><a title='1화' href='" + episode + "'></a></div></div></div><div class='pages'>"
                + "<a id='" + SITE + "/gone/1'>1</a><a id='" + SITE + "/gone/2'>2</a><a>맨끝</a></div>")));
        View episodesRoot = episodes.getWindow().getDecorView();
        AdapterView<?> episodeList = episodes.findViewById(R.id.list_listview);
        assertEquals(List.of("1화"), shown(episodeList));
        click(episodesRoot, R.id.fr01_nextbtn);
        // The current page still advances to "2" even though that page could not be fetched.
        waitFor(() -> text(episodesRoot, R.id.fr01_currentpage).equals("2"));
        // The episode rows kept from page 1 still open. The episode page is fetched on the tap,
        // and its iframetrack iframe becomes the listUrl.
        assertEquals(SITE + "/marusearch/links/0/1", opens(episodeList, 0, MaruListActivity.class).getStringExtra("listUrl"));
    }

    @Test
    public void aLoadCutOffByAPauseStartsAgainOnResumeWithoutItsDialog() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // the app's loads wait behind this one on AsyncTask's serial executor
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Both screens queue their loads behind the blocked task, so neither load has run yet.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<AtkorListActivity> detail = Robolectric.buildActivity(AtkorListActivity.class,
                intent(AtkorListActivity.class, SITE + "/atkormu/show/1/1")).setup();
        // Pausing and resuming before the loads run cuts them off, and the resume has to start
        // them again.
        app.pause().resume();
        detail.pause().resume();
        // Releasing the block lets the queued loads run, and both lists must still fill.
        hold.countDown();
        assertEquals(List.of("태양의 후예", "도깨비"), shown(app.get().findViewById(R.id.gridview)));
        assertEquals(List.of("링크 1", "링크 2", "링크 3"), shown(detail.get().findViewById(R.id.list_btn_view)));
        // None of the loading dialogs shown along the way may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aRowShownWhileTheNextSearchLoadsOpensItsOwnEntry() throws Exception {
        String cell = "<div class='each-video'><div class='item-thumbnail'><a title='%s' href='" + SITE
                + "/marusearch2/series/%d'></a></div></div>";
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Fetching "/search/slow" counts down asked and then waits for release, which keeps that
        // search in flight.
        page("/search/slow", "<div id='load_video' class='entry_list'>" + String.format(cell, "느림", 2) + "</div>", asked, release);
        String one = page("/search/one", "<div id='load_video' class='entry_list'>" + String.format(cell, "하나", 0)
                + String.format(cell, "둘", 1) + "</div>", null, null);
        // The keyword is appended to the address that ends in "/search/", so searching "one"
        // fetches "/search/one".
        View root = show(new FragmentMaruSearch2(), one.replace("/search/one", "/search/"));
        AdapterView<?> grid = root.findViewById(R.id.gridview);
        search(root, "one");
        assertEquals(List.of("하나", "둘"), shown(grid));

        search(root, "slow");
        asked.await();
        // While "slow" is still loading, row 1 opens "둘", the entry it shows (series/1), and not
        // an entry of the pending result.
        assertEquals(SITE + "/marusearch2/series/1", opens(grid, 1, MaruEpsListActivity2.class).getStringExtra("listUrl"));
        // Lets the blocked request finish so that its thread does not stay waiting.
        release.countDown();
    }

    @Test
    public void aSectionWhoseViewIsMadeAgainKeepsItsSitesAddress() {
        FragmentAtkorMid fragment = new FragmentAtkorMid();
        show(fragment, SITE + "/atkormid/list/");
        // Detaching and attaching destroys the fragment's view and builds it again.
        main.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        AdapterView<?> list = fragment.getView().findViewById(R.id.listview);
        shown(list);
        // After the rebuilt view loads, the firstUrl handed on is still SITE.
        assertEquals(SITE, opens(list, 0, AtkorEpsActivity.class).getStringExtra("firstUrl"));
    }

    @Test
    public void bayShowsThePosterOfItsPageOrNoimage() throws Exception {
        // The listUrl has no host because Bay's screens put the site's address before it. This
        // entry's page carries no poster image.
        ImageView none = open(intent(BayListActivity.class, "/bay/show/3/1")).findViewById(R.id.iv_list_poster);
        waitFor(() -> none.getDrawable() != null);
        // With no poster, the view falls back to the noimage resource.
        assertEquals(R.drawable.noimage, shadowOf(none.getDrawable()).getCreatedFromResId());

        ImageView poster = open(intent(BayListActivity.class, "/bay/show/0/1")).findViewById(R.id.iv_list_poster);
        waitFor(() -> poster.getDrawable() != null);
        // When the page has a poster, the drawable does not come from noimage.
        assertNotEquals(R.drawable.noimage, shadowOf(poster.getDrawable()).getCreatedFromResId());
    }
}
