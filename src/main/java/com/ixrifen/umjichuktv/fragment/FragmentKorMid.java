/*
 * Loads a paged list of board entries from a web page with Jsoup on a background task, shows their
 * titles in a ListView, and opens KorEpsListActivity for the tapped entry. The previous and next
 * buttons and the search box change pageNum, keyword1 and isSearch, then cancel the current
 * GetListView and start a new one. Each load creates three parallel lists (titles, page URLs,
 * image URLs) in onPreExecute, fills them in doInBackground and binds them in onPostExecute. When
 * the stored "adsCnt" preference is "1", a tap first requests a Cauly interstitial, retrying on
 * failure and then falling back to a preloaded AdMob interstitial. Every ad path ends in the AdMob
 * listener's onAdClosed, which opens the entry saved in the intent fields.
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
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.ixrifen.umjichuktv.R;
import com.ixrifen.umjichuktv.activity.list.KorEpsListActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as the click listener for its own buttons and as the Cauly interstitial listener, so ad
 * callbacks arrive on this fragment instance.
 */
public class FragmentKorMid extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {

    private final String TAG = " FragmentKorMid - ";

    /**
     * The one current load; each new load cancels it and replaces it, and onResume looks at its
     * cancelled state.
     */
    private GetListView getListView = null;

    /**
     * Parallel lists: index i of titleArr, pageUrlArr and imageArr describe the same entry, so
     * they are always created together and appended together.
     */
    private ArrayList<String> titleArr;
    private ArrayList<String> pageUrlArr;
    private ArrayList<String> imageArr;
    private ListView listView;
    private TextView tv_currentPage;
    private TextView tv_lastPage;
    private Button preBtn;
    private Button nextBtn;
    private EditText editText;
    private Button searchBtn;
    private ProgressDialog mProgressDialog;
    /**
     * The page number is appended to baseUrl as-is, and in search mode searchUrl and the encoded
     * keyword follow it.
     */
    private String baseUrl = "";
    private String searchUrl = "";
    private String type = "";
    private String keyword1 = "";
    /**
     * Once a search sets this, it stays true, so paging keeps fetching search result pages.
     */
    private boolean isSearch = false;
    private int pageNum = 1;
    /**
     * Kept as text; it is parsed from the page only while it equals "1", so a page count above one
     * is not read again until a search resets it.
     */
    private String lastPage = "1";
    /**
     * Read from the "adsCnt" preference, which is stored as a string and parsed to int.
     */
    private int adsCnt = 0;
    private String firstUrl = "";

    private static final String APP_CODE = "DmlZagHe";
    private CaulyAdInfo adInfo;
    private CaulyInterstitialAd interstial;
    private CaulyCloseAd mCloseAd;
    /**
     * Cauly retry counter, raised by 10 per failed request: failures at 10 through 90 retry, and
     * the tenth failure in a row (100) takes the fallback and resets it to 0.
     */
    private int adn = 0;

    /**
     * The entry chosen by the last accepted tap, held here so an ad callback can open it after the
     * ad closes.
     */
    private String intentListUrl = "";
    private String intentImgUrl = "";
    private String intentTitle = "";

    SharedPreferences pref;

    private long mLastClickTime;
    /**
     * Taps within this many milliseconds of the previous tap are ignored.
     */
    private static final long MIN_CLICK_INTERVAL = 800;
    /**
     * Decides whether a Cauly ad that arrives is shown or cancelled.
     */
    private boolean showInterstitial = false;

    ArrayAdapter<String> adapter;

