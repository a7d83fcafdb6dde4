/*
 * Shows one show's page: a title, an optional poster and a list of episode link buttons scraped
 * with Jsoup from the URL passed in the listUrl extra. onCreate reads the extras and starts
 * GetGridView. Its background step fills two index-aligned lists of labels and URLs, and its UI
 * step binds the labels to the button list. Tapping a button opens VideoPlayerActivity with that
 * URL. GetPlayer is a separate task that turns the page at nextUrl into a player URL by trying
 * several selectors in turn. Both tasks share mProgressDialog; onPause cancels them through
 * destroyAsync, and onResume restarts a cancelled list load.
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

public class MaruListActivity2 extends Activity {

    private String TAG = " MaruListActivity2 - ";

    /**
     * Shared by GetPlayer and GetGridView; each onPreExecute assigns a new dialog here, and
     * destroyAsync and each onPostExecute dismiss whichever one the field holds.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Kept so onPause can cancel the load and onResume can tell, through isCancelled, that it must
     * run again.
     */
    private GetGridView getGridView = null;
    private GetPlayer getPlayer;

    private TextView tv_title;
    private LinearLayout youtubeAd;
    private GridView gridView;
    private ListView btnListView;
    private ImageView img_poster;

    /**
     * Backs the grid adapter; GetGridView.onPreExecute replaces it with a new empty list on each
     * load, and the grid click handler reads items from it by position.
     */
    private ArrayList<GridDramaItem> listViewItemArr;
    /**
     * Uptime in ms of the last grid tap, used to drop taps that come within MIN_CLICK_INTERVAL of
     * the previous one.
     */
    private long mLastClickTime;
    private static final long MIN_CLICK_INTERVAL = 800;

    /**
     * Page that GetGridView scrapes, taken from the listUrl extra.
     */
    private String baseUrl = "";
    private String title = "";
    private String imgUrl = "";
    /**
     * Episode URL taken from the button list; GetPlayer fetches this page.
     */
    private String nextUrl = "";

    /**
     * Parsed from the adsCnt string extra in onCreate, raised once per accepted grid tap, and
     * passed on as a string by refresh.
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

        // The adsCnt extra must hold a decimal integer string, because Integer.parseInt throws
        // NumberFormatException on null or non-numeric text; refresh writes it as ""+adsCnt to
        // meet this.
        adsCnt = Integer.parseInt(intent.getStringExtra("adsCnt"));


        tv_title = findViewById(R.id.tv_title);
        img_poster = findViewById(R.id.img_poster);
        tv_title.setText(title);
        // The poster is loaded only when a non-empty URL was passed; otherwise the ImageView keeps
        // its layout default.
        if(imgUrl != null && !imgUrl.equals("")){
            Picasso.with(this).load(imgUrl).into(img_poster);
        }

        gridView = findViewById(R.id.gridview);
        btnListView = findViewById(R.id.list_btn_view);

        // The first list load starts here; onResume starts another one only if onPause cancelled
        // this one first.
        getGridView = new GetGridView();
        getGridView.execute();

    }

    /**
     * Opens a new copy of this activity for listUrl and finishes the current one. title and imgUrl
     * are sent as the fields hold them at call time.
     */
    public void refresh(String listUrl){

        Intent intent = new Intent(MaruListActivity2.this, MaruListActivity2.class);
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
        // A cancelled AsyncTask skips onPostExecute, so no list is built and no player opens while
        // the activity is paused; onResume starts an unfinished list load again.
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
     * The list load is cancelled only while pending or running, so a finished load keeps
     * isCancelled false and onResume won't repeat it. The dialog is dismissed here because a
     * cancelled task never reaches the dismiss in its onPostExecute.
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
            mProgressDialog = new ProgressDialog(MaruListActivity2.this);
            mProgressDialog.setTitle("플레이어를 찾는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Log.d(TAG, "nextUrl : " + nextUrl);
                // Runs on the background thread with a 15-second timeout; a network or HTTP error
                // jumps to the catch with playerUrl still "".
                Document doc = Jsoup.connect(nextUrl).timeout(15000).get();
                // Elements.attr returns the value from the first matching element that has the
                // attribute, or "" when none does, so each fallback below tests for "".
                playerUrl = doc.select(".player iframe").attr("src");

                if(playerUrl == null || playerUrl.equals("")){
                    playerUrl = doc.select(".div-container .div-center a").attr("href");
                }

                // For a media.videomovil link, that page is fetched and its first iframe src
                // taken. first() is null when it has no iframe, and the NullPointerException ends
                // the search in the catch. doc now holds the second page, so the fallbacks below
                // search that page.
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

                Log.d(TAG, "playerUrl : " + playerUrl);



            } catch (Exception e) {
                // The failure is only printed; onPostExecute then acts on playerUrl as it stands.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (playerUrl.equals("")) {
                Toast.makeText(MaruListActivity2.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(MaruListActivity2.this, VideoPlayerActivity.class);
                intent.putExtra("baseUrl", playerUrl);
                startActivity(intent);
            }

            // Dismissed last, after the player has been started or the toast shown.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

    }

    /**
     * Loads the episode links for baseUrl. btnTextArr and btnVideoUrlArr are always appended
     * together, so index i in one matches index i in the other, which the button click handler
     * relies on.
     */
    public class GetGridView extends AsyncTask<Void, Void, Void> {

        ArrayList<String> btnTextArr = new ArrayList<String>();
        ArrayList<String> btnVideoUrlArr = new ArrayList<String>();
        /**
         * Set when the fetch or parsing throws, so onPostExecute picks the failure toast over the
         * not-ready one.
         */
        boolean failed = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list for each load, so a reload from onResume doesn't append to items from
            // an earlier run.
            listViewItemArr = new ArrayList<GridDramaItem>();
            mProgressDialog = new ProgressDialog(MaruListActivity2.this);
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

                // Each input under #video_link_panel is one episode: its id attribute becomes the
                // button label and its value the video URL. Example: two inputs give buttons at
                // positions 0 and 1.
                Elements dramas = doc.select("#video_link_panel input");
                String btnVideoUrl = "";
                for (Element drama : dramas) {
                    String btnText = drama.attr("id");
                    btnVideoUrl = drama.attr("value");

                    btnTextArr.add(btnText);
                    btnVideoUrlArr.add(btnVideoUrl);
                }

                //플레이어가 나오는 영상을 바로 가리킬때
                if(btnTextArr.size() == 0){
                    // With no inputs, the page may embed the player directly; its iframe src
                    // becomes a single button labelled 링크 1, added only when non-empty so the
                    // lists stay paired.
                    btnVideoUrl = doc.select(".player iframe").attr("src");
                    Log.d(TAG, "btnVideoUrl : " + btnVideoUrl);

                    if(btnVideoUrl != null &&  !btnVideoUrl.equals("")){
                        btnTextArr.add("링크 1");
                        btnVideoUrlArr.add(btnVideoUrl);
                    }
                }

                if(btnTextArr.size() == 0){
                    // Used only when both steps above found nothing: every anchor in
                    // .div-container .div-center becomes a button, with its text as the label and
                    // its href as the URL.
                    Elements links = doc.select(".div-container .div-center a");
                    for(int i = 0; i < links.size(); i++){
                        String aTxt = links.get(i).text();
                        String aUrl = links.get(i).attr("href");
                        btnTextArr.add(aTxt);
                        btnVideoUrlArr.add(aUrl);
                    }
                }

            } catch (Exception e) {
                // Pairs added before the exception stay, so a partial list is still bound below.
                failed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The grid gets an adapter and click handler only when listViewItemArr holds items.
            if(MaruListActivity2.this!=null && listViewItemArr.size() != 0) {
                gridView.setAdapter(new GridDramaAdapter(MaruListActivity2.this, listViewItemArr, R.layout.item_grid_drama));

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                        // mLastClickTime is updated even for a dropped tap. Example: taps at
                        // 10,000, 10,500 and 11,200 ms; the first is accepted, then gaps of 500
                        // and 700 are both ≤ 800, so both are dropped although the third is 1,200
                        // ms after the accepted one.
                        long currentClickTime = SystemClock.uptimeMillis();
                        long elapsedTime = currentClickTime - mLastClickTime;
                        mLastClickTime = currentClickTime;
                        // 중복 클릭인 경우 무시
                        if (elapsedTime <= MIN_CLICK_INTERVAL) {
                            return;
                        }


                        // Counted only for taps that pass the debounce.
                        adsCnt++;
                        Log.d(TAG, "adsCnt : " + adsCnt);

                        // The tapped item's list URL, title and poster URL are copied into the
                        // activity fields.
                        listUrl = listViewItemArr.get(position).getListUrl();
                        title = listViewItemArr.get(position).getTitle();
                        imgUrl = listViewItemArr.get(position).getImgUrl();

                    }
                });

            }

            // failed takes precedence, so a fetch error shows the failure toast even though the
            // list is also empty.
            if(failed){
                Toast.makeText(MaruListActivity2.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else if(btnTextArr.size() == 0){
                Toast.makeText(MaruListActivity2.this, "방송 준비 중입니다. 1시간 내에 완료됩니다.", Toast.LENGTH_SHORT).show();
            }

            // Bound even when btnTextArr is empty, which leaves an empty button list.
            DramaBtnAdapter adapter = new DramaBtnAdapter(btnTextArr);
            btnListView.setAdapter(adapter);
            btnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                    // position indexes btnVideoUrlArr directly, which is valid because both lists
                    // were filled in pairs; the URL goes to VideoPlayerActivity as is, without
                    // GetPlayer.
                    nextUrl = btnVideoUrlArr.get(position);

                    Intent intent = new Intent(MaruListActivity2.this, VideoPlayerActivity.class);
                    intent.putExtra("baseUrl", nextUrl);
                    startActivity(intent);
                }
            });

            // Runs on every outcome, closing the dialog opened in onPreExecute.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

    }



}
