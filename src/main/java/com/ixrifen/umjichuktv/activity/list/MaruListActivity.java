/*
 * Shows the playback links scraped from one episode page as a list of buttons and opens
 * VideoPlayerActivity with the chosen link. onCreate reads the page URL, title, poster URL and
 * counter from the intent and starts GetGridView. GetGridView tries three page layouts in turn to
 * collect button labels and video URLs, then fills the button list, or shows a notice when the
 * fetch failed or found no links. GetPlayer resolves a player URL from nextUrl through a chain of
 * fallback selectors. onPause cancels running tasks through destroyAsync, and onResume restarts a
 * list load that was cancelled.
 */
package com.ixrifen.umjichuktv.activity.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class MaruListActivity extends Activity {
    private String TAG = " MaruListActivity - ";

    /**
     * Emptied at the start of each GetGridView load; the grid gets an adapter only when this has
     * entries.
     */
    private ArrayList<GridDramaItem> listViewItemArr;

    private GetGridView getGridView = null;
    private GetPlayer getPlayer;

    private String baseUrl = "";
    private String title = "";
    private String imgUrl = "";
    private int adsCnt = 0;
    private String listUrl = "";
    /**
     * Set from a tapped button; GetPlayer fetches this URL as the page to resolve.
     */
    private String nextUrl = "";

    private TextView tv_title;
    private ListView btnListView;
    private GridView gridView;
    private ImageView img_poster;

    private ProgressDialog mProgressDialog;
    private LinearLayout youtubeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_qoo_list);

        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("listUrl");
        title = intent.getStringExtra("title");
        imgUrl = intent.getStringExtra("imgUrl");
        // A missing or non-numeric adsCnt extra makes parseInt throw here.
        adsCnt = Integer.parseInt(intent.getStringExtra("adsCnt"));

        tv_title = findViewById(R.id.tv_title);
        img_poster = findViewById(R.id.img_poster);

        tv_title.setText(title);
        if (imgUrl != null && !imgUrl.equals("")) {
            Picasso.with(MaruListActivity.this).load(imgUrl).into(img_poster);
        }

        gridView = findViewById(R.id.gridview);
        btnListView = findViewById(R.id.list_btn_view);

        getGridView = new GetGridView();
        getGridView.execute();


    }

    /**
     * Relaunches this screen for another page URL with the same title, poster and counter, then
     * finishes this one.
     */
    public void refresh(String url) {
        Intent intent = new Intent(MaruListActivity.this, MaruListActivity.class);
        intent.putExtra("listUrl", url);
        intent.putExtra("title", title);
        intent.putExtra("imgUrl", imgUrl);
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
        if (getGridView != null && getGridView.isCancelled()) {
            getGridView = new GetGridView();
            getGridView.execute();
        }
    }

    /**
     * The list load is cancelled only while unfinished, so onResume does not repeat a completed
     * one; the player lookup is cancelled whatever its state.
     */
    public void destroyAsync(){
        if(getGridView != null && getGridView.getStatus() != AsyncTask.Status.FINISHED)
            getGridView.cancel(true);
        if(getPlayer != null)
            getPlayer.cancel(true);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Fetches nextUrl and searches it for a player URL, then opens VideoPlayerActivity with it or
     * shows a failure notice.
     */
    public class GetPlayer extends AsyncTask<Void, Void, Void> {
        String playerUrl = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(MaruListActivity.this);
            mProgressDialog.setTitle("플레이어를 찾는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Log.d(TAG, "nextUrl : " + nextUrl);
                Document doc = Jsoup.connect(nextUrl).timeout(15000).get();
                // The first attempt takes the iframe inside .player; failing that, the link in
                // .div-container .div-center.
                playerUrl = doc.select(".player iframe").attr("src");
                if (playerUrl == null || playerUrl.equals(""))
                    playerUrl = doc.select(".div-container .div-center a").attr("href");
                // A URL on the media.videomovil host is fetched in turn and replaced by the src of
                // that page's first iframe, and doc then refers to that page. With no iframe
                // there, first() returns null and the exception leaves playerUrl at the media URL.
                if (playerUrl.contains("media.videomovil")) {
                    doc = Jsoup.connect(playerUrl).timeout(15000).get();
                    Elements iframe = doc.select("iframe");
                    playerUrl = iframe.first().attr("src");
                }
                if (playerUrl == null || playerUrl.equals(""))
                    playerUrl = doc.select(".player a").attr("href");
                if (playerUrl == null || playerUrl.equals(""))
                    playerUrl = doc.select(".player a").attr("href");
                // The last resort is the src of the first iframe anywhere in the current document.
                if (playerUrl == null || playerUrl.equals(""))
                    playerUrl = doc.select("iframe").attr("src");
                Log.d(TAG, "playerUrl : " + playerUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // playerUrl is "" if every lookup failed; a notice shows then instead of the player.
            if (playerUrl.equals("")) {
                Toast.makeText(MaruListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                // The player screen receives the resolved URL under the "baseUrl" key.
                Intent intent = new Intent(MaruListActivity.this, VideoPlayerActivity.class);
                intent.putExtra("baseUrl", playerUrl);
                startActivity(intent);
            }

            if (mProgressDialog != null)
                mProgressDialog.dismiss();

        }

    }

    /**
     * Loads the episode page and collects parallel lists of button labels and video URLs, one pair
     * per link.
     */
    public class GetGridView extends AsyncTask<Void, Void, Void> {
        /**
         * These lists belong to the task, so each load starts from empty lists.
         */
        ArrayList<String> btnTextArr = new ArrayList<>();
        ArrayList<String> btnVideoUrlArr = new ArrayList<>();
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listViewItemArr = new ArrayList<>();
            mProgressDialog = new ProgressDialog(MaruListActivity.this);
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

                // First layout: each input under #video_link_panel gives a label from its id and a
                // URL from its value.
                Elements elements = doc.select("#video_link_panel input");
                for (Element element : elements) {
                    String id = element.attr("id");
                    String value = element.attr("value");
                    btnTextArr.add(id);
                    btnVideoUrlArr.add(value);
                }

                // A player iframe on the page itself gives the single button its src.
                if (btnTextArr.size() == 0) {
                    String btnVideoUrl = doc.select(".player iframe").attr("src");
                    Log.d(TAG, "btnVideoUrl : " + btnVideoUrl);
                    if (btnVideoUrl != null && !btnVideoUrl.equals("")) {
                        btnTextArr.add("링크 1");
                        btnVideoUrlArr.add(btnVideoUrl);
                    }
                }

                // Third layout, tried only when both earlier ones found nothing: each anchor in
                // .div-container .div-center gives its text as the label and its href as the URL.
                if (btnTextArr.size() == 0) {
                    Elements elements2 = doc.select(".div-container .div-center a");
                    for (int i = 0; i < elements2.size(); i++) {
                        String id = elements2.get(i).text();
                        String value = elements2.get(i).attr("href");
                        btnTextArr.add(id);
                        btnVideoUrlArr.add(value);
                    }
                }
            } catch (Exception e) {
                // On failure the lists keep whatever was added before the exception.
                failed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (MaruListActivity.this != null) {
                // Tapping a grid cell counts it and records that cell's list URL, title and image.
                if (listViewItemArr.size() != 0) {
                    gridView.setAdapter(new GridDramaAdapter(MaruListActivity.this, listViewItemArr, R.layout.item_grid_drama));
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            adsCnt++;
                            Log.d(TAG, "adsCnt : " + adsCnt);
                            listUrl = listViewItemArr.get(position).getListUrl();
                            title = listViewItemArr.get(position).getTitle();
                            imgUrl = listViewItemArr.get(position).getImgUrl();
                        }
                    });
                }
                // The failure notice takes precedence over the notice that no links exist yet.
                if (failed) {
                    Toast.makeText(MaruListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                } else if (btnTextArr.size() == 0) {
                    Toast.makeText(MaruListActivity.this, "방송 준비 중입니다. 1시간 내에 완료됩니다.", Toast.LENGTH_SHORT).show();
                }
                // The button list is set even when empty.
                btnListView.setAdapter(new DramaBtnAdapter(btnTextArr));
                btnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A button tap opens the player directly with its stored URL, without
                        // going through GetPlayer.
                        nextUrl = btnVideoUrlArr.get(position);

                        Intent intent = new Intent(MaruListActivity.this, VideoPlayerActivity.class);
                        intent.putExtra("baseUrl", nextUrl);
                        startActivity(intent);
                    }
                });

            }


            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }

    }

}
