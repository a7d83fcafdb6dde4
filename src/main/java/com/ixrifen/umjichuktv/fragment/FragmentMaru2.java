/*
 * Shows a paged grid of entries scraped with Jsoup from baseUrl followed by a page number, and
 * opens a tapped entry in BujaEpsListActivity, sometimes after an interstitial ad. GetGridView
 * loads one page in the background, rebuilds the adapter and rebinds the item click listener, and
 * the prev and next buttons and the lifecycle methods cancel and restart it. A tap stores the item
 * in nextUrl, nextTitle and nextImgUrl, then either launches at once or calls adFull. The Cauly
 * callbacks retry, then fall back to the AdMob interstitial, and both ad paths end in the AdMob
 * listener's onAdClosed, which performs the launch.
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
import com.ixrifen.umjichuktv.activity.list.BujaEpsListActivity;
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

/**
 * Acts as the click listener for the paging buttons and as the Cauly interstitial listener, so the
 * ad requests made in adFull report back to this instance.
 */
public class FragmentMaru2 extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {
    
    private static final String APP_CODE = "YOUR_CAULY_APP_CODE";
    private final String TAG = " FragmentMaru2 - ";
    
    AdRequest adRequest;
    private CaulyAdInfo adInfo;
    private CaulyInterstitialAd interstial;
    GetIframe getIframe;
    
    private ProgressDialog mProgressDialog;

    private GridView gridView;
    private GetGridView getGridView;
    private ArrayList<GridDramaItem> listViewItemArr;

    /**
     * Comes from the baseUrl argument, and the page number is appended as text, so baseUrl "X"
     * with pageNum 3 requests "X3".
     */
    private String baseUrl = "";
    /**
     * One-based page on screen; onClick keeps it between 1 and the number shown in tv_lastPage.
     */
    private int pageNum = 1;
    /**
     * Starts as "1" and becomes "40" after the first load that ends without an exception; nothing
     * else assigns it, so 40 then stays the page count.
     */
    private String lastPage = "1";

    SharedPreferences pref;
    /**
     * Copy of the "adsCnt" preference; the tap handler reads the preference again on each tap
     * rather than relying on this field.
     */
    private int adsCnt = 0;

    private InterstitialAd interstitialAd;
    /**
     * Hold the tapped item while an ad is on screen, because the launch happens later in
     * onAdClosed, which reads these fields.
     */
    private String nextUrl = "", nextTitle = "", nextImgUrl = "";
    
    private long mLastClickTime;
    private TextView tv_currentPage, tv_lastPage;
    private Button preBtn, nextBtn;

    /**
     * Debounce window in milliseconds for taps on grid items.
     */
    private static final long MIN_CLICK_INTERVAL = 800;
    private CaulyAdView adView;
    private CaulyCloseAd mCloseAd;

    /**
     * adFull sets it and a failed request clears it; onReceiveInterstitialAd shows a received ad
     * only while it is true and cancels it otherwise.
     */
    private boolean showInterstitial = false;// 배너나 전면광고를 보여줬는가
    /**
     * Grows by 10 for each failed Cauly request; onFailedToReceiveInterstitialAd uses it to cap
     * the retries.
     */
    private int adn = 0;

