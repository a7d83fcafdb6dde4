/*
 * Shows one show's episode links scraped with Jsoup from the listUrl extra and plays the one the
 * user taps. onCreate starts GetGridView, which reads .linkcontents li entries into index-aligned
 * label and URL lists and binds the labels to the button list. A debounced button tap stores its
 * URL in nextUrl and starts GetPlayer, which fetches that page and tries selectors in turn until
 * one yields a URL for VideoPlayerActivity. Both tasks share mProgressDialog; onPause cancels them
 * through destroyAsync, and onResume restarts a cancelled list load. A grid tap reopens the screen
 * through refresh with the tapped item's URL, title and poster.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrifen.umjichuktv.R;
import com.ixrifen.umjichuktv.activity.VideoPlayerActivity;
import com.ixrifen.umjichuktv.adapter.DramaBtnAdapter;
import com.ixrifen.umjichuktv.adapter.GridDramaAdapter;
import com.ixrifen.umjichuktv.item.GridDramaItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class QooListActivity extends Activity {

    private String TAG = " QooListActivity - ";

    /**
     * Shared by both tasks; each onPreExecute assigns a new dialog, and whichever one the field
     * holds is dismissed on completion or pause.
     */
    private ProgressDialog mProgressDialog;
    private GetGridView getGridView = null;
    /**
     * Set on each button tap so destroyAsync can cancel the latest player lookup when the activity
     * pauses.
     */
    private GetPlayer getPlayer;

    private TextView tv_title;
    private LinearLayout youtubeAd;
    private GridView gridView;
    private ListView btnListView;
    private ImageView img_poster;

    /**
     * Filled for the grid adapter; GetGridView.onPreExecute swaps in a new empty list on each
     * load.
     */
    private ArrayList<GridDramaItem> listViewItemArr;
    /**
     * Shared by the grid and button handlers, so a tap on either list within MIN_CLICK_INTERVAL of
     * a tap on the other is dropped too.
     */
    private long mLastClickTime;
    private static final long MIN_CLICK_INTERVAL = 800;

    private String baseUrl = "";
    private String title = "";
    private String imgUrl = "";
    /**
     * Written on the UI thread by the button handler just before GetPlayer starts, then read in
     * its background step.
     */
    private String nextUrl = "";

    /**
     * Parsed from the adsCnt string extra, raised once per accepted grid tap, and passed on by
     * refresh.
     */
    private int adsCnt = 0;
    private String listUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the framework throws; the flags
        // hide the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_qoo_list);

        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("listUrl");
        title = intent.getStringExtra("title");
        imgUrl = intent.getStringExtra("imgUrl");

        // The adsCnt extra must hold a decimal integer string; Integer.parseInt throws
        // NumberFormatException on null or non-numeric text.
        adsCnt = Integer.parseInt(intent.getStringExtra("adsCnt"));


        tv_title = findViewById(R.id.tv_title);
        img_poster = findViewById(R.id.img_poster);
        tv_title.setText(title);
        if(imgUrl != null && !imgUrl.equals("")){
            Picasso.with(this).load(imgUrl).into(img_poster);
        }

        gridView = findViewById(R.id.gridview);
        btnListView = findViewById(R.id.list_btn_view);

        // The first list load; onResume runs another only after onPause cancelled this one.
        getGridView = new GetGridView();
        getGridView.execute();

    }

    /**
     * Called by the grid handler after listUrl, title and imgUrl are overwritten with the tapped
     * item, so the new screen opens on that item. adsCnt is sent as a string because onCreate
     * parses it.
     */
    public void refresh(String listUrl){

        Intent intent = new Intent(QooListActivity.this, QooListActivity.class);
        intent.putExtra("listUrl", listUrl);
        intent.putExtra("title", title);
        intent.putExtra("imgUrl", imgUrl);
        intent.putExtra("adsCnt", ""+adsCnt);
        startActivity(intent);

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled AsyncTask skips onPostExecute, so no list is bound and no player starts
        // while paused.
        destroyAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A list load that onPause cancelled before it finished starts again.
        if (getGridView != null && getGridView.isCancelled()) {
            getGridView = new GetGridView();
            getGridView.execute();
        }
    }

    /**
     * Cancels the list load only while it is unfinished, so a completed load keeps isCancelled
     * false and onResume won't repeat it. The dialog is dismissed here because a cancelled task
     * never reaches its own dismiss.
     */
    public void destroyAsync() {
        if (getGridView != null && getGridView.getStatus() != AsyncTask.Status.FINISHED) {
            getGridView.cancel(true);
        }
        if (getPlayer != null) {
            getPlayer.cancel(true);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Scrapes nextUrl and tries selectors from most to least specific; the result is left in
     * playerUrl, "" if nothing matched.
     */
    public class GetPlayer extends AsyncTask<Void, Void, Void> {

        String playerUrl = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(QooListActivity.this);
            mProgressDialog.setTitle("플레이어를 찾는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Log.d(TAG, "nextUrl : " + nextUrl);
                // Runs in the background with a 15-second timeout; a network or HTTP error jumps
                // to the catch with playerUrl still "".
                Document doc = Jsoup.connect(nextUrl).timeout(15000).get();
                // Elements.attr gives the value from the first matching element that has the
                // attribute, or "" when none does, which is what each fallback below tests.
                playerUrl = doc.select(".player iframe").attr("src");

                if(playerUrl == null || playerUrl.equals("")){
                    playerUrl = doc.select(".div-container .div-center a").attr("href");
                }

                // For a media.videomovil link, that page is fetched and its first iframe src
                // taken. first() is null when it has no iframe, and the NullPointerException ends
                // the search in the catch. Later fallbacks search this second page.
                if(playerUrl.contains("media.videomovil")){
                    doc = Jsoup.connect(playerUrl).timeout(15000).get();
                    playerUrl = doc.select("iframe").first().attr("src");
                }

                if(playerUrl == null || playerUrl.equals("")){
                    playerUrl = doc.select(".player a").attr("href");
                }


                if(playerUrl == null || playerUrl.equals("")){
                    playerUrl = doc.select(".player a").attr("href");
                }

                if(playerUrl == null || playerUrl.equals("")){
                    // Last resort: the src of the first iframe anywhere in the current doc.
                    playerUrl = doc.select("iframe").attr("src");
                }



            } catch (Exception e) {
                // Errors are swallowed. onPostExecute starts the player with whatever playerUrl
                // holds, or shows a notice if it is "".
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The player is opened only when a URL was resolved.
            if (playerUrl.equals("")) {
                Toast.makeText(QooListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(QooListActivity.this, VideoPlayerActivity.class);
                intent.putExtra("baseUrl", playerUrl);
                startActivity(intent);
            }

            // Closes the dialog after the player is started or the toast shown.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

    }

    /**
     * Loads the episode links for baseUrl. btnTextArr and btnVideoUrlArr are always appended
     * together, so index i matches across both, which the button handler relies on.
     */
    public class GetGridView extends AsyncTask<Void, Void, Void> {

        ArrayList<String> btnTextArr = new ArrayList<String>();
        ArrayList<String> btnVideoUrlArr = new ArrayList<String>();
        /**
         * Set when the fetch or parsing throws, so the failure toast is chosen over the not-ready
         * one.
         */
        boolean failed = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list per load, so a reload from onResume doesn't keep an earlier run's
            // items.
            listViewItemArr = new ArrayList<GridDramaItem>();
            mProgressDialog = new ProgressDialog(QooListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                Log.d(TAG, "baseUrl : " + baseUrl);
                Document doc = Jsoup.connect(baseUrl).timeout(15000).get();

                // Each li under .linkcontents is one episode: the text of its .link01 element is
                // the label and the href of its .linkshow element is the URL. An li missing either
                // still adds "" for it, which keeps the pair.
                Elements dramas = doc.select(".linkcontents li");
                String btnVideoUrl = "";
                for (Element drama : dramas) {
                    String btnText = drama.select(".link01").text();
                    btnVideoUrl = drama.select(".linkshow").attr("href");

                    btnTextArr.add(btnText);
                    btnVideoUrlArr.add(btnVideoUrl);
                }

                //플레이어가 나오는 영상을 바로 가리킬때
                if(btnTextArr.size() == 0){
                    // With no li entries but an embedded player, the button gets baseUrl itself
                    // rather than the iframe src, so GetPlayer later refetches this page and reads
                    // the same .player iframe.
                    btnVideoUrl = doc.select(".player iframe").attr("src");
                    Log.d(TAG, "btnVideoUrl : " + btnVideoUrl);

                    if(btnVideoUrl != null &&  !btnVideoUrl.equals("")){
                        btnTextArr.add("링크 1");
                        btnVideoUrlArr.add(baseUrl);
                    }
                }

                if(btnTextArr.size() == 0){
                    // Used only when both steps above found nothing: each anchor in .div-container
                    // .div-center becomes a button, with its text as the label and its href as the
                    // URL.
                    Elements links = doc.select(".div-container .div-center a");
                    for(int i = 0; i < links.size(); i++){
                        String aTxt = links.get(i).text();
                        String aUrl = links.get(i).attr("href");
                        btnTextArr.add(aTxt);
                        btnVideoUrlArr.add(aUrl);
                    }
                }

            } catch (Exception e) {
                // Pairs added before the exception stay, so a partial list is still bound.
                failed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The grid gets an adapter and click handler only when listViewItemArr holds items.
            if(QooListActivity.this!=null && listViewItemArr.size() != 0) {
                gridView.setAdapter(new GridDramaAdapter(QooListActivity.this, listViewItemArr, R.layout.item_grid_drama));

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                        // mLastClickTime is updated even for a dropped tap. Example: taps at
                        // 10,000, 10,500 and 11,200 ms; the first is accepted, and gaps of 500 and
                        // 700 ms are both ≤ 800, so both are dropped.
                        long currentClickTime = SystemClock.uptimeMillis();
                        long elapsedTime = currentClickTime - mLastClickTime;
                        mLastClickTime = currentClickTime;
                        // 중복 클릭인 경우 무시
                        if (elapsedTime <= MIN_CLICK_INTERVAL) {
                            return;
                        }


                        adsCnt++;
                        Log.d(TAG, "adsCnt : " + adsCnt);

                        listUrl = listViewItemArr.get(position).getListUrl();
                        title = listViewItemArr.get(position).getTitle();
                        imgUrl = listViewItemArr.get(position).getImgUrl();
                        // Opens the screen for the tapped item; refresh also finishes this
                        // activity.
                        refresh(listUrl);

                    }
                });

            }

            // failed takes precedence, so a fetch error shows the failure toast even when the list
            // is also empty.
            if(failed){
                Toast.makeText(QooListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else if(btnTextArr.size() == 0){
                Toast.makeText(QooListActivity.this, "방송 준비 중입니다. 1시간 내에 완료됩니다.", Toast.LENGTH_SHORT).show();
            }

            // Bound even when btnTextArr is empty, which leaves an empty button list.
            DramaBtnAdapter adapter = new DramaBtnAdapter(btnTextArr);
            btnListView.setAdapter(adapter);
            btnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                    // Same debounce as the grid, with the shared mLastClickTime, so a quick second
                    // tap can't start a second GetPlayer.
                    long currentClickTime = SystemClock.uptimeMillis();
                    long elapsedTime = currentClickTime - mLastClickTime;
                    mLastClickTime = currentClickTime;
                    // 중복 클릭인 경우 무시
                    if (elapsedTime <= MIN_CLICK_INTERVAL) {
                        return;
                    }

                    // position is valid for btnVideoUrlArr because both lists were filled in
                    // pairs.
                    nextUrl = btnVideoUrlArr.get(position);

                    // A new task for each tap, because an AsyncTask instance can be executed only
                    // once; the field keeps the latest one for destroyAsync.
                    getPlayer = new GetPlayer();
                    getPlayer.execute();
                }
            });

            // Closes the list dialog on every outcome.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

    }



}
