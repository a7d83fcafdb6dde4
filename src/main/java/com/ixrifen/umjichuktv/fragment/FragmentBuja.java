/*
 * Shows a paged grid of items scraped from the page at baseUrl with the page number appended, and
 * opens a tapped item by fetching its page and starting MaruListActivity2 with the iframe address
 * found there. Previous and next buttons change pageNum and start a fresh GetGridView task,
 * cancelling any load still running. A tap stores the item in nextUrl, nextTitle and nextImgUrl,
 * then either runs GetIframe at once or, when the stored adsCnt preference is 1, shows an
 * interstitial first. Every ad path ends in the AdMob listener's onAdClosed, which runs GetIframe
 * on the stored item.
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
import com.ixrifen.umjichuktv.activity.list.MaruListActivity2;
import com.ixrifen.umjichuktv.adapter.GridDramaAdapter;
import com.ixrifen.umjichuktv.item.GridDramaItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentBuja extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {
    private final String TAG = " FragmentBuja - ";
    private GridView gridView;
    private Button preBtn;
    private Button nextBtn;
    private TextView tv_currentPage;
    private TextView tv_lastPage;
    private ArrayList<GridDramaItem> listViewItemArr;
    private GetGridView getGridView = null;
    private ProgressDialog mProgressDialog;
    private String baseUrl = "";
    /**
     * Page appended as text to baseUrl; always at least 1, since the previous button stops there.
     */
    private int pageNum = 1;
    /**
     * Stays "1" until the first fetch that throws no exception, which sets it to "40"; the next
     * button compares pageNum against this value once it is shown.
     */
    private String lastPage = "1";
    /**
     * Copy of the "adsCnt" preference; it is reread from preferences on every tap, so the stored
     * string decides.
     */
    private int adsCnt = 0;
    SharedPreferences pref;
    /**
     * The tapped item, saved here so GetIframe can read it after an ad has closed, not just on a
     * direct tap.
     */
    private String nextUrl = "";
    private String nextTitle = "";
    private String nextImgUrl = "";
    /**
     * Set by adFull; a Cauly ad that arrives while this is false is cancelled instead of shown.
     */
    private boolean showInterstitial = false;

    AdRequest adRequest;
    private InterstitialAd interstitialAd;

    private CaulyInterstitialAd interstial;
    private CaulyAdView adView;

    private static final String APP_CODE = "YOUR_CAULY_APP_CODE";

    private CaulyAdInfo adInfo;
    /**
     * Failure counter for Cauly requests, raised by 10 each time; adFull is retried until it
     * reaches 100, so up to ten requests are made before falling back.
     */
    private int adn = 0;
    private CaulyCloseAd mCloseAd;

    /**
     * Time of the last grid tap, including ignored taps.
     */
    private long mLastClickTime;
    private static final long MIN_CLICK_INTERVAL = 800;

    GetIframe getIframe;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_buja, container, false);
        // get arg
        baseUrl = getArguments().getString("baseUrl");

        // ad
        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

        adRequest = new AdRequest.Builder().build();
        // The AdMob interstitial is loaded here so it can serve as the fallback when Cauly fails.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_main));
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "success to load AD");

            }

            @Override
            public void onAdFailedToLoad(int error_code) {
                Log.d(TAG, "failed to load AD");
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                Log.d(TAG, "closed AD");
                // Requests the next AdMob ad right away so a later fallback may find one loaded,
                // then opens the stored item.
                interstitialAd.loadAd(new AdRequest.Builder().build());
                getIframe = new GetIframe();
                getIframe.execute();
            }
        });

        gridView = rootView.findViewById(R.id.gridview);

        tv_currentPage = rootView.findViewById(R.id.fr01_currentpage);
        tv_lastPage = rootView.findViewById(R.id.fr01_lastpage);
        // Both labels start at "1", so the next button does nothing until the first load sets the
        // last page.
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");

        preBtn = rootView.findViewById(R.id.fr01_prebtn);
        nextBtn = rootView.findViewById(R.id.fr01_nextbtn);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        getGridView = new GetGridView();
        getGridView.execute();

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fr01_prebtn:
                // The lower bound is page 1; cancelling the running task keeps an older page from
                // landing after the new one.
                if(pageNum != 1){
                    pageNum--;
                    if (getGridView != null) getGridView.cancel(true);
                    getGridView = new GetGridView();
                    getGridView.execute();
                }
                break;

            case R.id.fr01_nextbtn:
                // Uses the shown last-page label, so with "40" shown, pageNum 40 stops further
                // paging.
                if(tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("")){
                    if(pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                        pageNum++;
                        if (getGridView != null) getGridView.cancel(true);
                        getGridView = new GetGridView();
                        getGridView.execute();
                    }
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop pending loads so their results are not delivered after the screen leaves the
        // foreground; onResume starts an unfinished page load again.
        if (getGridView != null && getGridView.getStatus() != AsyncTask.Status.FINISHED) getGridView.cancel(true);
        if (getIframe != null) getIframe.cancel(true);
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a page load that onPause cancelled starts again; a cancelled item fetch is not
        // repeated.
        if (getGridView != null && getGridView.isCancelled()) {
            getGridView = new GetGridView();
            getGridView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both tasks so neither delivers results once the fragment is gone.
        if (getGridView != null) getGridView.cancel(true);
        if (getIframe != null) getIframe.cancel(true);
    }

    public class GetGridView extends AsyncTask<Void, Void, Void> {
        /**
         * Set when the fetch or parse throws; the grid still shows whatever items were added
         * before that.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Each load replaces the list; item clicks index into the list their grid shows.
            listViewItemArr = new ArrayList<GridDramaItem>();

            // Each task makes its own dialog in this shared field, and a later task's dialog
            // replaces it.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                Log.d(TAG, "baseUrl : " + baseUrl + pageNum);
                // Page text is appended to baseUrl, so baseUrl "x" with page 3 fetches "x3"; the
                // timeout is 20 seconds.
                Document doc = Jsoup.connect(baseUrl + pageNum).timeout(20000).get();
                Elements elements = doc.select(".entry_list .each-video");
                for (Element el : elements) {
                    // A cancelled load stops before it adds to the list of the load that replaced it.
                    if (isCancelled()) return null;
                    // Title and link both come from the thumbnail anchor, and the image from the
                    // thumbnail img; a missing one gives an empty string.
                    String title = el.select(".item-thumbnail a").attr("title");
                    String imgUrl = el.select(".item-thumbnail img").attr("src");
                    String listUrl = el.select(".item-thumbnail a").attr("href");
                    String content = el.select("p").text();

                    GridDramaItem listViewItem = new GridDramaItem(title, content, imgUrl, listUrl);
                    listViewItemArr.add(listViewItem);
                }

                if (lastPage.equals("1"))
                    lastPage = "40";

            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Skips the view updates when the fragment is no longer attached, but the dialog below
            // is still dismissed.
            if (getActivity() != null) {

                GridDramaAdapter adapter = new GridDramaAdapter(getActivity(), listViewItemArr, R.layout.item_grid_drama);
                gridView.setAdapter(adapter);
                tv_currentPage.setText(pageNum + "");
                tv_lastPage.setText(lastPage);
                if (failed) {
                    Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                }

                final ArrayList<GridDramaItem> items = listViewItemArr;
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                        // Taps 800 ms or less after the previous tap are ignored; the time is
                        // stored first, so taps at 0, 500 and 1000 ms leave only the first one
                        // acting.
                        long currentClickTime = SystemClock.uptimeMillis();
                        long elapsedTime = currentClickTime - mLastClickTime;
                        mLastClickTime = currentClickTime;

                        if(elapsedTime <= MIN_CLICK_INTERVAL)
                            return;

                        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

                        // Only a stored value of 1 leads to an ad; it is written as "2" before the
                        // ad is shown, so the next tap skips the ad.
                        if (adsCnt == 1) {
                            adsCnt++;
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("adsCnt","2");
                            editor.commit();

                            nextUrl = items.get(position).getListUrl();
                            nextTitle = items.get(position).getTitle();
                            nextImgUrl = items.get(position).getImgUrl();

                            // The item opens only after the ad closes or every ad request fails,
                            // via onAdClosed.
                            adFull();
                        } else {
                            nextUrl = items.get(position).getListUrl();
                            nextTitle = items.get(position).getTitle();
                            nextImgUrl = items.get(position).getImgUrl();

                            getIframe = new GetIframe();
                            getIframe.execute();
                        }
                    }
                });
            }

            // Dismiss the progress dialog
            if(mProgressDialog != null)
                mProgressDialog.dismiss();
        }
    }

    public class GetIframe extends AsyncTask<Void, Void, Void> {

        /**
         * Stays empty when the fetch throws, which onPostExecute treats as a failure.
         */
        String iframeUrl = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d(TAG, "nextUrl : "+nextUrl);
                // Reads nextUrl as it is when the task runs, so a newer tap before that would
                // change which item is fetched.
                Document doc = Jsoup.connect(nextUrl).timeout(20000).get();

                // Empty string when no matching iframe exists or the fetch fails; a notice shows then.
                iframeUrl = doc.select(".iframetrack iframe").attr("src");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (getActivity() != null && iframeUrl.equals("")) {
                Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MaruListActivity2.class);
                intent.putExtra("listUrl", iframeUrl);
                intent.putExtra("title", nextTitle);
                intent.putExtra("imgUrl", nextImgUrl);
                // The opened activity always receives "0" as its adsCnt extra, whatever the stored
                // preference holds.
                intent.putExtra("adsCnt", "0");
                startActivity(intent);
            }

            if (mProgressDialog != null) mProgressDialog.dismiss();
        }
    }

    // ADS

    public void adFull() {

        // Each call builds a new Cauly request; it is also the retry step after a failure.
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();

        interstial  = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        // With the back key disabled, the user cannot dismiss the ad that way, so the close
        // callback is the way forward.
        interstial.disableBackKey();
        interstial.requestInterstitialAd(getActivity());
        showInterstitial = true;
    }

    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean isChargeableAd) {
        if (!isChargeableAd) {
            Log.d("dddd", "free interstitial AD received.free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }

        // Shows the ad only while a request from adFull is still wanted.
        if (showInterstitial) {
            caulyInterstitialAd.show();
        } else {
            caulyInterstitialAd.cancel();
        }
    }
    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int errorCode, String errorMsg) {
        // Cleared before a retry; the adFull call below sets it again.
        showInterstitial = false;
        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");
        adn += 10;
        // Trace: failures raise adn to 10, 20, … 90 and each one retries; the tenth failure makes
        // it 100 and falls back.
        if (adn < 100) {
            adFull();
        } else {
            showInterstitial = false;
            // Resets the counter so the next ad tap gets ten tries again.
            adn = 0;
            // No Cauly ad came: the AdMob one shows if it has loaded, else the item opens now.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                onClosedInterstitialAd(caulyInterstitialAd);
            }
        }
    }
    /**
     * Runs both when a Cauly ad is closed and when the fallback finds no AdMob ad loaded.
     */
    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
        // The tapped item opens as after the AdMob ad.
        interstitialAd.getAdListener().onAdClosed();
    }
    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

    }
}