    /**
     * Needs "baseUrl" and "searchUrl" arguments and a numeric "adsCnt" preference, since parseInt
     * throws on anything else; it preloads the AdMob ad, wires the views and starts the first
     * load.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_bay_ild, container, false);
        baseUrl = getArguments().getString("baseUrl");
        searchUrl = getArguments().getString("searchUrl");

        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        adsCnt = Integer.parseInt(pref.getString("adsCnt",null));

        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(getActivity());

        interstitialAd.setAdUnitId(getResources().getString(R.string.full_main));

        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                Log.d(TAG, "success to load AD");

            }

            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "failed to load AD");

            }

            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            // Requests a fresh AdMob ad so a later fallback can find one loaded, then opens the
            // saved entry; onClosedInterstitialAd calls this method directly too.
            public void onAdClosed() {

                Log.d(TAG, "closed AD");
                interstitialAd.loadAd(new AdRequest.Builder().build());

                Intent intent = new Intent(getActivity(), KorEpsListActivity.class);
                intent.putExtra("listUrl", intentListUrl);
                intent.putExtra("title", intentTitle);
                intent.putExtra("imgUrl", intentImgUrl);
                intent.putExtra("adsCnt", "0");
                startActivity(intent);
            }

            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }
        });

        listView = rootView.findViewById(R.id.listview);
        tv_currentPage = rootView.findViewById(R.id.fr01_currentpage);
        tv_lastPage = rootView.findViewById(R.id.fr01_lastpage);

        // Both labels start at "1" so the next-button check has a number to parse before the first
        // load finishes.
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");

        preBtn = rootView.findViewById(R.id.fr01_prebtn);
        nextBtn = rootView.findViewById(R.id.fr01_nextbtn);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        editText = rootView.findViewById(R.id.fr20_edit);
        searchBtn = rootView.findViewById(R.id.fr20_searchbtn);
        searchBtn.setOnClickListener(this);

        inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The first load fetches page 1 in list mode, since isSearch is still false.
        getListView = new GetListView();
        getListView.execute();

        firstUrl = "";
        if (baseUrl != null && !baseUrl.equals("")) {
            String[] tempSplit = baseUrl.split("/");
            for (int i = 0; i < 3; i++) {
                firstUrl += tempSplit[i];
                if (i != 2)
                    firstUrl += "/";
            }
        }
        Log.d(TAG, "firstUrl : " + firstUrl);
        return rootView;
    }

    private CaulyAdView adView;
    AdRequest adRequest;
    private InterstitialAd interstitialAd;
    InputMethodManager inputManager;

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fr01_prebtn:
                // Does nothing on page 1, so pageNum never drops below 1.
                if (pageNum != 1) {
                    pageNum = pageNum - 1;
                    if (getListView != null)
                        getListView.cancel(true);
                    getListView = new GetListView();
                    getListView.execute();
                }

                break;
            case R.id.fr01_nextbtn:
                // Moves forward only while the label holds text and pageNum differs from the shown
                // last page, so paging stops at the last page; a non-numeric label makes parseInt
                // throw.
                if (tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("") && pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                    pageNum = pageNum + 1;
                    if (getListView != null)
                        getListView.cancel(true);
                    getListView = new GetListView();
                    getListView.execute();
                }

                break;
            case R.id.fr20_searchbtn:
                if(!editText.getText().toString().equals("")) {
                    // Resetting lastPage to "1" makes the next load read the page count of the new
                    // results, and pageNum restarts at 1.
                    lastPage = "1";
                    keyword1 = editText.getText().toString();
                    isSearch = true;

                    // Hides the soft keyboard using the window token of the view that currently
                    // has focus.
                    inputManager.hideSoftInputFromWindow(getActivity()
                            .getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    pageNum = 1;
                    if (getListView != null)
                        getListView.cancel(true);
                    getListView = new GetListView();
                    getListView.execute();
                }else{
                    // An empty query shows a toast and starts no load.
                    Toast.makeText(getActivity(), "검색어를 입력하세요.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask runs onCancelled rather than onPostExecute, so results from a
        // cancelled task are never shown; onResume starts an unfinished load again.
        if (getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED) {
            getListView.cancel(true);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only a cancelled load, such as one stopped by onPause; a finished load is not
        // fetched again.
        if (getListView != null && getListView.isCancelled()) {
            getListView = new GetListView();
            getListView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getListView != null) {
            getListView.cancel(true);
        }

    }

    /**
     * One instance per page load: it reads pageNum, isSearch, keyword1 and lastPage from the
     * fragment and writes the shared lists and lastPage back.
     */
    public class GetListView extends AsyncTask<Void, Void, Void> {
        /**
         * Set by any exception in the fetch or parse; onPostExecute then shows an error toast but
         * still binds whatever entries were added before the failure.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // New lists are created on the main thread before the fetch, so each load starts empty
            // and cannot show the rows of an older load.
            pageUrlArr = new ArrayList<>();
            titleArr = new ArrayList<>();
            imageArr = new ArrayList<>();

            // Dismissed at the end of onPostExecute or by onPause.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Document doc;
            Elements items;
            Elements elements2;

            String title;
            String imgUrl;
            String pageUrl;

            try {
                if(isSearch){
                    Log.d(TAG, "baseUrl : " + baseUrl + pageNum + searchUrl + keyword1);
                    // Only the keyword is URL-encoded, as UTF-8; the request times out after 15
                    // seconds.
                    doc = Jsoup.connect(baseUrl + pageNum + searchUrl + URLEncoder.encode(keyword1, "UTF-8"))
                            .timeout(15000).get();
                }else{
                    Log.d(TAG, "baseUrl : " + baseUrl + pageNum);
                    doc = Jsoup.connect(baseUrl + pageNum)
                            .timeout(15000).get();
                }
                // Each ".list-item" in the board body becomes one row; Jsoup's text() and attr()
                // return empty strings when a selector finds nothing, so a row can have an empty
                // title or URL.
                items = doc.select(".list-board .list-body .list-item");

                for(Element item : items){
                    // A cancelled load stops before it adds to the lists of the load that replaced it.
                    if (isCancelled()) return null;
                    title = item.select(".wr-subject a.item-subject").text();
                    imgUrl = item.select(".img-item a img").attr("src");
                    pageUrl = item.select(".wr-subject a.item-subject").attr("href");
                    titleArr.add(title);
                    pageUrlArr.add(pageUrl);
                    imageArr.add(imgUrl);
                }

                Log.d(TAG, "lastPage1 : " + lastPage);

                // The page count is read only from the first load after a reset, while lastPage is
                // still "1".
                if(lastPage.equals("1")){
                    elements2 = doc.select(".pagination li a");
                    Log.d(TAG, "elements2 size : " + elements2.size());
                    // Fewer than 7 pagination links counts as a single page; otherwise the number
                    // after "page=" in the last link's href is used, e.g. "list?page=12" or
                    // "list?page=12&q=a" gives "12".
                    if(elements2.size() < 7){
                        lastPage = "1";
                    }else{
                        Log.d(TAG, elements2.get(elements2.size()-1).attr("href"));
                        // If the last link's href has no "page=", indexing [1] throws, which is
                        // caught below and marks the load as failed.
                        lastPage = elements2.get(elements2.size()-1).attr("href").split("page=")[1].split("&")[0];
                    }
                }

                Log.d(TAG, "lastPage2 : " + lastPage);

            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // getActivity() returns null once the fragment is detached; the views are then left
            // alone, but the dialog is still dismissed below.
            if(getActivity() != null) {

                tv_currentPage.setText(pageNum + "");
                tv_lastPage.setText(lastPage);
                if (failed) {
                    Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                }

                // An empty result binds an empty adapter and clears keyword1.
                if (titleArr.size() == 0) {

                    keyword1 = "";

                    titleArr.clear();
                    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);
                    listView.setAdapter(adapter);

                } else {
                    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titleArr);

                    listView.setAdapter(adapter);
                    // The listener keeps this load's lists, so a tap still reads matching entries
                    // after a later load replaces the fields.
                    final ArrayList<String> titles = titleArr, pageUrls = pageUrlArr, images = imageArr;
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                            // Uses uptime, so the interval is not affected by wall-clock changes;
                            // the time is stored even for ignored taps, so taps at 1000 and 1500
                            // ms ignore the second, and one at 2400 ms (900 ms later) is accepted.
                            long currentClickTime = SystemClock.uptimeMillis();
                            long elapsedTime = currentClickTime - mLastClickTime;
                            mLastClickTime = currentClickTime;

                            // 중복 클릭은 무시
                            if (elapsedTime <= MIN_CLICK_INTERVAL) {
                                return;
                            }

                            // Read again on every tap, because other screens may change the stored
                            // value.
                            adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

                            // Only the value 1 triggers an ad; "2" is written before the ad
                            // request, so later taps open directly until the preference is set
                            // back to "1".
                            if (adsCnt == 1) {
                                adsCnt += 1;
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("adsCnt", "2");
                                editor.commit();

                                intentListUrl = pageUrls.get(position);
                                intentImgUrl = images.get(position);
                                intentTitle = titles.get(position);
                                // The activity is opened later by an ad callback, not here.
                                adFull();

                            } else {
                                // No ad: the entry is saved and opened at once, with the same
                                // extras as the ad path.
                                intentListUrl = pageUrls.get(position);
                                intentImgUrl = images.get(position);
                                intentTitle = titles.get(position);
                                Intent intent = new Intent(getActivity(), KorEpsListActivity.class);
                                intent.putExtra("listUrl", intentListUrl);
                                intent.putExtra("title", intentTitle);
                                intent.putExtra("imgUrl", intentImgUrl);
                                intent.putExtra("adsCnt", "0");
                                startActivity(intent);
                            }

                        }
                    });
                }
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Reports whether Double.parseDouble accepts the text: "3.5" gives true and "abc" gives false,
     * while null throws NullPointerException, which is not caught.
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
     * Builds a new Cauly request on every call, including retries, and sets showInterstitial so
     * the ad is shown when it arrives.
     */
    public void adFull(){
        // 전면광고 요청
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        // Back Key 비활성화
        interstial.disableBackKey();
        interstial.requestInterstitialAd(getActivity());
        showInterstitial = true;
    }

    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean b) {
        if(!b){
            Log.d("dddd","free interstitial AD received.free interstitial AD received.");
        }else{
            Log.d("dddd","normal interstitial AD received.");
        }

        if (showInterstitial) {
            caulyInterstitialAd.show();
        }
        else {
            caulyInterstitialAd.cancel();
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int i, String s) {
        showInterstitial = false;
        // Interstitial AD not ready.
        Log.d("ffff","free interstitial AD received.free interstitial AD received.");
        adn += 10;
        if(adn < 100){
            adFull();
        }else{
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
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

    }
}
