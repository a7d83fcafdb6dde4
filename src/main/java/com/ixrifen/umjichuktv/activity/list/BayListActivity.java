/*
 * Loads one title's detail page and plays what the user picks from it. On creation a background
 * jsoup fetch of firstUrl followed by listUrl fills the poster, title, story and a list of
 * buttons. Tapping a button starts a second fetch that takes the first iframe src from that
 * button's link and opens VideoPlayerActivity with it. The two AsyncTask inner classes share
 * activity fields: nextUrl is set on the UI thread before GetPlayer runs, GetPlayer writes
 * playerUrl, and both tasks replace and dismiss the same mProgressDialog. destroyAsync runs from
 * onPause and onDestroy, and onResume restarts only a list load that was cancelled.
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

public class BayListActivity extends Activity {
    /**
     * Taps that come 800 ms or less after the previous tap are dropped by the item click listener.
     */
    private static final long MIN_CLICK_INTERVAL = 800;
    /**
     * Uptime of the last tap, updated even when a tap is dropped; it starts at 0, so the first tap
     * is measured from system boot.
     */
    private long mLastClickTime;
    private String TAG = " BayListActivity - ";
    //jsoup 클래스 정의
    private GetListView getListView = null;
    private GetPlayer getPlayer = null;

    private String baseUrl = "";
    /**
     * Result of GetPlayer; it stays empty when no player address was found.
     */
    private String playerUrl = "";
    /**
     * Link of the tapped button, set on the UI thread just before GetPlayer executes and read by
     * its doInBackground.
     */
    private String nextUrl = "";
    /**
     * Shared by both tasks: each onPreExecute replaces it, so a dismiss only closes the most
     * recent dialog.
     */
    private ProgressDialog mProgressDialog;
    // ListView 정의
    private ListView btnListView;
    private ImageView posterView;
    private TextView titleView;
    private TextView storyView;
    private int adsCnt = 0;
    private String firstUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this and the full-screen
        // flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // 타이틀바 숨김
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);    // hide status bar
        setContentView(R.layout.activity_mubi_list);


        Intent intent = getIntent();
        //이전 액티비티에서 넘겨준 값을 받아온다.


        baseUrl = intent.getStringExtra("listUrl");
        firstUrl = intent.getStringExtra("firstUrl");
        // The extra must be a decimal string; Integer.parseInt throws on null or non-numeric text
        // and onCreate stops there.
        adsCnt = Integer.parseInt(intent.getStringExtra("adsCnt"));
        //텍스트 매핑, 이미지 매핑
        posterView = findViewById(R.id.iv_list_poster);
        titleView = findViewById(R.id.tv_list_title);
        storyView = findViewById(R.id.tv_movie_story);
        btnListView = findViewById(R.id.list_btn_view);


        // 리스트뷰 정보 가져오는 함수
        getListView = new GetListView();
        getListView.execute();
    }

    //이미지 변환 https 추가 코드
    public String AddHttps(String url) {
        if (!url.contains("http")) {
            url = "https:" + url;
        }
        return url;   // 변환될 url 반환
    }

    // ============================================ life cycle 함수

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so leaving the screen interrupts any fetch in progress.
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

    public void destroyAsync() {
        // The FINISHED check keeps a completed list load from being marked cancelled, so onResume
        // re-runs only a load that was interrupted.
        if (getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED) {
            getListView.cancel(true);
        }
        if (getPlayer != null) {
            // Cancelling a task that already finished has no effect, so no status check is needed
            // here.
            getPlayer.cancel(true);
        }
        if (mProgressDialog != null) {
            // A cancelled task gets onCancelled instead of onPostExecute, so its dialog would
            // otherwise stay on screen.
            mProgressDialog.dismiss();
        }
    }

    // ============================================ ListView를 가져오는 jsoup 클래스
    public class GetListView extends AsyncTask<Void, Void, Void> {

        /**
         * Header values start empty, so a failed fetch leaves the views blank rather than null.
         */
        String imgUrl = "";
        String title = "";
        String story = "";
        /**
         * Set when the connection or parsing throws; onPostExecute then shows a notice but still
         * binds whatever was collected before the failure.
         */
        boolean failed = false;

        /**
         * Labels and links are appended together, so index i in one list matches index i in the
         * other and an adapter position can look up its link.
         */
        ArrayList<String> btnTextArr = new ArrayList<String>();
        List<String> btnVideoUrlArr = new ArrayList<>();

        List<String> listTitleArr = new ArrayList<>();
        List<String> listPageUrlArr = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the shared field so destroyAsync and onPostExecute can dismiss it.
            mProgressDialog = new ProgressDialog(BayListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();


        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // The address is firstUrl followed directly by listUrl, so together they must form
                // a full URL; the fetch has a 15000 ms timeout and any error falls into the catch.
                Log.d(TAG, "baseUrl : " + firstUrl + baseUrl);
                // Jsoup를 연결하는 부분입니다.
                Document doc = Jsoup.connect(firstUrl + baseUrl).timeout(15000).get();

                // selector(".클래스명")
                // selector("#아이디명") 아이디 선택은 #

                //이미지 뽑아오기.
                String imgSrc = doc.select(".container center img").attr("src");
                // An empty src stays empty so the placeholder is shown; otherwise AddHttps makes a
                // scheme-relative path absolute.
                imgUrl = imgSrc.isEmpty() ? "" : AddHttps(imgSrc);
                //타이틀 뽑아오기
                title = doc.select(".page-header").text();
                //스토리 뽑아오기
                story = doc.select(".container .row .col-md-8 p").text();



                // Every button link in the centered block is kept, with no host filter, so both
                // lists grow in step.
                Elements elements = doc.select(".container center a.btn");

                // elements를 반복문으로 돌며 데이터 각각 가져옴
                for (Element element : elements) {
                    // 버튼 이름을 가져오는 함수 .text()
                    String btnText = element.text();
                    // 각각의 href 주소 가져오는 함수 .attr(속성 이름)
                    String btnUrl = element.attr("href");

                    // 가져온 데이터를 arraylist에 추가
                    btnTextArr.add(btnText);
                    btnVideoUrlArr.add(btnUrl);
                }

            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // 이미지, 타이틀, 내용
            titleView.setText(title);
            storyView.setText(story);
            if (failed) {
                Toast.makeText(BayListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            }
            // jsoup's attr gives an empty string, not null, when nothing matched, and that case
            // shows the bundled placeholder.
            if (imgUrl == null || imgUrl.equals("")) {
                posterView.setImageResource(R.drawable.noimage);
            } else {
                Picasso.with(BayListActivity.this).load(imgUrl).into(posterView);
            }


            // The adapter gets only the labels; the links stay in btnVideoUrlArr for the click
            // listener.
            MidBtnAdapter adapter = new MidBtnAdapter(btnTextArr);


            btnListView.setAdapter(adapter);

            btnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 더블 클릭 방지
                    long currentClickTime = SystemClock.uptimeMillis();
                    // Taps at 5000 and 5600 ms give 600, so the second is ignored; a third at 6500
                    // gives 900 and runs.
                    long elapsedTime = currentClickTime - mLastClickTime;
                    mLastClickTime = currentClickTime;

                    // 중복클릭인 경우 무시
                    if (elapsedTime <= MIN_CLICK_INTERVAL)
                        return;

                    // position indexes the label list, which matches btnVideoUrlArr entry for
                    // entry.
                    nextUrl = btnVideoUrlArr.get(position);

                    // 플레이어 url 가져오기
                    getPlayer = new GetPlayer();
                    getPlayer.execute();

                }
            });


            // progressDialog 중지
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

        }
    }

    // ============================================ 플레이어 url을 가져오는 jsoup
    public class GetPlayer extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This is cleared before each fetch so a failed request cannot reuse the previous
            // button's URL. On failure a notice shows instead of the player.
            playerUrl = "";

            // Replaces the list dialog reference, so from now on destroyAsync closes this one.
            mProgressDialog = new ProgressDialog(BayListActivity.this);
            mProgressDialog.setTitle("플레이어를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                Document doc = Jsoup.connect(nextUrl).timeout(15000).get();
                // Takes the src of the first iframe that has one; a page without an iframe leaves
                // playerUrl empty, just as a failed request does.
                playerUrl = doc.select("iframe").attr("src");


            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d(TAG, "playerUrl : " + playerUrl);

            //플레이어 액티비티로 이동
            if (playerUrl.equals("")) {
                Toast.makeText(BayListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(BayListActivity.this, VideoPlayerActivity.class);
                // The player address is passed under the key baseUrl.
                intent.putExtra("baseUrl", playerUrl);
                startActivity(intent);
            }

            // progressDialog 중지
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

        }
    }


}
