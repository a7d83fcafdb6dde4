/*
 * Shows a paged list of episode titles scraped from a web page and, when one is tapped, fetches
 * that entry's page to find an embedded iframe whose src is passed to MaruListActivity2. onCreate
 * reads the list URL, title, poster URL and a counter from the launching intent, then starts
 * GetListView. The previous and next buttons change pageNum and start a fresh GetListView, which
 * rebuilds three parallel lists of titles, image URLs and page URLs. While lastPage is still "1",
 * a load also reads the pager links to learn the last page and to rewrite baseUrl, so that later
 * pages are fetched as baseUrl plus the page number. onPause and onDestroy cancel running tasks
 * through destroyAsync, and onResume restarts a list load that was cancelled.
 */
package com.ixrifen.umjichuktv.activity.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrifen.umjichuktv.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MaruEpsListActivity2 extends Activity implements View.OnClickListener {
    private String TAG = " MaruEpsListActivity2 - ";

    /**
     * The current list load; onResume checks its cancelled state to decide whether to start a new
     * one.
     */
    private GetListView getListView = null;
    private GetIframe getIframe;

    /**
     * Starts as the intent's list URL; once the pager is parsed it becomes a prefix ending in "/",
     * to which the page number is appended.
     */
    private String baseUrl = "";
    private String title = "";
    private String imgUrl = "";
    private int adsCnt = 0;
    private String listUrl = "";
    /**
     * Set by a list item tap and read by GetIframe, which fetches nextUrl and passes nextTitle and
     * nextImgUrl on.
     */
    private String nextUrl = "";
    private String nextTitle = "";
    private String nextImgUrl = "";

    /**
     * One-based page shown and requested; the buttons keep it between 1 and the number in
     * tv_lastPage.
     */
    private int pageNum = 1;
    /**
     * Kept as the pager's text; while it equals "1", GetListView fetches baseUrl unchanged instead
     * of baseUrl plus pageNum.
     */
    private String lastPage = "1";
    /**
     * Cleared once a pager with six or more links has been parsed, so that branch runs at most
     * once.
     */
    private boolean getLastFlag = true;

    ArrayAdapter adapter;
    private TextView tv_title, tv_currentPage, tv_lastPage;
     private Button preBtn, nextBtn;
    private ListView listView;
    /**
     * Parallel lists filled index by index, so position i in each describes the same entry.
     */
    List<String> listTitleArr;
    List<String> listImgUrlArr;
    List<String> listPageUrlArr;
    private LinearLayout youtubeAd;
    private ImageView img_poster;

    /**
     * Item taps closer together than this many milliseconds are ignored.
     */
    private static final long MIN_CLICK_INTERVAL = 800;
    /**
     * Shared by both tasks: each one replaces it in onPreExecute, so a dismiss always reaches the
     * dialog shown last.
     */
    private ProgressDialog mProgressDialog;
    private long mLastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_maru_eps_list);

        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("listUrl");
        title = intent.getStringExtra("title");
        imgUrl = intent.getStringExtra("imgUrl");
        // adsCnt arrives as a string extra; a missing or non-numeric value makes parseInt throw
        // and onCreate fail.
        adsCnt = Integer.parseInt(intent.getStringExtra("adsCnt"));

        tv_title = findViewById(R.id.tv_title);
        img_poster = findViewById(R.id.img_poster);

        tv_title.setText(title);
        // Picasso is only asked to load when a non-empty poster URL was passed.
        if (imgUrl != null && !imgUrl.equals("")) {
            Picasso.with(MaruEpsListActivity2.this).load(imgUrl).into(img_poster);
        }


        listView = findViewById(R.id.list_listview);

        tv_currentPage = findViewById(R.id.fr01_currentpage);
        tv_lastPage = findViewById(R.id.fr01_lastpage);
        // Both labels read 1 until the first load's onPostExecute sets them.
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");

        preBtn = findViewById(R.id.fr01_prebtn);
        nextBtn = findViewById(R.id.fr01_nextbtn);

        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        getListView = new GetListView();
        getListView.execute();


    }

    /**
     * Replaces this screen with a fresh instance for another list URL, keeping the title, poster
     * and counter, then finishes this one.
     */
    public void refresh(String url) {
        Intent intent = new Intent(MaruEpsListActivity2.this, MaruEpsListActivity2.class);
        intent.putExtra("listUrl", url);
        intent.putExtra("title", title);
        intent.putExtra("imgUrl", imgUrl);
        // The counter goes out as a string because onCreate reads it back with getStringExtra and
        // parseInt.
        intent.putExtra("adsCnt", adsCnt + "");
        startActivity(intent);
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();
        destroyAsync();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A list load that onPause cancelled before it finished starts again.
        if (getListView != null && getListView.isCancelled()) {
            getListView = new GetListView();
            getListView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyAsync();
    }

    /**
     * The list load is cancelled only while unfinished, so a completed load never reads as
     * cancelled and onResume does not repeat it; the iframe lookup is cancelled whatever its
     * state.
     */
    public void destroyAsync(){
        if(getListView !=null && getListView.getStatus() != AsyncTask.Status.FINISHED)
            getListView.cancel(true);
        if(getIframe != null)
            getIframe.cancel(true);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Fetches the tapped entry's page in the background and opens MaruListActivity2 with the src
     * of the first iframe inside .iframetrack.
     */
    public class GetIframe extends AsyncTask<Void, Void, Void> {
        String iframeUrl = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(MaruEpsListActivity2.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Log.d(TAG, "nextUrl : " + nextUrl);
                // Allows up to 20 seconds for the entry page, longer than the 15 seconds the list
                // pages get.
                Document doc = Jsoup.connect(nextUrl).timeout(20000).get();
                // attr on the selection gives the first match's src, or an empty string when none
                // matches. If the fetch fails, iframeUrl stays "" and a notice shows instead of the
                // next screen.
                iframeUrl = doc.select(".iframetrack iframe").attr("src");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (iframeUrl.equals("")) {
                Toast.makeText(MaruEpsListActivity2.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(MaruEpsListActivity2.this, MaruListActivity2.class);
                intent.putExtra("listUrl", iframeUrl);
                intent.putExtra("title", nextTitle);
                intent.putExtra("imgUrl", nextImgUrl);
                // The counter passed on is always "0", not this screen's adsCnt.
                intent.putExtra("adsCnt", "0");
                startActivity(intent);
            }

            if (mProgressDialog != null)
                mProgressDialog.dismiss();

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fr01_prebtn:
                // Previous does nothing on page 1. Otherwise a running load is cancelled before
                // the new one starts, so the old one stops adding entries.
                if (pageNum != 1) {
                    pageNum = pageNum - 1;
                    if(getListView !=null)
                    getListView.cancel(true);
                    getListView = new GetListView();
                    getListView.execute();
                }
                break;
            case R.id.fr01_nextbtn:
                // Next stops at the number shown in tv_lastPage. For example, with last page 3,
                // pageNum 2 moves to 3, and pageNum 3 does nothing.
                if (tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("")) {
                    if (pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                        pageNum = pageNum + 1;
                        if(getListView !=null)
                            getListView.cancel(true);
                        getListView = new GetListView();
                        getListView.execute();
                    }
                }

                break;
        }
    }

    /**
     * Loads one page of the list into the parallel lists and, while the last page is unknown,
     * derives the page count and URL prefix from the pager.
     */
    public class GetListView extends AsyncTask<Void, Void, Void> {
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each load gets new, empty lists, so entries from the previous page are not kept.
            listTitleArr = new ArrayList<>();
            listImgUrlArr = new ArrayList<>();
            listPageUrlArr = new ArrayList<>();

            mProgressDialog = new ProgressDialog(MaruEpsListActivity2.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Document doc;
                // The first fetch uses the intent's URL as given. After the pager gives a last
                // page other than "1", the page number is appended to the prefix: prefix "a/b/"
                // and pageNum 2 give "a/b/2".
                if (lastPage.equals("1")) {
                    Log.d(TAG, "baseUrl : " + baseUrl);
                    doc = Jsoup.connect(baseUrl).timeout(15000).get();
                } else {
                    Log.d(TAG, "baseUrl : " + baseUrl + pageNum);
                    doc = Jsoup.connect(baseUrl + pageNum).timeout(15000).get();
                }

                // Each .each-video block under .entry_list yields one entry: the title and link
                // come from the thumbnail anchor and the image from the thumbnail img, with "" for
                // any missing attribute.
                Elements elements = doc.select(".entry_list .each-video");
                for (Element element : elements) {
                    // A cancelled load stops before it adds to the lists of the load that replaced it.
                    if (isCancelled()) return null;
                    String title = element.select(".item-thumbnail a").attr("title");
                    String imgUrl = element.select(".item-thumbnail img").attr("src");
                    String pageUrl = element.select(".item-thumbnail a").attr("href");
                    listTitleArr.add(title);
                    listImgUrlArr.add(imgUrl);
                    listPageUrlArr.add(pageUrl);
                }

                if (lastPage.equals("1") && getLastFlag) {
                    Elements pageElements = doc.select("#pages.pages a");
                    // No pager links means a single page.
                    if (pageElements.size() == 0) {
                        lastPage = "1";
                    } else {
                        // With fewer than six links, the second-to-last link's text is the last
                        // page, and that link's id, with its final "/" segment dropped, becomes
                        // the prefix; an id of "a/b/3" gives "a/b/". getLastFlag stays set, but a
                        // lastPage other than "1" already stops later passes.
                        if (pageElements.size() < 6) {
                            lastPage = pageElements.get(pageElements.size() - 2).text();
                            String[] split = pageElements.get(pageElements.size() - 2).attr("id").split("/");
                            baseUrl = "";
                            for (int i = 0; i < split.length - 1; i++)
                                baseUrl = baseUrl + split[i] + "/";
                        } else {
                            // With six or more links, the final id segment of the last link is the
                            // last page (an id of "a/b/9" gives "9"), and the prefix comes from
                            // the second-to-last link's id.
                            String[] split = pageElements.get(pageElements.size() - 1).attr("id").split("/");
                            lastPage = split[split.length - 1];

                            String[] split2 = pageElements.get(pageElements.size() - 2).attr("id").split("/");
                            baseUrl = "";
                            for (int i = 0; i < split2.length - 1; i++)
                                baseUrl = baseUrl + split2[i] + "/";

                            Log.d(TAG, "refresh baseUrl : " + baseUrl);
                            getLastFlag = false;
                        }
                    }
                }

            } catch (Exception e) {
                // A failed load still shows any entries added before the exception, together with
                // the failure notice.
                failed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The page labels are updated even when the load failed.
            tv_currentPage.setText(pageNum + "");
            tv_lastPage.setText(lastPage);
            if (failed) {
                Toast.makeText(MaruEpsListActivity2.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            }

            if (MaruEpsListActivity2.this != null) {
                // If no entries were read, the list view keeps its previous adapter and click
                // listener.
                if (listTitleArr.size() != 0) {
                    adapter = new ArrayAdapter(MaruEpsListActivity2.this, android.R.layout.simple_list_item_1, listTitleArr);
                    listView.setAdapter(adapter);
                    // Final references to this load's lists, so a tap reads the entries the
                    // adapter shows even after a later load replaces the fields.
                    final List<String> titles = listTitleArr, imgUrls = listImgUrlArr, pageUrls = listPageUrlArr;
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Every tap, ignored or not, resets mLastClickTime. Taps at 0, 500 and
                            // 1000 ms open only the first, because each gap is 500 ms, which is
                            // not more than 800.
                            long currentClickTime = SystemClock.uptimeMillis();
                            long elapsedTime = currentClickTime - mLastClickTime;
                            mLastClickTime = currentClickTime;
                            if (elapsedTime <= MIN_CLICK_INTERVAL) {
                                return; // 중복클릭 방지 시간 설정
                            } else {
                                adsCnt++;
                                nextUrl = pageUrls.get(position);
                                nextTitle = titles.get(position);
                                nextImgUrl = imgUrls.get(position);
                                // A new task for each accepted tap, since an AsyncTask instance
                                // can execute only once.
                                getIframe = new GetIframe();
                                getIframe.execute();
                            }
                        }
                    });
                }
            }


            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }

    }

}
