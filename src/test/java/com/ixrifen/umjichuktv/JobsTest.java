/*
 * Drives each section from end to end. Each test starts MainActivity and taps a section button,
 * waits for the list or grid to fill, taps an entry, and checks the target class and extras of the
 * intent. It then builds the next screen from that intent with open() and repeats until it reaches
 * the player's URL. Section numbers follow the order of the section arrays. The expected titles
 * and paths are the ones the site at SITE serves. section() stores "2" as the ad counter after the
 * fragment shows, so no taps take the ad branch.
 */
package com.ixrifen.umjichuktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;

import com.ixrifen.umjichuktv.activity.VideoPlayerActivity;
import com.ixrifen.umjichuktv.activity.list.AtkorEpsActivity;
import com.ixrifen.umjichuktv.activity.list.AtkorListActivity;
import com.ixrifen.umjichuktv.activity.list.BayListActivity;
import com.ixrifen.umjichuktv.activity.list.BujaEpsListActivity;
import com.ixrifen.umjichuktv.activity.list.HoduListActivity;
import com.ixrifen.umjichuktv.activity.list.KorEpsListActivity;
import com.ixrifen.umjichuktv.activity.list.KorListActivity;
import com.ixrifen.umjichuktv.activity.list.LinkListActivity;
import com.ixrifen.umjichuktv.activity.list.MaruEpsListActivity;
import com.ixrifen.umjichuktv.activity.list.MaruEpsListActivity2;
import com.ixrifen.umjichuktv.activity.list.MaruListActivity;
import com.ixrifen.umjichuktv.activity.list.MaruListActivity2;
import com.ixrifen.umjichuktv.activity.list.QooListActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** One test a job: each section from its button, screen by screen, to the player. */
public class JobsTest extends AppTestSupport {

