/*
 * Shows a paged list of titles scraped from an HTML page with Jsoup and opens the chosen entry in
 * KorListActivity. Each page change or search cancels the running GetListView task and starts a
 * new one. That task fills the shared title, URL and image lists off the main thread, then binds
 * the titles to the ListView. The click handlers set pageNum, lastPage, keyword1 and isSearch
 * before a fetch, and the task reads them to build the URL. A tap opens the entry directly, or,
 * when the stored "adsCnt" preference reads 1, first requests a Cauly interstitial with the AdMob
 * one as fallback; closing either ad launches through the AdMob listener's onAdClosed.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.ixrifen.umjichuktv.R;
import com.ixrifen.umjichuktv.activity.list.KorListActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentKorMubi extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {
    private final String TAG = " FragmentKorMubi - ";
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private Button preBtn, nextBtn, searchBtn;
    /**
     * Parallel lists: one index describes one scraped entry in all three. Each fetch replaces them
     * with new lists in onPreExecute.
     */
    private ArrayList<String> pageUrlArr, imageArr, titleArr;
    private ProgressDialog mProgressDialog;
    private GetListView getListView = null;
    private TextView tv_currentPage, tv_lastPage;

    /**
     * Both come from the fragment arguments. baseUrl must end where the page number is appended.
     */
    private String baseUrl = "", searchUrl = "";
    private String type = "";

    private EditText editText;
    InputMethodManager inputManager;
    private String keyword1 = "";
    private boolean isSearch = false;

    /**
     * pageNum is 1-based. lastPage is kept as the text read from the last pagination link.
     * Resetting it to "1" makes the next fetch read it again.
     */
    private int pageNum = 1;
    private String lastPage = "1";

    AdRequest adRequest;
    private InterstitialAd interstitialAd;

    private CaulyAdInfo adInfo;
    SharedPreferences pref;
    /**
     * In-memory copy of the "adsCnt" preference, which is stored as a string.
     */
    private int adsCnt = 0;

    /**
     * Scheme and host of baseUrl, built in onCreateView and passed to KorListActivity.
     */
    private String firstUrl = "";
    /**
     * Grows by 10 for each failed Cauly request. Reaching 100 ends the retries.
     */
    private int adn = 0;
    private static final String APP_CODE = "CAULY_APP_CODE"; // 광고 APP_CODE

    /**
     * A tap within 800 ms of the previous tap is ignored.
     */
    private static final long MIN_CLICK_INTERVAL = 800; //최대 클릭 후 딜레이
    private long mLastClickTime;
    /**
     * Set when an item is tapped so that onAdClosed can still open it after an ad.
     */
    private String intentListUrl = "", intentImgUrl = "", intentTitle = "";

    /**
     * A received Cauly ad is shown while this is true and cancelled otherwise. adFull sets it.
     */
    private boolean showInterstitial = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bay_ild, container, false);

        // getArguments() must not be null here, as getString is called on it directly.
        Bundle bundle = getArguments();
        baseUrl = bundle.getString("baseUrl");
        searchUrl = bundle.getString("searchUrl");

        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The preference must already hold a numeric string under "adsCnt". It is parsed here and
        // again on every item tap.
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

        // The AdMob ad loads up front so it can stand in when no Cauly ad arrives.
        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_main));
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "success to load AD");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "failed to load AD");
            }

            @Override
            public void onAdOpened(){}
            @Override
            public void onAdLeftApplication(){}
            @Override
            public void onAdClosed() {
                Log.d(TAG, "closed AD");
                interstitialAd.loadAd(new AdRequest.Builder().build());
                Intent intent = new Intent(getActivity(), KorListActivity.class);
                intent.putExtra("listUrl", intentListUrl);
                intent.putExtra("firstUrl", firstUrl);
                intent.putExtra("adsCnt", "0");
                startActivity(intent);
            }
        });

        listView = rootView.findViewById(R.id.listview);

        tv_currentPage = rootView.findViewById(R.id.fr01_currentpage);
        tv_lastPage = rootView.findViewById(R.id.fr01_lastpage);
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");

        preBtn = rootView.findViewById(R.id.fr01_prebtn);
        nextBtn = rootView.findViewById(R.id.fr01_nextbtn);

        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        editText = rootView.findViewById(R.id.fr20_edit);
        searchBtn = rootView.findViewById(R.id.fr20_searchbtn);
        searchBtn.setOnClickListener(this);

        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The first fetch loads page 1 of the plain list, since isSearch starts false.
        getListView = new GetListView();
        getListView.execute();

        firstUrl = "";
        if(baseUrl != null && !baseUrl.equals("")) {
            String temp[] = baseUrl.split("/");

            for (int i = 0; i < 3; i++) {
                firstUrl = firstUrl + temp[i];
                if(i != 2){
                    firstUrl = firstUrl + "/";
                }
            }
        }

        Log.d(TAG, "firstUrl : " + firstUrl);



        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fr01_nextbtn:
                // Compares against the label, not the lastPage field. Until a fetch sets the label
                // it reads "1", so next does nothing.
                if(tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("")) {
                    if (pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                        pageNum++;
                        if(getListView != null)
                            getListView.cancel(true);
                        getListView = new GetListView();
                        getListView.execute();
                    }
                }
                break;

            case R.id.fr01_prebtn:
                // Previous stops at page 1.
                if (pageNum != 1) {
                    pageNum--;
                    if(getListView != null)
                        getListView.cancel(true);
                    getListView = new GetListView();
                    getListView.execute();
                }
                break;

            case R.id.fr20_searchbtn:
                // isSearch stays true after this point, so next and previous page through the
                // search results.
                if(!editText.getText().toString().equals("")) {
                    lastPage = "1";
                    keyword1 = editText.getText().toString();
                    isSearch = true;

                    // The keyboard is hidden using the focused view's window token. Some view must
                    // have focus.
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    pageNum = 1;
                    if(getListView != null)
                        getListView.cancel(true);
                    getListView = new GetListView();
                    getListView.execute();
                }
                else{
                    Toast.makeText(getActivity(), "검색어를 입력하세요.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops an unfinished fetch and its dialog. onResume restarts the fetch because it now
        // reports cancelled.
        if(getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED)
            getListView.cancel(true);
        if(mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fetch that onPause cancelled before it finished starts again.
        if(getListView != null && getListView.isCancelled()) {
            getListView = new GetListView();
            getListView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getListView != null)
            getListView.cancel(true);
    }

    /**
     * One fetch of page pageNum. The shared fields are read when the task runs, not when it is
     * created.
     */
    public class GetListView extends AsyncTask<Void, Void, Void> {
        /**
         * Set by any exception in fetching or parsing. onPostExecute still binds whatever entries
         * were collected before the failure.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Fresh lists for every run, so the adapter bound by the previous run keeps its own
            // data while this run fills.
            pageUrlArr = new ArrayList<String>();
            titleArr = new ArrayList<String>();
            imageArr = new ArrayList<String>();

            // Stays up until onPostExecute or onPause dismisses it.
            mProgressDialog = new ProgressDialog(getActivity());

            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);

            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try {
                Document doc;

                if(isSearch){
                    Log.d(TAG, "baseUrl : " + baseUrl + pageNum + searchUrl + keyword1);
                    // baseUrl must end where the page number goes; searchUrl and the encoded keyword
                    // are appended, with a 15 s timeout.
                    doc = Jsoup.connect(baseUrl + pageNum + searchUrl + URLEncoder.encode(keyword1, "UTF-8")).timeout(15000).get();
                }
                else{
                    Log.d(TAG, "baseUrl : " + baseUrl + pageNum);
                    doc = Jsoup.connect(baseUrl + pageNum).timeout(15000).get();
                }

                // Each ".list-box" inside ".list-body" gives one entry: the link text is the
                // title, the link href is the page URL, and the image src is stored too. A missing
                // element gives an empty string.
                for (Element element : doc.select(".list-body .list-box")) {
                    // A cancelled fetch stops before it adds to the lists of the fetch that replaced it.
                    if (isCancelled()) return null;
                    String title = element.select(".list-desc a").text();
                    String img_url = element.select(".img-item img").attr("src");
                    String page_url = element.select(".list-desc a").attr("href");

                    titleArr.add(title);
                    pageUrlArr.add(page_url);
                    imageArr.add(img_url);
                }

                // Only computed while lastPage is "1". With fewer than 7 pagination links it stays
                // 1; otherwise it is the number after "page=" in the last link, e.g. "...?page=12"
                // or "...?page=12&q=a" gives "12".
                if(lastPage.equals("1")){
                    Elements elem = doc.select(".pagination li a");
                    if(elem.size() < 7){
                        lastPage = "1";
                    }
                    else{
                        String[] arr = elem.get(elem.size()-1).attr("href").split("page=");
                        lastPage = arr[1].split("&")[0];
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
            // After detach the UI is not touched, but the dialog below is still dismissed.
            if(getActivity() != null) {
                tv_currentPage.setText(pageNum + "");
                tv_lastPage.setText(lastPage);
                if (failed)
                    Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();

                // With no entries, the list is emptied and keyword1 is cleared. isSearch keeps its
                // value.
                if (titleArr.size() == 0) {
                    keyword1 = "";
                    titleArr.clear();
                    adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                    listView.setAdapter(adapter);
                } else {
                    adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                    listView.setAdapter(adapter);
                    // These final references keep this run's lists. Tap positions then index the
                    // lists behind the visible adapter, even after a later fetch replaces the
                    // fields.
                    final ArrayList<String> titles = titleArr, pageUrls = pageUrlArr;
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                            // mLastClickTime updates even on ignored taps, so a run of quick taps
                            // stays ignored. With taps at 1000 and 1500 ms, the second (500 ≤ 800)
                            // is dropped. A tap at 2400 ms (900 later) opens.
                            long currentClickTime = SystemClock.uptimeMillis();
                            long elapsedTime = currentClickTime - mLastClickTime;
                            mLastClickTime = currentClickTime;

                            // 중복 클릭인 경우
                            if (elapsedTime <= MIN_CLICK_INTERVAL) {
                                return;
                            }

                            // Only the value 1 triggers an ad. "2" is committed synchronously
                            // before the ad is requested, so the next tap opens directly.
                            adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
                            if (adsCnt == 1) {
                                adsCnt++;
                                SharedPreferences.Editor edit = pref.edit();
                                edit.putString("adsCnt", "2");
                                edit.commit();

                                intentListUrl = pageUrls.get(position);
                                intentTitle = titles.get(position);
                                adFull();
                            } else {
                                // The direct path sends the same extras as the path after an ad.
                                intentListUrl = pageUrls.get(position);
                                intentTitle = titles.get(position);
                                Intent intent = new Intent(getActivity(), KorListActivity.class);
                                intent.putExtra("listUrl", intentListUrl);
                                intent.putExtra("firstUrl", firstUrl);
                                intent.putExtra("adsCnt", "0");
                                startActivity(intent);
                            }
                        }
                    });
                }
            }

            if(mProgressDialog != null)
                mProgressDialog.dismiss();
        }
    }

    /**
     * Returns true when Double.parseDouble accepts s, such as "3" or "2.5", and false for "abc". A
     * null argument throws NullPointerException, which is not caught here.
     */
    public boolean isStringDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Builds a new Cauly interstitial with the back key disabled and requests it asynchronously.
     * The result arrives in onReceiveInterstitialAd or onFailedToReceiveInterstitialAd.
     */
    public void adFull(){
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        interstial.disableBackKey();
        interstial.requestInterstitialAd(getActivity());
        showInterstitial = true;
    }

    /**
     * Holds the most recent Cauly request made by adFull.
     */
    private CaulyInterstitialAd interstial;
    /**
     * Whether the ad is chargeable only changes the log line. The showInterstitial flag alone
     * decides whether to show or cancel.
     */
    public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean isChargeableAd) {
        if (!isChargeableAd) {
            Log.d("dddd", "free interstitial AD received." + "free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }

        if(showInterstitial)
            caulyInterstitialAd.show();
        else
            caulyInterstitialAd.cancel();
    }

    /**
     * Starting from 0, failures one to nine leave adn at 10 to 90 and retry. The tenth failure
     * reaches 100, so at most ten requests are made before the fallback. adn then resets for the
     * next tap.
     */
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int errorCode, String errorMsg) {
        showInterstitial = false;
        Log.d("ffff", "free interstitial AD received." + "free interstitial AD received.");
        adn = adn + 10;
        if(adn < 100)
            adFull();
        else {
            showInterstitial = false;
            adn = 0;
            // No Cauly ad came: the AdMob one shows if it has loaded, else the item opens now.
            if(interstitialAd.isLoaded())
                interstitialAd.show();
            else
                onClosedInterstitialAd(caulyInterstitialAd);
        }
    }

    public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
        // The tapped item opens as after the AdMob ad.
        interstitialAd.getAdListener().onAdClosed();
    }
    /**
     * Leaving the app from the ad needs no handling here.
     */
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {}
}
