/*
 * Shows a fullscreen detail page for one title, built from a page whose address is the "firstUrl"
 * extra followed by the "listUrl" extra. GetListView fetches it with Jsoup off the main thread,
 * fills the poster, title and story, and lists the page's button links. A tap stores the chosen
 * link in nextUrl and starts GetPlayer, which opens VideoPlayerActivity with the page's iframe
 * src, or shows a toast when there is none. Both tasks share mProgressDialog, and destroyAsync
 * cancels them and closes it on pause and destroy.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrifen.umjichuktv.R;
import com.ixrifen.umjichuktv.activity.VideoPlayerActivity;
import com.ixrifen.umjichuktv.adapter.MidBtnAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkListActivity extends Activity {

    private String TAG = " LinkListActivity - ";

    /**
     * Kept so onResume can detect a list load cancelled by onPause and rerun it.
     */
    private GetListView getListView = null;
    private GetPlayer getPlayer = null;

    private ListView btnListView;

    private ImageView posterView;
    private TextView titleView;
    private TextView storyView;

    private ProgressDialog mProgressDialog;
    private String baseUrl = "";
    private String playerUrl = "";

    /**
     * Set on the main thread by the click handler before GetPlayer executes, then read in its
     * background step.
     */
    private String nextUrl = "";

    private int adsCnt = 0;
    private String firstUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_mubi_list);

        Intent subIntent = getIntent();
        baseUrl = subIntent.getStringExtra("listUrl");
        firstUrl = subIntent.getStringExtra("firstUrl");
        // The "adsCnt" extra must parse as an integer, or onCreate throws NumberFormatException.
        adsCnt = Integer.parseInt(subIntent.getStringExtra("adsCnt"));

        posterView = findViewById(R.id.iv_list_poster);
        titleView = findViewById(R.id.tv_list_title);
        storyView = findViewById(R.id.tv_movie_story);
        btnListView = findViewById(R.id.list_btn_view);

        getListView = new GetListView();
        getListView.execute();
    }

    public String AddHttps(String url) {
        String result = url;

        if (!url.contains("http")) {
            result = "https:" + url;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels unfinished loads and closes the dialog each time the activity is paused; only
        // the list load is restarted by onResume.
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
     * A finished list task is left alone, so it never reads as cancelled and is not reloaded.
     * Cancelled tasks never reach onPostExecute, so the dialog is dismissed here instead.
     */
    public void destroyAsync() {

        if (getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED) {
            getListView.cancel(true);
        }

        if (getPlayer != null) {
            getPlayer.cancel(true);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    // Get ListView
    public class GetListView extends AsyncTask<Void, Void, Void> {

        /**
         * Results of the background step, read in onPostExecute; they stay empty when the request
         * fails.
         */
        String imgUrl = "", title = "";
        String story = "";
        boolean failed = false;

        /**
         * Parallel lists filled from the same anchor in the same loop pass, so equal indexes
         * belong together.
         */
        ArrayList<String> btnTextArr = new ArrayList<String>();
        List<String> btnVideoUrlArr = new ArrayList<String>();

        List<String> listTitleArr = new ArrayList<>();
        List<String> listPageUrlArr = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //여기서 대기화면 보여지게하기
            mProgressDialog = new ProgressDialog(LinkListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                Log.d(TAG, "baseUrl : " + firstUrl + baseUrl);

                // URL 설정하고 접속하기
                Document doc = Jsoup.connect(firstUrl + baseUrl).timeout(15000).get();

                // 이미지가 없으면 빈 문자열로 두어 기본 이미지를 표시
                String imgSrc = doc.select(".thumbnail img.pull-left").attr("src");
                imgUrl = imgSrc.isEmpty() ? "" : "https:" + imgSrc;
                title = doc.select(".thumbnail h2").text();
                story = doc.select(".thumbnail p").text();

                // Only anchors with class btn inside a center element under #page-wrapper become
                // buttons, in document order.
                Elements page_category = doc.select("#page-wrapper center a.btn");

                for (Element page : page_category) {
                    String btnTitle = page.text();
                    String btnUrl = page.attr("href");

                    btnTextArr.add(btnTitle);
                    btnVideoUrlArr.add(btnUrl);
                }

            } catch (Exception e) {
                // The toast appears, but any fields set before the exception are still displayed.
                failed = true;
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            titleView.setText(title);
            storyView.setText(story);
            if (failed) {
                Toast.makeText(LinkListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            }

            if (imgUrl != null && !imgUrl.equals("")) {
                Picasso.with(LinkListActivity.this).load(imgUrl).into(posterView);
            } else {
                posterView.setImageResource(R.drawable.noimage);
            }

            // Labels go to the adapter while URLs stay in btnVideoUrlArr under the same position.
            btnListView.setAdapter(new MidBtnAdapter(btnTextArr));

            // ListView Item Click Listener
            btnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // First tap passes because mLastClickTime starts at 0; taps at 2000 ms and
                    // 2600 ms differ by 600, which is at most 800, so the second is dropped, and
                    // dropped taps still move the timestamp.
                    long currentClickTime = SystemClock.uptimeMillis();
                    long elapsedTime = currentClickTime - mLastClickTime;
                    mLastClickTime = currentClickTime;

                    // 중복클릭인 경우 무시
                    if (elapsedTime <= MIN_CLICK_INTERVAL)
                        return;


                    nextUrl = btnVideoUrlArr.get(position);
                    // A new task per tap, because an AsyncTask instance executes only once; the
                    // field lets destroyAsync cancel the newest.
                    getPlayer = new GetPlayer();
                    getPlayer.execute();
                }
            });

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

        }
    }

    // Get Player
    public class GetPlayer extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //여기서 대기화면 보여지게하기
            playerUrl = "";

            mProgressDialog = new ProgressDialog(LinkListActivity.this);
            mProgressDialog.setTitle("플레이어를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                // URL 설정하고 접속하기
                Document doc = Jsoup.connect(nextUrl).timeout(15000).get();

                // Without an iframe, or when the request throws, playerUrl is "" and a notice
                // shows instead of the player.
                playerUrl = doc.select("iframe").attr("src");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Log.d(TAG, "playerUrl : " + playerUrl);

            // Empty when the page had no iframe src or the request threw.
            if (playerUrl.equals("")) {
                Toast.makeText(LinkListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Intent midIntent = new Intent(LinkListActivity.this, VideoPlayerActivity.class);
                // VideoPlayerActivity receives the iframe address under the "baseUrl" key.
                midIntent.putExtra("baseUrl", playerUrl);
                startActivity(midIntent);
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }


    /// double click handle
    private static final long MIN_CLICK_INTERVAL = 800;
    /**
     * Milliseconds of uptime at the last tap, dropped or not, shared by every click listener this
     * activity installs.
     */
    private long mLastClickTime;

}
