/*
 * Shows the episodes of one series as a grid, then opens the embedded player page for the episode
 * the user taps. GetGridView scrapes the list page named in the intent into listViewItemArr and
 * binds the grid. A tap stores the chosen item in nextUrl, nextTitle and nextImgUrl, and then
 * GetIframe runs, either right away or from the interstitial's close callback. GetIframe reads the
 * iframe address from that item's page and starts MaruListActivity2 with it. Both tasks share
 * mProgressDialog; onPause cancels them, and onResume restarts a list load that was cancelled.
 */
package com.ixrifen.umjichuktv.activity.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.ixrifen.umjichuktv.adapter.GridDramaAdapter;
import com.ixrifen.umjichuktv.item.GridDramaItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BujaEpsListActivity extends Activity {
    /**
     * A grid tap that comes within this many milliseconds of the previous tap is dropped by the
     * click listener.
     */
    private static final long MIN_CLICK_INTERVAL = 800L;
    private String TAG = " BujaEpsListActivity - ";
    private GridView gridView;
    private ListView btnListView;
    private TextView tv_title;
    private ImageView img_poster;
    private ArrayList<GridDramaItem> listViewItemArr;
    private GetGridView getGridView = null;
    /**
     * Holds the latest iframe lookup so that destroyAsync can cancel it; each tap or ad close
     * replaces it with a new task.
     */
    GetIframe getIframe;
    private String baseUrl = "";
    private String title = "";
    private String imgUrl = "";

    private LinearLayout youtubeAd;
    private ProgressDialog mProgressDialog;
    /**
     * Copy of the stored "adsCnt" counter; it is read again on every tap, and a value of 1 sends
     * that tap through the interstitial.
     */
    private int adsCnt = 0;
    SharedPreferences pref;
    private String listUrl = "";
    private InterstitialAd interstitialAd;
    AdRequest adRequest;
    /**
     * uptimeMillis of the last grid tap, including taps that were ignored; it starts at 0.
     */
    private long mLastClickTime;
    /**
     * Set by the click listener before GetIframe runs; GetIframe reads them later, even when it
     * starts from onAdClosed after the ad is dismissed.
     */
    private String nextUrl = "";
    private String nextTitle = "";
    private String nextImgUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//타이틀바 없애줌
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//풀스크린
        setContentView(R.layout.activity_buja_list);

        Intent intent = getIntent();
        // Any of these extras can be null; imgUrl is checked before the poster loads, but baseUrl
        // goes to Jsoup as it is.
        baseUrl = intent.getStringExtra("listUrl");
        title = intent.getStringExtra("title");
        imgUrl = intent.getStringExtra("imgUrl");

        // The "adsCnt" value is kept as a decimal string, not an int.
        pref = getSharedPreferences("pref", MODE_PRIVATE);
        // 저장되어 있는 값 불러옴
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null)); // 기본값 null

        // The first ad is requested at creation so it can be ready by the time a tap needs it.
        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_main));
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next ad, then open the item picked before this one.
                interstitialAd.loadAd(new AdRequest.Builder().build());
                getIframe = new GetIframe();
                getIframe.execute();
            }
        });

        tv_title = findViewById(R.id.tv_title);
        img_poster = findViewById(R.id.img_poster);
        tv_title.setText(title);
        if(imgUrl != null && !imgUrl.equals("")) {
            Picasso.with(BujaEpsListActivity.this)
                    .load(imgUrl)
                    .into(img_poster);
        }

        // The grid gets its adapter only after GetGridView finishes; nothing in this class fills
        // btnListView.
        gridView=findViewById(R.id.gridview);
        btnListView = findViewById(R.id.list_btn_view);

        getGridView = new GetGridView();
        getGridView.execute();
    }


    /**
     * Leaving the screen cancels the running tasks and closes the dialog, so no dialog outlives
     * the window.
     */
    @Override protected void onPause() {
        super.onPause();
        this.destroyAsync();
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
     * The list task is cancelled only while it is pending or running; cancelling the iframe task
     * after it has finished has no effect.
     */
    public void destroyAsync() {
        if (this.getGridView != null && this.getGridView.getStatus() != AsyncTask.Status.FINISHED) {
            this.getGridView.cancel(true);
        }
        if (this.getIframe != null) {
            this.getIframe.cancel(true);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * <pre>
     * GridView 관련
     * </pre>
     */
    public class GetGridView extends AsyncTask<Void, Void, Void> {

        ArrayList<String> btnTextArr = new ArrayList<String>();
        ArrayList<String> btnVideoUrlArr = new ArrayList<String>();
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work ends.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new list is made before each load, so a load restarted from onResume starts empty
            // rather than adding to a partial list.
            listViewItemArr = new ArrayList<GridDramaItem>();

            // 프로그레스 다이얼로그를 보여준다.
            mProgressDialog = new ProgressDialog(BujaEpsListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Log.d(TAG, "baseUrl : " + baseUrl);
                Document doc = Jsoup
                        .connect(baseUrl)
                        .timeout(15 * 1000) // 15초
                        .get();


                // Each ".each-video" inside the element that is both #load_video and .entry_list
                // becomes one item: its thumbnail link gives the title and page address, its img
                // the poster, and its p text the date. If nothing matches, the list stays empty.
                Elements elements = doc.select("#load_video.entry_list .each-video");
                for(Element element : elements) {
                    String title = element.select(".item-thumbnail a").attr("title");
                    String imgUrl = element.select(".item-thumbnail img").attr("src");
                    String videoUrl = element.select(".item-thumbnail a").attr("href");
                    String date = element.select("p").text();

                    GridDramaItem item = new GridDramaItem(title, date, imgUrl, videoUrl);
                    listViewItemArr.add(item);
                }
            } catch (Exception e) {
                failed = true;
                // Failures are noticed, and items added before the failure stay in the list.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (failed) {
                Toast.makeText(BujaEpsListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            }
            // The adapter and listener are set only when at least one item was parsed; with zero
            // items the grid is left as it was.
            if(BujaEpsListActivity.this != null && listViewItemArr.size() != 0) {
                gridView.setAdapter(new GridDramaAdapter(BujaEpsListActivity.this , listViewItemArr, R.layout.item_grid_drama));
                gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // 마지막 클릭 시간을 기록하고, 0.8초 이내의 연속 클릭은 무시한다.
                        long currentClickTime= SystemClock.uptimeMillis();
                        // For example, with the last tap at 10,000 ms and this one at 10,500,
                        // elapsed is 500, which is at most 800, so the tap is ignored;
                        // mLastClickTime still moves to 10,500, so a tap at 11,200 is ignored too.
                        long elapsedTime=currentClickTime-mLastClickTime;
                        mLastClickTime=currentClickTime;
                        // 중복클릭인 경우
                        if(elapsedTime<=MIN_CLICK_INTERVAL) {
                            return;
                        }

                        // Reading the stored value again on each tap picks up any change written
                        // since onCreate.
                        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

                        // 다음 화면으로 이동
                        if(adsCnt == 1) {
                            adsCnt++;

                            // 값 저장
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("adsCnt", "2");
                            // commit writes synchronously on the UI thread before the ad or task
                            // starts.
                            editor.commit();

                            // The item is stored now because the lookup may start later, from the
                            // ad listener, once the ad is dismissed.
                            nextUrl = listViewItemArr.get(position).getListUrl();
                            nextTitle = listViewItemArr.get(position).getTitle();
                            nextImgUrl = listViewItemArr.get(position).getImgUrl();
                            // An ad that has not loaded cannot show, so the item opens now.
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            } else {
                                getIframe = new GetIframe();
                                getIframe.execute();
                            }

                        } else {
                            // iframe 주소 찾기
                            nextUrl = listViewItemArr.get(position).getListUrl();
                            nextTitle = listViewItemArr.get(position).getTitle();
                            nextImgUrl = listViewItemArr.get(position).getImgUrl();
                            // With any counter other than 1 there is no ad, and the lookup for the
                            // tapped item starts at once.
                            getIframe = new GetIframe();
                            getIframe.execute();
                        }
                    }
                });
            }

            // 프로그레스 다이얼로그를 취소한다.
            if (mProgressDialog != null) {
                // Runs whether the load succeeded or failed, so the dialog never stays open after
                // this task.
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Fetches the page in nextUrl, takes the src of the iframe under .iframetrack, and opens
     * MaruListActivity2 with it; the next* fields must be set before execute.
     */
    public class GetIframe extends AsyncTask<Void, Void, Void> {
        String iframeUrl = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces the shared dialog reference, so that destroyAsync and onPostExecute close
            // this dialog.
            mProgressDialog = new ProgressDialog(BujaEpsListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Log.d(TAG, "nextUrl : " + nextUrl);
                Document doc = Jsoup
                        .connect(nextUrl)
                        .timeout(20 * 1000) // 20초
                        .get();

                // If nothing matches or the fetch fails, iframeUrl stays "" and a notice shows
                // instead.
                iframeUrl = doc.select(".iframetrack iframe").attr("src");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(BujaEpsListActivity.this != null) {
                // An empty address covers both a failed fetch and a page with no matching iframe.
                if (iframeUrl.equals("")) {
                    Toast.makeText(BujaEpsListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(BujaEpsListActivity.this, MaruListActivity2.class);
                    intent.putExtra("listUrl", iframeUrl);
                    intent.putExtra("title", nextTitle);
                    intent.putExtra("imgUrl", nextImgUrl);
                    // The counter goes to the next screen as the text "0", the same text form used
                    // for the stored value.
                    intent.putExtra("adsCnt", "0"); // 0으로 set
                    startActivity(intent);
                }
            }

            // The dialog closes whether the next screen started or the toast showed.
            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }



}
