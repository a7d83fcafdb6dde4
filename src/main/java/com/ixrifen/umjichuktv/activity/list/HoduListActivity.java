/*
 * Shows the playback buttons for one series and opens the video player for the button the user
 * taps. GetGridView loads the page named in the intent, follows the iframe under #player, and
 * turns each input element on the frame page into a label and a video address. The click listener
 * uses the tapped position to index those parallel lists. GetPlayer works out a player address
 * from nextUrl through a chain of selectors. refresh starts this screen again with a new list
 * address, passing title, poster and adsCnt along; onPause cancels the tasks, and onResume
 * restarts a cancelled list load.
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
import com.ixrifen.umjichuktv.adapter.DramaBtnAdapter;
import com.ixrifen.umjichuktv.item.GridDramaItem;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HoduListActivity extends Activity {
    /**
     * A button tap that comes within this many milliseconds of the previous tap is ignored.
     */
    private static final long MIN_CLICK_INTERVAL = 800L;
    private String TAG = " HoduListActivity - ";
    private ListView btnListView;
    private TextView tv_title;
    private ImageView img_poster;
    private ArrayList<GridDramaItem> listViewItemArr;
    private GetGridView getGridView = null;
    private String baseUrl = "";
    private String title = "";
    private String imgUrl = "";
    private ProgressDialog mProgressDialog;
    private String nextUrl = "";
    /**
     * Set in the background by GetGridView; it holds "" until a load finds the #player frame.
     */
    String iframeUrl = "";
    private long mLastClickTime;
    /**
     * destroyAsync cancels this task whenever it is non-null.
     */
    private GetPlayer getPlayer;

    private int adsCnt = 0;

    private String listUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//타이틀바 없애줌
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//풀스크린
        setContentView(R.layout.activity_hodu_list);

        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("listUrl");
        title = intent.getStringExtra("title");
        imgUrl = intent.getStringExtra("imgUrl");
        // Here the counter arrives as a decimal text extra rather than from shared preferences;
        // refresh passes it back on in the same form.
        adsCnt = Integer.parseInt(intent.getStringExtra("adsCnt"));


        Log.d(TAG, "baseUrl : " + baseUrl);
        Log.d(TAG, "title : " + title);
        Log.d(TAG, "imgUrl : " + imgUrl);

        tv_title = findViewById(R.id.tv_title);
        img_poster = findViewById(R.id.img_poster);
        tv_title.setText(title);
        if(imgUrl != null && !imgUrl.equals("")) {
            Picasso.with(this)
                    .load(imgUrl)
                    .into(img_poster);
        }
        btnListView = findViewById(R.id.list_btn_view);

        getGridView = new GetGridView();
        getGridView.execute();
    }

    /**
     * Starts a new copy of this screen with the given address and finishes this one, so only one
     * copy stays on the back stack; adsCnt is turned back into text because onCreate parses it.
     */
    public void refresh(String listUrl){
        Intent intent = new Intent(HoduListActivity.this, HoduListActivity.class);
        intent.putExtra("listUrl", listUrl);
        intent.putExtra("title", title);
        intent.putExtra("imgUrl", imgUrl);
        intent.putExtra("adsCnt", ""+adsCnt);
        startActivity(intent);
        finish();
    }

    /**
     * Cancels the running tasks and closes the dialog whenever the screen leaves the foreground.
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
     * The list task is cancelled only while it is pending or running; the player task is cancelled
     * whatever its state.
     */
    public void destroyAsync() {
        if (this.getGridView != null && this.getGridView.getStatus() != AsyncTask.Status.FINISHED) {
            this.getGridView.cancel(true);
        }
        if (this.getPlayer != null) {
            this.getPlayer.cancel(true);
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

        /**
         * Parallel lists: entry i of btnTextArr is the label shown for the address at entry i of
         * btnVideoUrlArr. Each task instance starts with new, empty lists.
         */
        ArrayList<String> btnTextArr = new ArrayList<String>();
        ArrayList<String> btnVideoUrlArr = new ArrayList<String>();
        /**
         * Only an IOException, such as a timeout or an HTTP error status, sets this flag; other
         * exceptions leave it false.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listViewItemArr = new ArrayList<GridDramaItem>();

            // 프로그레스 다이얼로그를 보여준다.
            mProgressDialog = new ProgressDialog(HoduListActivity.this);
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

                // This is a two-step fetch. When the page has no player iframe, iframeUrl is ""
                // and the second connect cannot succeed, so both lists stay empty; only a failed
                // request counts as a failure.
                iframeUrl = doc.select("#player iframe").attr("src");
                Log.d(TAG, "iframeUrl : " + iframeUrl);


                doc = Jsoup.connect(iframeUrl).timeout(15 * 1000).get();

                // Each input on the frame page, in page order, becomes one button: its id is the
                // label and its value is the video address. A missing attribute gives "".
                Elements elements = doc.select("input");
                for(Element e : elements) {
                    String btnText = e.attr("id");
                    String btnVideoUrl = e.attr("value");
                    btnTextArr.add(btnText);
                    btnVideoUrlArr.add(btnVideoUrl);
                    Log.d(TAG, "title : " + btnText);
                }

            } catch (Exception e) {
                // A network or HTTP failure shows the load-failed toast. Any other exception
                // leaves the flag false, so onPostExecute sees no buttons and shows the preparing
                // toast.
                failed = e instanceof IOException;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A failed fetch shows its notice; an empty button list from no inputs shows the
            // "preparing broadcast" toast instead of a list.
            if(HoduListActivity.this != null && failed) {
                Toast.makeText(HoduListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else if(HoduListActivity.this != null && btnTextArr.size() == 0) {
                Toast.makeText(HoduListActivity.this, "방송 준비 중입니다. 1시간 내에 완료됩니다.", Toast.LENGTH_SHORT).show();
            }
            // The adapter and listener are set only when at least one input was found.
            if(HoduListActivity.this != null && btnTextArr.size() != 0) {
                btnListView.setAdapter(new DramaBtnAdapter(btnTextArr));
                btnListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                        // 마지막 클릭 시간을 기록하고, 0.8초 이내의 연속 클릭은 무시한다.
                        long currentClickTime= SystemClock.uptimeMillis();
                        // For example, with the last tap at 5,000 ms and this one at 5,600,
                        // elapsed is 600, which is at most 800, so the tap is dropped, but the
                        // timestamp still moves to 5,600.
                        long elapsedTime=currentClickTime-mLastClickTime;
                        mLastClickTime=currentClickTime;
                        // 중복클릭인 경우
                        if(elapsedTime<=MIN_CLICK_INTERVAL) {
                            return;
                        }

                        // Closes any dialog that is still showing before the player opens over
                        // this screen.
                        if(mProgressDialog != null ) {
                            mProgressDialog.dismiss();
                        }
                        Intent intent = new Intent(HoduListActivity.this, VideoPlayerActivity.class);
                        // The position indexes the address list directly, which works because both
                        // lists were filled in the same loop.
                        intent.putExtra("baseUrl", btnVideoUrlArr.get(position));
                        startActivity(intent);
                    }
                });
            }

            // 프로그레스 다이얼로그를 취소한다.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Fetches the page in nextUrl, tries selectors in turn until one gives a non-empty address,
     * and opens VideoPlayerActivity with that address, or shows a toast when none is found.
     */
    public class GetPlayer extends AsyncTask<Void, Void, Void> {

        String playerUrl = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // 프로그레스 다이얼로그를 보여준다.
            mProgressDialog = new ProgressDialog(HoduListActivity.this);
            mProgressDialog.setTitle("플레이어를 찾는 중입니다.");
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
                        .timeout(15 * 1000) // 15초
                        .get();

                // First choice is the iframe inside .player, then the link in the .div-container
                // .div-center block.
                playerUrl = doc.select(".player iframe").attr("src");
                if(playerUrl == null || playerUrl.equals("")) {
                    playerUrl = doc.select(".div-container .div-center a").attr("href");
                }

                // An address on the media.videomovil host is fetched as a second page, and that
                // page's first iframe gives the address. If that page has no iframe, first()
                // returns null, the call throws, and playerUrl keeps the media.videomovil address.
                if(playerUrl.contains("media.videomovil")) { // 2개 연속
                    doc = Jsoup.connect(playerUrl)
                            .timeout(15 * 1000)
                            .get();

                    playerUrl = doc.select("iframe").first()
                            .attr("src");
                }

                // After a second fetch, doc is that second page, so these fallbacks search the
                // page that was loaded last.
                if(playerUrl == null || playerUrl.equals("")) {
                    playerUrl = doc.select(".player a").attr("href");
                }

                if(playerUrl == null || playerUrl.equals("")) {
                    playerUrl = doc.select(".player a").attr("href");
                }

                if(playerUrl == null || playerUrl.equals("")) {
                    // Last resort: the src of the first iframe on the page that has that
                    // attribute.
                    playerUrl = doc.select("iframe").attr("src");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // 동영상 플레이어 실행
            if (playerUrl.equals("")) {
                Toast.makeText(HoduListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(HoduListActivity.this, VideoPlayerActivity.class);
                intent.putExtra("baseUrl", playerUrl);
                startActivity(intent);
            }

            // The dialog opened in onPreExecute closes whether or not the player started.
            if(mProgressDialog != null ) {
                mProgressDialog.dismiss();
            }
        }
    }
}
