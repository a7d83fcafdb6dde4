/*
 * Shows a paged grid of video entries scraped from a web page with Jsoup, with previous and next
 * buttons. onCreateView reads the baseUrl argument and the stored "adsCnt" preference, then starts
 * GetGridView, which fetches baseUrl plus the page number, fills listViewItemArr and installs the
 * adapter and the tap handler. A tap stores the item's link, title and image in the next* fields.
 * GetIframe then starts, either at once or after an interstitial ad closes or fails to arrive; it
 * reads the iframe source from that page and opens MaruListActivity. Both tasks share the
 * mProgressDialog field, and the lifecycle callbacks cancel them.
 */
package com.ixrifen.umjichuktv.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.ixrifen.umjichuktv.R;
import com.ixrifen.umjichuktv.activity.list.MaruListActivity;
import com.ixrifen.umjichuktv.adapter.GridDramaAdapter;
import com.ixrifen.umjichuktv.item.GridDramaItem;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentMaru extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {

    private final String TAG = " FragmentMaru - ";
    private ArrayList<GridDramaItem> listViewItemArr;
    private ProgressDialog mProgressDialog;
    private GridView gridView;
    private GetGridView getGridView = null;
    private TextView tv_currentPage, tv_lastPage;
    private Button preBtn, nextBtn;
    private String baseUrl = "";
    /**
     * One-based page index, appended as decimal text to baseUrl, so page 3 requests baseUrl + "3".
     */
    private int pageNum = 1;
    /**
     * Text shown as the last page; the next button cannot move past it.
     */
    private String lastPage = "1";

    /**
     * Uptime in milliseconds of the previous grid tap; it starts at 0, so the first tap is never
     * ignored.
     */
    private long mLastClickTime;
    private final static long MIN_CLICK_INTERVAL = 800; //0.8초

    SharedPreferences pref;
    /**
     * Must parse as an integer; the preference is read with a null default, so the "adsCnt" key
     * has to hold integer text.
     */
    private int adsCnt;

    /**
     * Grows by 10 on each failed ad request, and requests repeat while it stays under 100. That
     * allows ten attempts, after which it resets to 0.
     */
    private int adn = 0;        //광고 횟수 제한

    /**
     * The tapped item's link, title and image, kept here because GetIframe reads them later,
     * possibly only after an ad closes.
     */
    private String nextUrl = "";
    private String nextTitle = "";
    private String nextImgUrl = "";

    private static final String APP_CODE = "YOUR_CAULY_APP_CODE";
    private CaulyAdInfo adInfo;
    private CaulyAdView adView;
    private CaulyCloseAd mCloseAd;
    private CaulyInterstitialAd interstial;
    GetIframe getIframe;
    /**
     * Decides whether a received ad is shown or cancelled; it is set true by every request and
     * false on failure.
     */
    private boolean showInterstitial = false;

    public FragmentMaru() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_drama, container, false);

        // The fragment arguments must contain "baseUrl"; every page URL is built from it.
        baseUrl = getArguments().getString("baseUrl");

        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        adsCnt = Integer.parseInt((pref.getString("adsCnt", null)));

        gridView = rootView.findViewById(R.id.gridview);

        tv_currentPage = rootView.findViewById(R.id.fr01_currentpage);
        tv_lastPage = rootView.findViewById(R.id.fr01_lastpage);
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");

        preBtn = rootView.findViewById(R.id.fr01_prebtn);
        nextBtn = rootView.findViewById(R.id.fr01_nextbtn);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        // Loads page 1, since pageNum starts at 1.
        getGridView = new GetGridView(); getGridView.execute();

        return rootView;

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.fr01_nextbtn:
                // Compares pageNum with the number currently shown as the last page. Until the
                // first load finishes that text is "1", so next does nothing yet.
                if(tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("")){
                    if(pageNum != Integer.parseInt(tv_lastPage.getText().toString())){
                        pageNum++;
                        // The load in flight is cancelled so its onPostExecute, which a cancelled
                        // AsyncTask skips, cannot replace the newer page's grid.
                        if(getGridView != null) getGridView.cancel(true);
                        getGridView = new GetGridView(); getGridView.execute();
                    }
                }
                break;

            case R.id.fr01_prebtn:
                // Previous stops at page 1.
                if(pageNum != 1){
                    pageNum--;
                    if(getGridView != null) getGridView.cancel(true);
                    getGridView = new GetGridView(); getGridView.execute();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask skips onPostExecute, so nothing touches the views after the
        // fragment pauses; onResume starts an unfinished page load again.
        if(getGridView != null && getGridView.getStatus() != AsyncTask.Status.FINISHED) getGridView.cancel(true);
        if(getIframe != null) getIframe.cancel(true);
        if(mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a load that was cancelled, as onPause does to an unfinished one, is started again;
        // a finished page is not fetched twice.
        if(getGridView != null && getGridView.isCancelled()) {
            getGridView = new GetGridView(); getGridView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getGridView != null) getGridView.cancel(true);
        if(getIframe != null) getIframe.cancel(true);
    }

    public class GetGridView extends AsyncTask<Void, Void, Void> {
        /**
         * Set when the fetch or parsing throws. The grid still shows whatever items were added
         * before the exception, together with a notice.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each load starts a fresh list; the adapter and the click handler read the list of
            // their own load.
            listViewItemArr = new ArrayList<>();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(getActivity());
            // Set progressdialog title
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            // Set progressdialog message
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Log.d(TAG, "baseUrl : " + baseUrl + pageNum);
                // Fetches baseUrl + pageNum with a 20 second timeout.
                Document doc = Jsoup.connect(baseUrl + pageNum).timeout(20000).get();
                Elements grid = doc.select(".entry_list .each-video");

                for (Element e : grid) {
                    // A cancelled load stops before it adds to the list of the load that replaced it.
                    if (isCancelled()) return null;
                    // Jsoup's attr and text return empty strings when a selector matches nothing,
                    // so an entry with missing parts still becomes an item.
                    String title = e.select(".item-thumbnail a").attr("title");
                    String imgUrl = e.select(".item-thumbnail img").attr("src");
                    String listUrl = e.select(".item-thumbnail a").attr("href");

                    String desc = e.select("p").text();

                    GridDramaItem item = new GridDramaItem(title, desc, imgUrl, listUrl);
                    listViewItemArr.add(item);
                }

                // After the first fetch that does not throw, the last page becomes "40" and never
                // changes again. A load that throws leaves it at "1".
                if(lastPage.equals("1")) lastPage = "40";

            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When the fragment is detached the views are left alone, but the dialog below is
            // still dismissed.
            if(getActivity() != null){
                gridView.setAdapter(new GridDramaAdapter(getActivity(), listViewItemArr, R.layout.item_grid_drama));

                tv_currentPage.setText(""+pageNum);
                tv_lastPage.setText(lastPage);
                if(failed) Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();

                // Captures this load's list for the tap handler below.
                final ArrayList<GridDramaItem> items = listViewItemArr;
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                        // Ignores repeat taps: taps at 1000 and 1500 ms give 500, which is not
                        // over 800, so the second is dropped. mLastClickTime updates even for
                        // ignored taps, so steady rapid tapping stays ignored.
                        long currentClickTime= SystemClock.uptimeMillis();
                        long elapsedTime=(currentClickTime-mLastClickTime);
                        mLastClickTime=currentClickTime;
                        // 중복 클릭인 경우
                        if(elapsedTime<=MIN_CLICK_INTERVAL){
                            return;
                        }
                        // Re-read on every tap, so a value written to the preference elsewhere
                        // takes effect.
                        adsCnt = Integer.parseInt((pref.getString("adsCnt", null)));
                        // Only when the stored count is exactly 1 is it set to 2 and an
                        // interstitial requested. The selection is kept in the fields and opens
                        // after the ad.
                        if(adsCnt == 1){
                            adsCnt++;

                            SharedPreferences.Editor editor = pref.edit();
                            // commit writes synchronously, so the value is stored before the ad
                            // request starts and the next tap reads "2".
                            editor.putString("adsCnt", "2");
                            editor.commit();

                            nextUrl = items.get(position).getListUrl();
                            nextTitle = items.get(position).getTitle();
                            nextImgUrl = items.get(position).getImgUrl();

                            // The item opens from onClosedInterstitialAd, or from the failure path
                            // once ad attempts run out.
                            adFull();

                        }else{
                            nextUrl = items.get(position).getListUrl();
                            nextTitle = items.get(position).getTitle();
                            nextImgUrl = items.get(position).getImgUrl();

                            // With any other stored count the item opens at once, without an ad.
                            getIframe = new GetIframe(); getIframe.execute();
                        }
                    }
                });
            }
            // Close the progressdialog
            if(mProgressDialog != null) mProgressDialog.dismiss();
        }
    }

    public class GetIframe extends AsyncTask<Void, Void, Void> {
        /**
         * Stays empty unless the page is fetched and the selector matches an iframe with a src.
         */
        String iframeUrl = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(getActivity());
            // Set progressdialog title
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            // Set progressdialog message
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Log.d(TAG, "nextUrl : " + nextUrl);
                // Fetches the tapped item's page with a 20 second timeout.
                Document doc = Jsoup.connect(nextUrl).timeout(20000).get();

                // On any failure iframeUrl stays empty, and a notice shows instead.
                iframeUrl = doc.select(".iframetrack iframe").attr("src");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // An empty iframe source, from a failed fetch or a missing element, gives a notice
            // instead of opening the list screen.
            if(getActivity() != null && iframeUrl.equals("")){
                Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else if(getActivity() != null){
                Intent intent = new Intent(getActivity(), MaruListActivity.class);
                // The iframe source, not the tapped item's own link, is passed as "listUrl".
                intent.putExtra( "listUrl", iframeUrl);
                intent.putExtra( "title", nextTitle);
                intent.putExtra( "imgUrl", nextImgUrl);
                // "adsCnt" goes to the next screen as the string "0".
                intent.putExtra( "adsCnt", "0");
                startActivity(intent);
            }


            if(mProgressDialog != null)
                mProgressDialog.dismiss();

        }
    }

    public void adFull() {
        // Builds a new ad request on each call; the failure path calls this again for each retry.
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        interstial.disableBackKey();
        interstial.requestInterstitialAd(getActivity());

        // Set after the request is sent, so an ad that arrives is shown unless a failure has
        // cleared the flag.
        showInterstitial = true;
    }

    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean b) {
        // The boolean is only logged; whether the ad is shown depends solely on showInterstitial.
        if ( !b ) {
            Log.d("dddd", "free interstitial AD received.free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }

        if ( showInterstitial ) {
            caulyInterstitialAd.show();
        } else {
            caulyInterstitialAd.cancel();
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int i, String s) {
        // Cleared first; the retry through adFull sets it true again.
        showInterstitial = false;

        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");

        // Example: the tenth consecutive failure brings adn to 100, which is not under 100, so
        // retries stop and the counter resets.
        adn = adn + 10;
        if(adn < 100){
            adFull();
        }else{
            showInterstitial = false;

            adn = 0;
            // No ad came: the tapped item opens now.
            onClosedInterstitialAd(caulyInterstitialAd);
        }
    }

    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
        // The tapped item opens once the ad is closed.
        getIframe = new GetIframe(); getIframe.execute();
    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

    }

}
