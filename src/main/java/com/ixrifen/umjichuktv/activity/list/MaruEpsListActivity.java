/*
 * Shows one page of a scraped video list with previous/next paging, and opens the embedded player
 * page of a chosen entry. GetListView downloads the page with Jsoup on a background thread and
 * fills three parallel lists of titles, image URLs and page URLs. On an early load it also reads
 * the pager links to set lastPage and to turn baseUrl into a prefix that page numbers are appended
 * to. onClick changes pageNum and starts a fresh GetListView; a row click copies that row into the
 * next fields and starts GetIframe, which reads an iframe src and passes it to MaruListActivity.
 */
package com.ixrifen.umjichuktv.activity.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class MaruEpsListActivity extends Activity implements View.OnClickListener, LocationListener {
    private String TAG = " MaruEpsListActivity - ";
    private GetListView getListView = null;
    private GetIframe getIframe;
    /**
     * Starts as the listUrl extra; after the pager is parsed it holds a path prefix ending in "/"
     * that pageNum is appended to.
     */
    private String baseUrl = "";

    private ProgressDialog mProgressDialog;
    private ListView listView;
    ArrayAdapter adapter;
    /**
     * Parallel lists: index i of each holds the title, thumbnail src and link href of the same
     * row.
     */
    List<String> listTitleArr;
    List<String> listImgUrlArr;
    List<String> listPageUrlArr;
    private LinearLayout youtubeAd;

    private String title = "";
    private ImageView img_poster;
    private String imgUrl = "";
    /**
     * Read from the adsCnt extra as a string, sent on as a string by refresh, and raised by one on
     * each row click.
     */
    private int adsCnt = 0;

    private TextView tv_title;
    private String listUrl = "";
    /**
     * Set by a row click and read by GetIframe, which fetches nextUrl and forwards nextTitle and
     * nextImgUrl.
     */
    private String nextUrl = "";
    private String nextTitle = "";
    private String nextImgUrl = "";

    private TextView tv_currentPage;
    private TextView tv_lastPage;
    private Button preBtn;
    private Button nextBtn;
    private int pageNum = 1;
    /**
     * Last page number as text; while it is "1", GetListView fetches baseUrl unchanged and reads
     * the pager links.
     */
    private String lastPage = "1";
    /**
     * Cleared once the branch for six or more pager links has run.
     */
    private boolean getLastFlag = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_maru_eps_list);

        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("listUrl");
        title = intent.getStringExtra("title");
        imgUrl = intent.getStringExtra("imgUrl");
        // The adsCnt extra must be a numeric string: Integer.parseInt throws NumberFormatException
        // on null or non-numeric text.
        adsCnt = Integer.parseInt(intent.getStringExtra("adsCnt"));

        tv_title = findViewById(R.id.tv_title);
        img_poster = findViewById(R.id.img_poster);

        tv_title.setText(title);
        if (imgUrl != null && !imgUrl.equals("")) {
            Picasso.with(this).load(imgUrl).into(img_poster);
        }


        listView = findViewById(R.id.list_listview);
        tv_currentPage = findViewById(R.id.fr01_currentpage);
        tv_lastPage = findViewById(R.id.fr01_lastpage);
        // Both labels start at 1, so the next button does nothing until a load reports a larger
        // last page.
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
     * Restarts this activity on another list URL, carrying the title, poster and ad count forward;
     * finish() closes the current instance so instances do not pile up. adsCnt goes as a string
     * because onCreate parses it back.
     */
    public void refresh(String url) {
        Intent intent = new Intent(this, MaruEpsListActivity.class);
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
        // Cancelling here lets onResume detect the interrupted load through isCancelled(). A load
        // that had already finished is not cancelled, so it is not reloaded on resume.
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
        if (null != getListView && getListView.getStatus() != AsyncTask.Status.FINISHED) {
            getListView.cancel(true);
        }
        if (null != getIframe) {
            getIframe.cancel(true);
        }
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the task never
        // dismisses its own dialog; the one held in mProgressDialog is dismissed here.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fr01_nextbtn:
                // Advances only when the last-page label is non-empty and differs from pageNum.
                // With lastPage "12", pageNum 11 moves to 12 and reloads, while pageNum 12 does
                // nothing.
                if (!(tv_lastPage.getText() == null || tv_lastPage.getText().toString().equals("")) &&
                        pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                    pageNum++;
                    if (getListView != null) {
                        // The running load is cancelled before a new one replaces it, because both
                        // write to the same shared lists and fields.
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                }
                break;

            case R.id.fr01_prebtn:
                // Page 1 is the floor, so there is nothing earlier to load.
                if (pageNum == 1) {
                    break;
                }
                pageNum--;
                if (getListView != null) {
                    getListView.cancel(true);
                }
                getListView = new GetListView();
                getListView.execute();
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     * Fetches nextUrl and reads the src of an iframe inside .iframetrack, with a 20-second
     * timeout.
     */
    public class GetIframe extends AsyncTask<Void, Void, Void> {
        String iframeUrl = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(MaruEpsListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Elements.attr returns the value from the first match that has the attribute, or
                // an empty string, so a page without the iframe also leaves iframeUrl empty.
                Log.d(TAG, "nextUrl : " + nextUrl);
                // Using Jsoup

                iframeUrl = Jsoup.connect(nextUrl)
                        .timeout(20000)
                        .get()
                        .select(".iframetrack iframe")
                        .attr("src");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When the fetch failed, iframeUrl is still "" and a notice shows instead.
            if (iframeUrl.equals("")) {
                Toast.makeText(MaruEpsListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(MaruEpsListActivity.this, MaruListActivity.class);
                intent.putExtra("listUrl", iframeUrl);
                intent.putExtra("title", nextTitle);
                intent.putExtra("imgUrl", nextImgUrl);
                // The next screen always starts with an ad count of 0, not this activity's adsCnt.
                intent.putExtra("adsCnt", "0");
                startActivity(intent);
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    public class GetListView extends AsyncTask<Void, Void, Void> {
        /**
         * Set when the fetch or the parsing throws; onPostExecute then shows a notice.
         */
        boolean failed = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fresh lists on every load. The item click listener reads the lists its adapter was
            // built from, so indices refer to the rows shown.
            listTitleArr = new ArrayList<>();
            listImgUrlArr = new ArrayList<>();
            listPageUrlArr = new ArrayList<>();
            mProgressDialog = new ProgressDialog(MaruEpsListActivity.this);
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Using Jsoup
                Document doc = null;
                // Until the pager yields a last page other than "1", the original URL is fetched
                // as is. After that the page URL is baseUrl followed by pageNum, so prefix
                // "a/list/" and page 3 give "a/list/3".
                if (lastPage.equals("1")) {
                    Log.d(TAG, "baseUrl : " + baseUrl);
                    doc = Jsoup.connect(baseUrl)
                            .timeout(15000)
                            .get();
                } else {
                    Log.d(TAG, "baseUrl : " + baseUrl + pageNum);
                    doc = Jsoup.connect(baseUrl + pageNum)
                            .timeout(15000)
                            .get();
                }

                // Each .each-video inside .entry_list becomes one row. The title and href come
                // from the thumbnail link and the image from its img.
                Elements listItems = doc.select(".entry_list .each-video");

                for (Element listItem : listItems) {
                    // A cancelled load stops before it adds to the lists of the load that replaced it.
                    if (isCancelled()) return null;
                    String itemTitle = listItem.select(".item-thumbnail a").attr("title");
                    String itemImgUrl = listItem.select(".item-thumbnail img").attr("src");
                    String itemPageUrl = listItem.select(".item-thumbnail a").attr("href");

                    listTitleArr.add(itemTitle);
                    listImgUrlArr.add(itemImgUrl);
                    listPageUrlArr.add(itemPageUrl);
                }

                // Work out the last page number and the paging base URL from the pager links
                if (lastPage.equals("1") && getLastFlag) {
                    // Runs only while lastPage is still "1", so the pager is read from a page
                    // fetched at the original URL, after that page's rows are added.
                    Elements pages = doc.select(".pages a");

                    // No pager links means a single page.
                    if (pages.size() == 0) {
                        lastPage = "1";
                    } else {
                        if (pages.size() < 6) {
                            // With fewer than six links, the last page is the visible text of the
                            // second-to-last link, and that link's id gives the prefix.
                            // getLastFlag stays set, but lastPage is now that text, so later loads
                            // skip this block unless it is "1".
                            lastPage = pages.get(pages.size() - 2).text();

                            // The id is split on "/" and every segment but the last is rejoined
                            // with a trailing "/", so id "a/list/4" gives baseUrl "a/list/".
                            String[] splitPath = pages.get(pages.size() - 2).attr("id").split("/");

                            baseUrl = "";

                            for (int i = 0; i < splitPath.length - 1; i++) {
                                baseUrl += splitPath[i] + "/";
                            }

                        } else {
                            // With six or more links, the last page is the final path segment of
                            // the last link's id: "a/list/12" gives lastPage "12". The prefix
                            // comes from the second-to-last link.
                            String[] splitPath = pages.get(pages.size() - 1).attr("id").split("/");
                            lastPage = splitPath[splitPath.length - 1];

                            splitPath = pages.get(pages.size() - 2).attr("id").split("/");
                            baseUrl = "";

                            for (int i = 0; i < splitPath.length - 1; i++) {
                                baseUrl += splitPath[i] + "/";
                            }

                            Log.d(TAG, "refresh baseUrl : " + baseUrl);

                            getLastFlag = false;
                        }

                    }
                }

            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The labels update even after a failed load, showing whatever pageNum and lastPage
            // hold.
            tv_currentPage.setText(pageNum + "");
            tv_lastPage.setText(lastPage);
            if (failed) {
                Toast.makeText(MaruEpsListActivity.this, "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            }
            // An empty result, including a failed load, keeps the previous adapter and rows on
            // screen.
            if (MaruEpsListActivity.this != null && listTitleArr.size() != 0) {
                adapter = new ArrayAdapter(MaruEpsListActivity.this, android.R.layout.simple_list_item_1, listTitleArr);
                listView.setAdapter(adapter);
                final List<String> titles = listTitleArr, imgUrls = listImgUrlArr, pageUrls = listPageUrlArr;
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Hands the clicked row to GetIframe through the next fields, since the
                        // task takes no parameters.
                        adsCnt++;
                        nextUrl = pageUrls.get(position);
                        nextTitle = titles.get(position);
                        nextImgUrl = imgUrls.get(position);
                        getIframe = new GetIframe();
                        getIframe.execute();
                    }
                });
            }
            // Dismisses whichever dialog mProgressDialog holds now, which is the one this task
            // opened unless another task has replaced it.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }
}