    public FragmentMaru2() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {        
        View rootView = inflater.inflate(R.layout.fragment_drama, viewGroup, false);

        baseUrl = getArguments().getString("baseUrl");
        
        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Precondition: the preference must already hold an integer string, since with no stored
        // value getString returns null and parseInt throws.
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
        
        // 광고
        adRequest = new AdRequest.Builder().build();
        
        // Loaded up front so that it may already be ready when the Cauly requests run out and it
        // serves as the fallback.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_main));        
        
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d(TAG, "success to load AD");
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.d(TAG, "failed to load AD");
            }
            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }
            @Override
            public void onAdClosed() {
                Log.d(TAG, "closed AD");
                // Requests a fresh ad so that a later fallback has one to show.
                interstitialAd.loadAd(new AdRequest.Builder().build());
                // onClosedInterstitialAd also calls this method, so every ad path ends here and
                // launches the item saved in the next fields.
                Intent intent = new Intent(getActivity(), BujaEpsListActivity.class);
                intent.putExtra("listUrl", nextUrl);
                intent.putExtra("title", nextTitle);
                intent.putExtra("imgUrl", nextImgUrl);
                intent.putExtra("adsCnt", "0");
                startActivity(intent);
            }
        });
        
        
        gridView = rootView.findViewById(R.id.gridview);

        tv_currentPage = rootView.findViewById(R.id.fr01_currentpage);
        tv_lastPage = rootView.findViewById(R.id.fr01_lastpage);
        // Both labels start at 1, so until the first load finishes, the next button does nothing
        // because pageNum already equals the last page.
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
                // Page 1 is the floor. Each page change cancels the running load before starting a
                // new one, so only the newest task is meant to fill the grid.
                if (pageNum != 1) {
                    pageNum = pageNum - 1;
                    if (getGridView != null) {
                        getGridView.cancel(true);
                    }

                    getGridView = new GetGridView();
                    getGridView.execute();
                }
            	break;
            case R.id.fr01_nextbtn:
                if (tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("")) {
                    // Example: with the label at 40, a tap on page 39 loads page 40 and a further
                    // tap does nothing. If the first load failed, the label stays 1 and paging
                    // forward is blocked.
                    if (pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                        pageNum = pageNum + 1;
                        if (getGridView != null) {
                            getGridView.cancel(true);
                        }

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
        // Loads in flight are cancelled when the fragment pauses, so their results never reach the
        // UI; onResume starts an unfinished page load again.
        if(getGridView != null && getGridView.getStatus() != AsyncTask.Status.FINISHED){
            getGridView.cancel(true);
        }
        if(getIframe != null){
            getIframe.cancel(true);
        }
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Right after onCreateView the first task is still running and not cancelled, so no
        // duplicate starts here; this only replaces a task that onPause cancelled.
        if(getGridView != null && getGridView.isCancelled()){
            getGridView = new GetGridView();
            getGridView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getGridView != null){
            getGridView.cancel(true);
        }
        if(getIframe != null){
            getIframe.cancel(true);
        }
    }
    
    public class GetGridView extends AsyncTask<Void, Void, Void> {
        /**
         * Set when the fetch or the parsing throws; onPostExecute still shows any items added
         * before the exception and then a toast.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A fresh list for each load; the background loop fills this field, and the click
            // listener built afterwards captures it.
            listViewItemArr = new ArrayList<>();

            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String titleUrl = baseUrl + pageNum;

                Log.d(TAG, "baseUrl : " + titleUrl);

                Document mDocument = Jsoup.connect(titleUrl).timeout(20 * 1000).get(); // 로딩시간 20초

                // Each .each-video under .entry_list becomes one item: the title and href of the
                // thumbnail link, the image src, and the paragraph text as info. attr() gives an
                // empty string where nothing matches.
                Elements elements = mDocument.select(".entry_list .each-video"); // 전체 리스트
                for (Element el : elements) {
                    // A cancelled load stops before it adds to the list of the load that replaced it.
                    if (isCancelled()) return null;
                    String title = el.select(".item-thumbnail a").attr("title");
                    String imgUrl = el.select(".item-thumbnail img").attr("src");
                    String listUrl = el.select(".item-thumbnail a").attr("href");
                    String info = el.select("p").text();

                    GridDramaItem gitem = new GridDramaItem(title, info, imgUrl, listUrl);
                    listViewItemArr.add(gitem);
                }
                
                // Reached only when no exception occurred, even if the page held no entries.
                if(lastPage.equals("1")){
                    lastPage = "40";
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

            // Skips all view work once the fragment is detached; the dialog is still dismissed
            // below.
            if (getActivity() != null) {
                gridView.setAdapter(new GridDramaAdapter(getActivity(), listViewItemArr, R.layout.item_grid_drama));
                tv_currentPage.setText("" + pageNum);
                tv_lastPage.setText(lastPage);
                if (failed) {
                    Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                }
                // Captured so that taps index the same list the adapter shows, even after a later
                // load reassigns listViewItemArr.
                final ArrayList<GridDramaItem> items = listViewItemArr;
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        long currentClickTime = SystemClock.uptimeMillis();
                        long elapsedTime = currentClickTime - mLastClickTime;
                        // The time is stored even for ignored taps, so a burst stays ignored. Taps
                        // at 1000, 1500 and 2200 ms give gaps of 500 and 700, and both later taps
                        // are ignored; a tap at 3100 ms has a gap of 900 and passes.
                        mLastClickTime = currentClickTime;

                        // 중복 클릭인 경우
                        if (elapsedTime <= MIN_CLICK_INTERVAL) {
                            return;
                        }

                        // Read again on every tap so that the "2" written below for an earlier tap
                        // is seen; the same non-null precondition as in onCreateView applies.
                        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

                        // Only a stored count of exactly 1 gets the Cauly interstitial. The count
                        // is saved as "2" first, so the next click takes the direct path. This
                        // branch keeps the item in nextUrl, nextTitle and nextImgUrl, which open
                        // after the ad.
                        if (adsCnt == 1) {
                            adsCnt = adsCnt + 1;
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("adsCnt", "2");
                            editor.commit();

                            nextUrl = items.get(i).getListUrl();
                            nextTitle = items.get(i).getTitle();
                            nextImgUrl = items.get(i).getImgUrl();

                            // 광고
                            adFull();

                            Log.d(TAG, "nextUrl : " + nextUrl);
                        } else {
                            nextUrl = items.get(i).getListUrl();
                            nextTitle = items.get(i).getTitle();
                            nextImgUrl = items.get(i).getImgUrl();
                            Log.d(TAG, "nextUrl : " + nextUrl);
                            
                            Intent intent = new Intent(getActivity(), BujaEpsListActivity.class);
                            intent.putExtra("listUrl", nextUrl);
                            intent.putExtra("title", nextTitle);
                            intent.putExtra("imgUrl", nextImgUrl);
                            intent.putExtra("adsCnt", "0");
                            startActivity(intent);
                        }
                    }
                });
            }
            // Close the progressdialog
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Fetches the page at nextUrl, takes the iframe src found under .iframetrack, and opens it in
     * MaruListActivity2 with the saved title and image; it shares mProgressDialog with
     * GetGridView.
     */
    public class GetIframe extends AsyncTask<Void, Void, Void> {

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
        protected Void doInBackground(Void... params) {
            try {
                Log.d(TAG, "nextUrl : " + nextUrl);

                Document mDocument = Jsoup.connect(nextUrl).timeout(20 * 1000).get(); // 로딩시간 20초

                // attr() yields "" when nothing matches. iframeUrl also stays "" if the fetch
                // throws, and a notice shows then.
                iframeUrl = mDocument.select(".iframetrack iframe").attr("src");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // An empty iframeUrl covers both a failed fetch and a page with no matching iframe.
            if (getActivity() != null && iframeUrl.equals("")) {
                Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            } else if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MaruListActivity2.class);
                intent.putExtra("listUrl", iframeUrl);
                intent.putExtra("title", nextTitle);
                intent.putExtra("imgUrl", nextImgUrl);
                intent.putExtra("adsCnt", "0");
                startActivity(intent);
            }
            // Close the progressdialog
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Builds a new Cauly interstitial with the back key disabled on each call and requests it. The
     * result arrives later in onReceiveInterstitialAd or onFailedToReceiveInterstitialAd. It is
     * called from the tap handler and again for each retry.
     */
    public void adFull() {

        // 전면광고 준비
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        interstial.disableBackKey();

        // 전면 광고 요청.
        interstial.requestInterstitialAd(getActivity());
        showInterstitial = true;
    }
    
    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean isChargable) {
        if (!isChargable) {
            Log.d("dddd", "free interstitial AD received.free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }
        if (showInterstitial) {
            caulyInterstitialAd.show();
        } else {
            caulyInterstitialAd.cancel();// 닫기
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int errorCode, String errorMsg) {
        showInterstitial = false;
        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");

        // 최대 10번까지 전면광고 요청
        adn += 10;
        if (adn < 100) {
            adFull();
        } else {
            showInterstitial = false;
            adn = 0;
            // No Cauly ad came: the AdMob one shows if it has loaded, else the item opens now.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                onClosedInterstitialAd(caulyInterstitialAd);
            }
        }
    }
    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
        // The tapped item opens as after the AdMob ad.
        interstitialAd.getAdListener().onAdClosed();
    }

    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {}
}
