/*
 * Loads a paged grid of drama entries by scraping an HTML page with Jsoup in a background task,
 * shows them in a GridView, and opens HoduListActivity for a tapped entry, sometimes only after a
 * Cauly interstitial ad. Each load fetches baseUrl with the current page number appended, and the
 * previous and next buttons change that number and restart the task, cancelling any running one.
 * The task replaces the shared item list before it starts, fills it off the UI thread, then binds
 * the adapter and a click listener. A tap opens the entry directly, or, when the stored "adsCnt"
 * preference is 1, requests an ad whose callbacks open the entry saved in the intent fields.
 * onPause cancels an unfinished load, onResume restarts it, and onDestroy cancels it.
 */
package com.ixrifen.umjichuktv.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.ixrifen.umjichuktv.activity.list.HoduListActivity;
import com.ixrifen.umjichuktv.adapter.GridDramaAdapter;
import com.ixrifen.umjichuktv.item.GridDramaItem;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentHoduDrama extends Fragment implements View.OnClickListener,CaulyInterstitialAdListener{

    // Please use your APP Code.
    private static final String APP_CODE = "YOUR_CAULY_APP_CODE";
    /**
     * Rebuilt from APP_CODE on every ad request in adFull.
     */
    private CaulyAdInfo adInfo;


    private GridView gridView;
    private Button preBtn, nextBtn;
    private TextView tv_currentPage, tv_lastPage;

    private GetGridView getGridView;
    private ProgressDialog mProgressDialog;

    /**
     * Taps on grid items that come within 800 ms of the previous tap are ignored.
     */
    private static final long MIN_CLICK_INTERVAL = 800;
    /**
     * Uptime of the last tap, updated before the interval check, so a run of taps each under 800
     * ms apart is all dropped.
     */
    private long mLastClickTime;

    /**
     * Replaced by each load in onPreExecute; the click listener captures the list of its own load.
     */
    private ArrayList<GridDramaItem> listViewItemArr;
    SharedPreferences pref;

    private final String TAG = " FragmentHoduDrama - ";

    private  CaulyCloseAd mCloseAd;
    private CaulyInterstitialAd interstial;
    private CaulyAdView adView;

    /**
     * Taken from the "baseUrl" argument; the page number is appended as text, so page 3 fetches
     * baseUrl followed by "3".
     */
    private String baseUrl = "";
    /**
     * One-based page; previous stops at 1 and next stops at the number shown as the last page.
     */
    private int pageNum = 1;
    /**
     * Starts as "1" and becomes "40" after the first scrape that doesn't throw, so paging is then
     * capped at 40.
     */
    private String lastPage = "1";
    /**
     * Parsed from the "adsCnt" preference; only the value 1 triggers an interstitial on the next
     * tap.
     */
    private int adsCnt = 0;
    /**
     * Grows by 10 per failed ad request; reaching 100, after ten failures, ends the retries.
     */
    private int adn = 0;

    /**
     * Hold the tapped entry while the ad request runs, so the ad callbacks can open it later.
     */
    private String intentListUrl = "";
    private String intentImgUrl = "";
    private String intentTitle = "";

    /**
     * The received ad is shown only while this is true; otherwise it is cancelled.
     */
    private boolean showInterstitial = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_drama, container, false);

        // The fragment's arguments must carry "baseUrl"; it is read once here.
        baseUrl = getArguments().getString("baseUrl");
        pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);

        // The preference must already hold an integer string; with the key missing, parseInt gets
        // null and throws.
        adsCnt = Integer.parseInt(pref.getString("adsCnt",null));

        gridView = view.findViewById(R.id.gridview);
        tv_currentPage = view.findViewById(R.id.fr01_currentpage);
        tv_lastPage = view.findViewById(R.id.fr01_lastpage);
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");
        preBtn = view.findViewById(R.id.fr01_prebtn);
        nextBtn = view.findViewById(R.id.fr01_nextbtn);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        // The first load is for page 1.
        getGridView = new GetGridView();
        getGridView.execute();

        return view;
    }






    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fr01_prebtn:
                // At page 1 the button does nothing.
                if(pageNum != 1){
                    pageNum -= 1;
                    if (getGridView != null) {
                        // A cancelled task stops at its next isCancelled check and never reaches
                        // onPostExecute.
                        getGridView.cancel(true);
                    }
                    getGridView=new GetGridView();
                    getGridView.execute();
                }
                break;
            case R.id.fr01_nextbtn:
                // Compares with the shown last page: before the first load ends it shows "1", so
                // next does nothing, and afterwards it stops at 40.
                if(tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("") &&
                        pageNum != Integer.parseInt(tv_lastPage.getText().toString())){
                    pageNum += 1;
                    if (getGridView != null) {
                        getGridView.cancel(true);
                    }
                    getGridView=new GetGridView();
                    getGridView.execute();
                }
                break;
            default:break;

        }

    }

    /**
     * Each instance loads the page in pageNum at the time it runs; a new instance is needed for
     * every load.
     */
    public class GetGridView extends AsyncTask<Void, Void, Void> {
        /**
         * Set when the fetch or parsing throws; onPostExecute still binds whatever items were
         * collected, possibly none, and then shows a toast.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // 1. 리스트 초기화
            listViewItemArr = new ArrayList<GridDramaItem>();

            // 2. progress dialog 세팅
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();

        }
        @Override
        protected Void doInBackground(Void... values) {

            try{
                Log.d(TAG,"baseUrl : "+baseUrl+pageNum);


                // A 20-second timeout; a network or HTTP error goes to the catch below.
                Document doc = Jsoup.connect(baseUrl+pageNum).timeout(20000).get();

                // 이미지, 제목, 추천수 긁어오기
                Elements drama_list = doc.select(".content-new").get(0).select(".content-new .thumbnail a");

                // For each thumbnail link, the title comes from the image's alt, the image URL
                // from data-src, the list URL from href and the count from .count_img.
                for (Element e : drama_list){
                    // A cancelled load stops before it adds to the list of the load that replaced it.
                    if (isCancelled()) return null;
                    String title = e.select("img").attr("alt");
                    String imgUrl = e.select("img").attr("data-src");
                    String listUrl = e.attr("href");
                    String recommend = e.select(".count_img").text();

                    GridDramaItem gridDramaItem = new GridDramaItem(title,recommend,imgUrl,listUrl);
                    listViewItemArr.add(gridDramaItem);
                }
                // Not read from the page; any successful first load sets the cap to 40.
                if(lastPage.equals("1")){
                    lastPage = "40";
                }

            }catch (Exception e){
                failed = true;
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread and touches views only while the fragment is attached; the dialog
         * is dismissed either way.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // async 끝난후 수행될 작업
            if (getActivity() != null) {

                // 1. adapter 붙여주기
                gridView.setAdapter(new GridDramaAdapter(getActivity(), listViewItemArr, R.layout.item_grid_drama));

                // Shows the fragment's pageNum as it is when the load ends.
                tv_currentPage.setText(pageNum+"");
                tv_lastPage.setText(lastPage);
                if (failed) {
                    Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                }

                // 2. GridView 클릭 리스너
                final ArrayList<GridDramaItem> items = listViewItemArr;
                // Each load replaces the listener, so positions map to the items of the list now
                // bound.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        long currentClickTime = SystemClock.uptimeMillis();
                        long elapsedTime = currentClickTime - mLastClickTime;
                        mLastClickTime = currentClickTime;

                        // 중복클릭 방지
                        if (elapsedTime <= MIN_CLICK_INTERVAL) {
                            return;
                        }

                        // Read again on every tap, so the value written below takes effect at
                        // once.
                        adsCnt = Integer.parseInt(pref.getString("adsCnt",null));

                        // Only when the stored value is "1" is an interstitial requested, and "2"
                        // is written back first so later taps open the list directly. This branch
                        // saves the chosen item in the intent fields; it opens after the ad.
                        if(adsCnt == 1) {
                            adsCnt += 1;
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString("adsCnt", "2");
                            edit.commit();

                            intentListUrl = items.get(position).getListUrl();
                            intentImgUrl = items.get(position).getImgUrl();
                            intentTitle = items.get(position).getTitle();

                            adFull();
                        }else {
                            intentListUrl = items.get(position).getListUrl();
                            intentImgUrl = items.get(position).getImgUrl();
                            intentTitle = items.get(position).getTitle();

                            Intent intent = new Intent(getActivity(), HoduListActivity.class);

                            intent.putExtra("listUrl", intentListUrl);
                            intent.putExtra("title", intentTitle);
                            intent.putExtra("imgUrl", intentImgUrl);
                            // The opened activity always gets "0" as its own ad count.
                            intent.putExtra("adsCnt", "0");
                            startActivity(intent);
                        }
                    }
                });
            }
            // 3. progress dialog 종료
            if (mProgressDialog != null) mProgressDialog.dismiss();
        }
    }

    /**
     * Leaving the screen during a load cancels it, so it won't bind views or add to the list
     * later.
     */
    @Override
    public void onPause() {
        super.onPause();

        // 만약 리스트를 불러오는 도중에 사용자가 backkey를 눌러 이전 activity로 돌아갔을 경우 AsyncTask을 종료시켜버린다
        if (getGridView!= null && getGridView.getStatus() != AsyncTask.Status.FINISHED) {
            getGridView.cancel(true);
        }
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    /**
     * Example: a pause during the page 3 load cancels it, and resuming starts a fresh load of page
     * 3.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A load that onPause cancelled before it finished starts again.
        if (getGridView != null && getGridView.isCancelled()) {
            getGridView = new GetGridView();
            getGridView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getGridView != null) {
            getGridView.cancel(true);
        }
    }

    /**
     * Builds a new interstitial each call and asks for an ad for the current activity; the result
     * arrives through the listener methods below.
     */
    public void adFull(){
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();

        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        // The back key can't close the ad, so it ends through the ad's own close, which calls
        // onClosedInterstitialAd.
        interstial.disableBackKey();
        interstial.requestInterstitialAd(getActivity());
        showInterstitial = true;
    }
    /**
     * Uses the entry saved at tap time; it is also called from the failure path when no ad
     * arrives.
     */
    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd ad) {
        // The tapped item opens once the ad is closed.
        Intent intent = new Intent(getActivity(), HoduListActivity.class);
        intent.putExtra("listUrl", intentListUrl);
        intent.putExtra("title", intentTitle);
        intent.putExtra("imgUrl", intentImgUrl);
        intent.putExtra("adsCnt", "0");
        startActivity(intent);
    }

    /**
     * Each failure retries through adFull; after the tenth, adn reaches 100, is reset to 0, and
     * the entry opens without an ad.
     */
    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errorCode, String errorMsg) {
        showInterstitial = false;

        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");

        adn += 10;

        if (adn < 100) {
            adFull();
        } else {
            showInterstitial = false;

            adn = 0;
            // No ad came: the tapped item opens now.
            onClosedInterstitialAd(ad);

        }
    }

    /**
     * Leaving the ad needs no action here.
     */
    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd ad) {

    }

    /**
     * Free and paid ads are both shown while showInterstitial is true; otherwise the ad is
     * cancelled.
     */
    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeableAd) {
        if (!isChargeableAd) {
            Log.d("dddd", "free interstitial AD received.free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }

        if (showInterstitial) {
            ad.show();
        } else {
            ad.cancel();
        }

    }
}