    @Test
    public void startShowsASectionButtonEachAndLoadsTheFirstSection() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup buttons = main.findViewById(R.id.section_buttons);
        // One button for each entry of section_labels; the last one is at index 13.
        assertEquals(14, buttons.getChildCount());
        assertEquals("라이브", ((Button) buttons.getChildAt(13)).getText().toString());
        // onCreate shows section 0 without a tap when there is no saved state.
        assertEquals(List.of("태양의 후예", "도깨비"), shown(main.findViewById(R.id.gridview)));
    }

    @Test
    public void maruReadsTheEntrysIframeAndItsLinkOpensThePlayer() throws Exception {
        AdapterView<?> grid = section(0).findViewById(R.id.gridview);
        // The grid must have loaded before a tap, because tap asks its adapter for the row view.
        shown(grid);
        Intent links = opens(grid, 1, MaruListActivity.class);
        assertEquals(SITE + "/maru/links/1/1", links.getStringExtra("listUrl"));
        assertEquals("도깨비", links.getStringExtra("title"));

        AdapterView<?> buttons = open(links).findViewById(R.id.list_btn_view);
        assertEquals(List.of("링크1", "링크2", "링크3"), shown(buttons));
        // Positions count from 0 and links from 1, so button 2 is the third link and its URL ends
        // in "/3".
        Intent player = opens(buttons, 2, VideoPlayerActivity.class);
        assertEquals(SITE + "/embed/maru/1/1/3", player.getStringExtra("baseUrl"));

        Activity playerScreen = open(player);
        // VideoPlayerActivity sets the WebView itself as its content view, so it is the only child
        // of android.R.id.content.
        WebView web = (WebView) ((ViewGroup) playerScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SITE + "/embed/maru/1/1/3", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void maru2OpensTheEpisodesWhoseTapLeadsToMaruListActivity2() throws Exception {
        AdapterView<?> grid = section(1).findViewById(R.id.gridview);
        shown(grid);
        // This section first opens an episode grid in BujaEpsListActivity rather than a link
        // screen.
        Intent episodes = opens(grid, 1, BujaEpsListActivity.class);
        assertEquals(SITE + "/maru2/series/1", episodes.getStringExtra("listUrl"));

        AdapterView<?> episodeGrid = open(episodes).findViewById(R.id.gridview);
        assertEquals(List.of("비밀의 숲 1화", "비밀의 숲 2화"), shown(episodeGrid));
        // Episode position 1 is the second episode, hence "/links/1/2".
        Intent links = opens(episodeGrid, 1, MaruListActivity2.class);
        assertEquals(SITE + "/maru2/links/1/2", links.getStringExtra("listUrl"));

        AdapterView<?> buttons = open(links).findViewById(R.id.list_btn_view);
        assertEquals(List.of("링크1", "링크2", "링크3"), shown(buttons));
        assertEquals(SITE + "/embed/maru2/1/2/1", opens(buttons, 0, VideoPlayerActivity.class).getStringExtra("baseUrl"));
    }

    @Test
    public void bujaReadsTheEntrysIframeAndOpensMaruListActivity2() {
        AdapterView<?> grid = section(2).findViewById(R.id.gridview);
        assertEquals(List.of("런닝맨", "나 혼자 산다"), shown(grid));
        // This section goes straight from its grid to the link screen, with no episode step.
        Intent links = opens(grid, 0, MaruListActivity2.class);
        assertEquals(SITE + "/buja/links/0/1", links.getStringExtra("listUrl"));
        assertEquals("런닝맨", links.getStringExtra("title"));
    }

    @Test
    public void maruSearchFindsTitlesWhoseEpisodesLeadToMaruListActivity() throws Exception {
        View root = section(3);
        // The results replace the section's grid, so the same gridview is read afterwards.
        search(root, "사랑");
        AdapterView<?> grid = root.findViewById(R.id.gridview);
        assertEquals(List.of("사랑의 불시착", "사랑의 온도"), shown(grid));
        Intent episodes = opens(grid, 0, MaruEpsListActivity.class);
        assertEquals(SITE + "/marusearch/series/0", episodes.getStringExtra("listUrl"));

        Activity episodeScreen = open(episodes);
        // The episode screens of the search sections use list_listview, not list_btn_view.
        AdapterView<?> list = episodeScreen.findViewById(R.id.list_listview);
        assertEquals(List.of("사랑의 불시착 1화", "사랑의 불시착 2화"), shown(list));
        // The series title is carried in the intent and shown above its episodes.
        assertEquals("사랑의 불시착", text(episodeScreen, R.id.tv_title));
        Intent links = opens(list, 1, MaruListActivity.class);
        assertEquals(SITE + "/marusearch/links/0/2", links.getStringExtra("listUrl"));
        assertEquals(List.of("링크1", "링크2"), shown(open(links).findViewById(R.id.list_btn_view)));
    }

    @Test
    public void maruSearch2FindsTitlesWhoseEpisodesLeadToMaruListActivity2() throws Exception {
        View root = section(4);
        search(root, "슬기로운");
        AdapterView<?> grid = root.findViewById(R.id.gridview);
        assertEquals(List.of("슬기로운 의사생활", "슬기로운 감빵생활"), shown(grid));
        Intent episodes = opens(grid, 1, MaruEpsListActivity2.class);

        AdapterView<?> list = open(episodes).findViewById(R.id.list_listview);
        assertEquals(List.of("슬기로운 감빵생활 1화", "슬기로운 감빵생활 2화"), shown(list));
        Intent links = opens(list, 0, MaruListActivity2.class);
        // The listUrl is the one the page gives for that episode; it is not built from positions.
        assertEquals(SITE + "/marusearch2/links/3/1", links.getStringExtra("listUrl"));
    }

    @Test
    public void qooOpensItsLinkScreenWhoseLinkResolvesThePlayerPage() throws Exception {
        AdapterView<?> grid = section(5).findViewById(R.id.gridview);
        assertEquals(List.of("무한도전", "복면가왕"), shown(grid));
        Intent links = opens(grid, 0, QooListActivity.class);
        assertEquals(SITE + "/qoo/show/0/1", links.getStringExtra("listUrl"));

        AdapterView<?> buttons = open(links).findViewById(R.id.list_btn_view);
        assertEquals(List.of("링크 1", "링크 2"), shown(buttons));
        // The second button's URL ends in "/2", the page behind the link screen's second link.
        assertEquals(SITE + "/embed/qoo/0/1/2", opens(buttons, 1, VideoPlayerActivity.class).getStringExtra("baseUrl"));
    }

    @Test
    public void hoduFollowsThePlayerIframeToItsLinks() throws Exception {
        AdapterView<?> grid = section(6).findViewById(R.id.gridview);
        shown(grid);
        Intent links = opens(grid, 1, HoduListActivity.class);
        assertEquals(SITE + "/hodu/show/1/1", links.getStringExtra("listUrl"));

        AdapterView<?> buttons = open(links).findViewById(R.id.list_btn_view);
        assertEquals(List.of("링크1", "링크2", "링크3"), shown(buttons));
        assertEquals(SITE + "/embed/hodu/1/1/3", opens(buttons, 2, VideoPlayerActivity.class).getStringExtra("baseUrl"));
    }

    @Test
    public void korMidListsASeriesEpisodesWhoseLinksLeadToThePlayer() throws Exception {
        AdapterView<?> list = section(7).findViewById(R.id.listview);
        assertEquals(List.of("Friends", "The Office"), shown(list));
        // This tap reaches KorEpsListActivity with its default selectors and KorListActivity as
        // linkScreen.
        Intent series = opens(list, 1, KorEpsListActivity.class);
        assertEquals(SITE + "/kormid/series/1", series.getStringExtra("listUrl"));

        Activity episodeScreen = open(series);
        assertEquals("The Office", text(episodeScreen, R.id.tv_title));
        AdapterView<?> episodes = episodeScreen.findViewById(R.id.list_btn_view);
        // All four elements that the default itemSelector matches become rows, in page order.
        assertEquals(List.of("The Office 1화", "The Office 2화", "The Office 3화", "The Office 4화"), shown(episodes));
        Intent detail = opens(episodes, 3, KorListActivity.class);
        assertEquals(SITE + "/kormid/show/1/4", detail.getStringExtra("listUrl"));
        assertEquals(SITE, detail.getStringExtra("firstUrl"));

        Activity detailScreen = open(detail);
        AdapterView<?> buttons = detailScreen.findViewById(R.id.list_btn_view);
        assertEquals(List.of("링크 1", "링크 2", "링크 3"), shown(buttons));
        assertEquals("The Office 4화", text(detailScreen, R.id.tv_list_title));
        // The info line combines year and episode count as the detail page gives them.
        assertEquals("2017년 · 4화", text(detailScreen, R.id.tv_movie_story));
        assertEquals(SITE + "/embed/kormid/1/4/1", opens(buttons, 0, VideoPlayerActivity.class).getStringExtra("baseUrl"));
    }

    @Test
    public void korMubiOpensKorListActivity() throws Exception {
        AdapterView<?> list = section(8).findViewById(R.id.listview);
        assertEquals(List.of("기생충", "부산행"), shown(list));
        // Films have no episode step: the list opens KorListActivity directly.
        Intent detail = opens(list, 1, KorListActivity.class);
        assertEquals(SITE + "/kormubi/show/1/1", detail.getStringExtra("listUrl"));
        Activity detailScreen = open(detail);
        assertEquals(List.of("링크 1", "링크 2", "링크 3"), shown(detailScreen.findViewById(R.id.list_btn_view)));
        assertEquals("부산행", text(detailScreen, R.id.tv_list_title));
    }

    @Test
    public void atkorMidListsASeriesEpisodesWhoseLinksLeadToThePlayer() throws Exception {
        AdapterView<?> list = section(9).findViewById(R.id.listview);
        assertEquals(List.of("Sherlock", "House"), shown(list));
        // AtkorEpsActivity is KorEpsListActivity with this site's selectors, so the same extras
        // and flow apply.
        Intent series = opens(list, 0, AtkorEpsActivity.class);
        assertEquals(SITE + "/atkormid/series/0", series.getStringExtra("listUrl"));
        assertEquals("Sherlock", series.getStringExtra("title"));

        Activity episodeScreen = open(series);
        assertEquals("Sherlock", text(episodeScreen, R.id.tv_title));
        AdapterView<?> episodes = episodeScreen.findViewById(R.id.list_btn_view);
        // Rows come from ".list-body .list-box" with titles from ".list-desc a .en".
        assertEquals(List.of("Sherlock 1화", "Sherlock 2화", "Sherlock 3화"), shown(episodes));
        // AtkorEpsActivity's linkScreen sends the tap to AtkorListActivity, not KorListActivity.
        Intent detail = opens(episodes, 2, AtkorListActivity.class);
        assertEquals(SITE + "/atkormid/show/0/3", detail.getStringExtra("listUrl"));

        Activity detailScreen = open(detail);
        AdapterView<?> buttons = detailScreen.findViewById(R.id.list_btn_view);
        assertEquals(List.of("링크 1", "링크 2"), shown(buttons));
        assertEquals("Sherlock 3화", text(detailScreen, R.id.tv_list_title));
        assertEquals(SITE + "/embed/atkormid/0/3/2", opens(buttons, 1, VideoPlayerActivity.class).getStringExtra("baseUrl"));
    }

    @Test
    public void atkorMuOpensAtkorListActivity() throws Exception {
        AdapterView<?> list = section(10).findViewById(R.id.listview);
        assertEquals(List.of("올드보이", "괴물"), shown(list));
        // Position 1 is "괴물", whose title the detail screen then shows.
        Intent detail = opens(list, 1, AtkorListActivity.class);
        Activity detailScreen = open(detail);
        assertEquals(List.of("링크 1", "링크 2", "링크 3"), shown(detailScreen.findViewById(R.id.list_btn_view)));
        assertEquals("괴물", text(detailScreen, R.id.tv_list_title));
    }

    @Test
    public void bayOpensItsDetailFromTheSitesOwnPathAndItsLinkResolvesThePlayer() throws Exception {
        AdapterView<?> list = section(11).findViewById(R.id.listview);
        assertEquals(List.of("꽃보다 남자", "커피프린스 1호점"), shown(list));
        Intent detail = opens(list, 0, BayListActivity.class);
        // The extra holds the path as the site writes it, with SITE passed separately in firstUrl;
        // the detail screen still reaches the page and lists its links.
        assertEquals("/bay/show/0/1", detail.getStringExtra("listUrl"));
        assertEquals(SITE, detail.getStringExtra("firstUrl"));

        Activity detailScreen = open(detail);
        AdapterView<?> buttons = detailScreen.findViewById(R.id.list_btn_view);
        assertEquals(List.of("링크 1", "링크 2"), shown(buttons));
        assertEquals("꽃보다 남자", text(detailScreen, R.id.tv_list_title));
        assertEquals("2016년", text(detailScreen, R.id.tv_movie_story));
        // The link screen hands the player the page's resolved URL, here the second link's.
        assertEquals(SITE + "/embed/bay/0/1/2", opens(buttons, 1, VideoPlayerActivity.class).getStringExtra("baseUrl"));
    }

    @Test
    public void linkOpensItsDetailFromTheSitesOwnPathAndItsLinkResolvesThePlayer() throws Exception {
        AdapterView<?> list = section(12).findViewById(R.id.listview);
        assertEquals(List.of("겨울연가", "대장금"), shown(list));
        Intent detail = opens(list, 1, LinkListActivity.class);
        // As in the section before, the listUrl is a path on the site, not a full URL.
        assertEquals("/link/show/1/1", detail.getStringExtra("listUrl"));

        Activity detailScreen = open(detail);
        AdapterView<?> buttons = detailScreen.findViewById(R.id.list_btn_view);
        assertEquals(List.of("링크 1", "링크 2", "링크 3"), shown(buttons));
        assertEquals("대장금", text(detailScreen, R.id.tv_list_title));
        assertEquals(SITE + "/embed/link/1/1/3", opens(buttons, 2, VideoPlayerActivity.class).getStringExtra("baseUrl"));
    }
}
