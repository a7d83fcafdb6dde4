/*
 * Loads one series page with Jsoup on a background task, takes one title and one link from each
 * element that itemSelector matches, and lists the titles. A tap opens linkScreen with that
 * episode's link, the site root and the ad counter. onCreate reads the extras and starts
 * GetListView, onPause cancels a load that has not finished and closes its dialog, and onResume
 * starts a fresh load if the last one was cancelled. Subclasses must set the selectors and
 * linkScreen before calling super.onCreate, because the load starts inside it.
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
import android.widget.ImageView;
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

/**
 * The episodes of one series: shows the title and poster it was given, lists the episodes of the
 * series page at listUrl, and opens the tapped episode's link screen.
 */
public class KorEpsListActivity extends Activity {
    private String TAG = " KorEpsListActivity - ";
    /**
     * The running or last load; onResume checks it for a cancellation to know whether to load
     * again.
     */
    private GetListView getListView = null;

    private ProgressDialog mProgressDialog;
    private ListView listView;
    private TextView tv_title;
    private ImageView img_poster;

    /**
     * The series page from the "listUrl" extra, fetched by GetListView and split for firstUrl.
     */
    private String baseUrl = "";
    private String firstUrl = "";
    private String title = "";
    private String imgUrl = "";
    /**
     * Not read here except to pass it on to the link screen unchanged.
     */
    private int adsCnt = 0;

    // The site's own list markup for the episodes, and the screen that shows an episode's links.
    protected String itemSelector = ".list-board .list-body .list-item";
    /**
     * Both are applied inside each matched item; here they pick the same anchor, whose text gives
     * the title and whose href gives the link.
     */
    protected String linkSelector = ".wr-subject a.item-subject";
    protected String titleSelector = ".wr-subject a.item-subject";
    protected Class<?> linkScreen = KorListActivity.class;

    /**
     * Parallel lists filled together, so index i of both belongs to the same item and a row's
     * position indexes listPageUrlArr.
     */
    List<String> listTitleArr;
    List<String> listPageUrlArr;

    /**
     * Uptime of the last tap, starting at 0, so the first tap passes once uptime is past 800 ms.
     */
    private long mLastClickTime;
    private static final long MIN_CLICK_INTERVAL = 800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_hodu_list);

        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("listUrl");
        title = intent.getStringExtra("title");
        imgUrl = intent.getStringExtra("imgUrl");
        // adsCnt arrives as a string extra; parseInt throws if it is missing.
        adsCnt = Integer.parseInt(intent.getStringExtra("adsCnt"));
        // The site's address, "http://host", as the fragments build it from their baseUrl.
        String[] split = baseUrl.split("/");
        firstUrl = split[0] + "//" + split[2];

        tv_title = findViewById(R.id.tv_title);
        img_poster = findViewById(R.id.img_poster);
        tv_title.setText(title);
        // Without an image URL nothing is loaded and the layout's own image stays.
        if (imgUrl != null && !imgUrl.equals("")) {
            Picasso.with(this).load(imgUrl).into(img_poster);
        }

        listView = findViewById(R.id.list_btn_view);

        getListView = new GetListView();
        getListView.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute, so the list
        // stays unbound until onResume loads again.
        if (getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED) {
            getListView.cancel(true);
        }
        // The dialog is closed here because onPostExecute will not run to close it after a
        // cancellation.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A list load that onPause cancelled before it finished starts again.
        if (getListView != null && getListView.isCancelled()) {
            // A new task is needed because an AsyncTask instance can execute only once.
            getListView = new GetListView();
            getListView.execute();
        }
    }

    public class GetListView extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the worker thread and read in onPostExecute on the main thread.
         */
        boolean failed = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fresh lists for each load, so a restarted load does not append to the items of a
            // cancelled one.
            listTitleArr = new ArrayList<>();
            listPageUrlArr = new ArrayList<>();
            mProgressDialog = new ProgressDialog(KorEpsListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d(TAG, "baseUrl : " + baseUrl);
                // Gives up after 15 seconds; a timeout, an HTTP error or a parse failure lands in
                // the catch below.
                Document doc = Jsoup.connect(baseUrl).timeout(15000).get();
                // No matches leave both lists empty, which shows an empty list with no toast.
                for (Element item : doc.select(itemSelector)) {
                    // text() joins the text of every match in the item, while attr("href") takes
                    // the first match that has an href, or "" if none does.
                    listTitleArr.add(item.select(titleSelector).text());
                    listPageUrlArr.add(item.select(linkSelector).attr("href"));
                }
            } catch (Exception e) {
                // Items added before the exception stay, so a partial list is still bound along
                // with the toast.
                failed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (failed) {
                Toast.makeText(KorEpsListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            }
            // Bound even after a failure, showing whatever was read.
            listView.setAdapter(new ArrayAdapter<>(KorEpsListActivity.this, android.R.layout.simple_list_item_1, listTitleArr));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps within 800 ms of the previous tap are dropped.
                    long currentClickTime = SystemClock.uptimeMillis();
                    long elapsedTime = currentClickTime - mLastClickTime;
                    // Updated for dropped taps too, so taps at 1000, 1500 and 2000 ms each see 500
                    // ms and all after the first are dropped.
                    mLastClickTime = currentClickTime;
                    if (elapsedTime <= MIN_CLICK_INTERVAL) {
                        return;
                    }
                    Intent intent = new Intent(KorEpsListActivity.this, linkScreen);
                    // The href as written in the page, not resolved against baseUrl; firstUrl
                    // travels with it.
                    intent.putExtra("listUrl", listPageUrlArr.get(position));
                    intent.putExtra("firstUrl", firstUrl);
                    // Sent back as a string, the form in which this screen reads it.
                    intent.putExtra("adsCnt", adsCnt + "");
                    startActivity(intent);
                }
            });
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }
}
