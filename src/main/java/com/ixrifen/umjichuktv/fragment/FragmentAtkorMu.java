/*
 * Shows one page of an HTML listing as a list of titles, fetched with Jsoup on a background
 * AsyncTask, with previous/next paging and keyword search. onCreateView reads baseUrl and
 * searchUrl from the arguments and starts the first load. onClick changes pageNum or the search
 * state, then cancels the running GetListView and starts a new one. Each load rebuilds the title,
 * link and image lists and binds a tap handler. A tap opens AtkorListActivity either directly or,
 * when the "adsCnt" pref is "1", after a Cauly interstitial, with AdMob as the fallback, so
 * intentListUrl must be set before any ad path runs.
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
import com.ixrifen.umjichuktv.activity.list.AtkorListActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentAtkorMu extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {

    private final String TAG = " FragmentAtkorMubi - ";

    private ProgressDialog mProgressDialog;
    /**
     * The load that currently owns the lists; a new load always cancels the previous one before
     * replacing this field.
     */
    private GetListView getListView = null;
    private ListView listView;
    private Button preBtn, nextBtn;
    private TextView tv_currentPage, tv_lastPage;

    /**
     * The page number is appended right after baseUrl, and a search then adds searchUrl and the
     * encoded keyword.
     */
    private String baseUrl = "";
    private String searchUrl = "";

    // 검색바 및 검색버튼
    private EditText editText;
    private Button searchBtn;
    /**
     * Cleared when a load returns no rows.
     */
    private String keyword1 = "";

    ArrayAdapter<String> adapter;
    private ArrayList<String> pageUrlArr;
    private ArrayList<String> titleArr;
    private ArrayList<String> imageArr;

    /**
     * Set only by the search button and never set back to false here, so once a search is made,
     * paging and onResume reloads keep using the search URL.
     */
    private boolean isSearch = false;
    private int pageNum = 1;

    /**
     * Shown in the last-page label and read by next-page clicks; the load changes it only while it
     * is "1".
     */
    private String lastPage = "1";
    /**
     * The pref must hold a numeric string, because it is parsed with Integer.parseInt both here
     * and on every tap.
     */
    private int adsCnt = 0;
    private String firstUrl = "";
    InputMethodManager inputManager;
    SharedPreferences pref;

    /**
     * Debounce for list taps: a tap within 800 ms of the previous one is dropped, and the time is
     * updated even for dropped taps, so taps at 1000, 1500 and 2400 ms drop the second and accept
     * the third (900 ms gap).
     */
    private long mLastClickTime;
    private static final long MIN_CLICK_INTERVAL = 800;

    /**
     * Cauly retry counter; it grows by 10 per failed request and is reset to 0 after falling back.
     */
    private int adn = 0;

    private static final String APP_CODE = "DmlZagHe";
    private CaulyInterstitialAd interstial;
    private CaulyCloseAd mCloseAd;
    private CaulyAdInfo adInfo;
    private CaulyAdView adView;

    /**
     * Set on tap before any ad is requested, so onAdClosed can open the tapped item later.
     */
    private String intentListUrl = "";
    private String intentTitle = "";
    AdRequest adRequest;
    private InterstitialAd interstitialAd;

    /**
     * Gate read when a Cauly ad arrives: true shows it, false cancels it.
     */
    private boolean showInterstitial = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bay_ild, container, false);

        // getArguments() must be non-null and carry both keys.
        baseUrl = getArguments().getString("baseUrl");
        searchUrl = getArguments().getString("searchUrl");

        pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
        adsCnt = Integer.parseInt(pref.getString("adsCnt", null));

        // The AdMob interstitial is requested up front so it can already be loaded when the Cauly
        // retries run out.
        adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(getActivity());

        interstitialAd.setAdUnitId(getResources().getString(R.string.full_main));

        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "success to load AD");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(TAG, "failed to load AD");
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "closed AD");
                // Requests the next AdMob ad so a later fallback can show one.
                interstitialAd.loadAd(new AdRequest.Builder().build());

                // onClosedInterstitialAd also calls this method, so this is where the tapped item
                // opens after every ad path, always passing adsCnt "0".
                Intent intent = new Intent(getActivity(), AtkorListActivity.class);
                intent.putExtra("listUrl", intentListUrl);
                intent.putExtra("firstUrl", firstUrl);
                intent.putExtra("adsCnt", "0");
                startActivity(intent);

            }

            @Override
            public void onAdLeftApplication() {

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

        inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The load reads only baseUrl, searchUrl and the page state, so starting it before
        // firstUrl is computed is harmless; firstUrl is read only on a tap.
        getListView = new GetListView();
        getListView.execute();

        // keep scheme and host of baseUrl, e.g. "scheme://host"
        firstUrl = "";
        if (baseUrl != null && !baseUrl.equals("")) {
            String temp[] = baseUrl.split("/");
            for (int i = 0; i < 3; i++) {
                firstUrl += temp[i];

                if (i != 2) firstUrl += "/";
            }
        }

        Log.d(TAG, "firstUrl : " + firstUrl);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fr01_nextbtn:

                // An empty last-page label means no page count is known yet, so next does nothing.
                if (tv_lastPage.getText() == null || tv_lastPage.getText().toString().equals("")) return;

                // Next advances only while pageNum differs from the label: with the label "36" and
                // pageNum 36, nothing happens.
                if (pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                    pageNum++;

                    if (getListView != null) {
                        // Cancelling keeps the older load's onPostExecute from running, because
                        // AsyncTask calls onCancelled instead.
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                }

                break;

            case R.id.fr01_prebtn:

                // Previous works only above page 1.
                if (pageNum != 1) {
                    pageNum--;

                    if (getListView != null) {
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                }

                break;

            case R.id.fr20_searchbtn:

                if (!editText.getText().toString().equals("")) {
                    // Resetting to "1" lets the load's page-count rule set the count for the
                    // search.
                    lastPage = "1";

                    keyword1 = editText.getText().toString();
                    isSearch = true;

                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    // Each new search starts again at page 1.
                    pageNum = 1;

                    if (getListView != null) {
                        getListView.cancel(true);
                    }
                    getListView = new GetListView();
                    getListView.execute();
                } else {
                    Toast.makeText(getActivity(), "검색어를 입력하세요.", Toast.LENGTH_LONG).show();
                }

                break;
        }

    }

    /**
     * One page load: onPreExecute runs on the UI thread and resets the lists and shows the dialog,
     * doInBackground fetches and parses the page, and onPostExecute binds the result unless the
     * task was cancelled.
     */
    public class GetListView extends AsyncTask<Void, Void, Void> {
        /**
         * Set only when the fetch or parse throws; it is read in onPostExecute to show the failure
         * toast.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Lists are replaced per load; the click listener reads the lists its rows were built
            // from.
            pageUrlArr = new ArrayList<String>();
            titleArr = new ArrayList<String>();
            imageArr = new ArrayList<String>();

            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Document doc;

                if (isSearch) {
                    Log.d(TAG, "isSearch(O) baseUrl : " + baseUrl + pageNum + searchUrl + keyword1);

                    // For keyword "a b" on page 2 the request is baseUrl + "2" + searchUrl +
                    // "a+b", because URLEncoder encodes spaces as "+"; it gives up after 15000 ms.
                    doc = Jsoup.connect(baseUrl + pageNum + searchUrl + URLEncoder.encode(keyword1, "UTF-8"))
                            .timeout(15000)
                            .get();
                } else {
                    Log.d(TAG, "isSearch(X) baseUrl : " + baseUrl + pageNum);
                    doc = Jsoup.connect(baseUrl + pageNum)
                            .timeout(15000)
                            .get();
                }

                // Each ".list-box" under ".list-body" becomes one row, and the three lists are
                // appended in the same order, so a row position indexes all three.
                Elements items = doc.select(".list-body .list-box");
                Log.d(TAG, "size : " + items.size());

                for (Element item : items) {
                    // A cancelled load stops before it adds to the lists of the load that replaced it.
                    if (isCancelled()) return null;

                    // Jsoup's text() and attr() return "" when nothing matches, so a row with
                    // missing parts still adds an entry to every list and the lists stay aligned.
                    String title = item.select(".list-desc a .en").text();
                    String image = item.select(".img-item img").attr("src");
                    String link = item.select(".list-desc a").attr("href");

                    Log.d(TAG, title);
                    titleArr.add(title);
                    pageUrlArr.add(link);
                    imageArr.add(image);
                }

                // Runs only after a successful parse and only while the count is "1": a browse
                // load sets "36" and a search load keeps "1".
                if (lastPage.equals("1")) {
                    if (isSearch) {
                        lastPage = "1";
                    } else {
                        lastPage = "36";
                    }
                }

            } catch (Exception e) {
                // Any network or parse failure leaves the lists empty, so an empty list is shown
                // with a notice.
                failed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Log.d(TAG, "2222");

            // getActivity() is null once the fragment is detached; then only the dialog is
            // dismissed.
            if (getActivity() != null) {

                tv_currentPage.setText(pageNum + "");
                tv_lastPage.setText(lastPage);
                if (failed) {
                    Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                }

                // Binding an empty adapter clears the previous page's rows from the view.
                if (titleArr.size() == 0) {
                    keyword1 = "";
                    titleArr.clear();
                    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                            titleArr);
                    listView.setAdapter(adapter);

                } else {

                    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                            titleArr);
                    listView.setAdapter(adapter);
                    // position indexes these captured lists, which were built in the same row
                    // order.
                    final ArrayList<String> titles = titleArr, pageUrls = pageUrlArr;
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                            long now = SystemClock.uptimeMillis();
                            long intervalTime = now - mLastClickTime;

                            mLastClickTime = now;

                            if (intervalTime <= MIN_CLICK_INTERVAL) {
                                return;
                            }

                            // The pref is read again on each tap; only the value 1 takes the ad
                            // path, and it is written as "2" first, so while it stays "2" later
                            // taps open directly.
                            adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
                            if (adsCnt == 1) {
                                adsCnt++;

                                SharedPreferences.Editor edit = pref.edit();
                                edit.putString("adsCnt", "2");
                                // commit() writes synchronously, so the new value is stored before
                                // the ad request starts.
                                edit.commit();

                                intentListUrl = pageUrls.get(position);
                                intentTitle = titles.get(position);
                                // The activity is not started here; it opens once the ad flow ends
                                // in onAdClosed.
                                adFull();
                            } else {
                                intentListUrl = pageUrls.get(position);
                                intentTitle = titles.get(position);
                                Intent intent = new Intent(getActivity(), AtkorListActivity.class);
                                intent.putExtra("listUrl", intentListUrl);
                                intent.putExtra("firstUrl", firstUrl);
                                intent.putExtra("adsCnt", "0");
                                startActivity(intent);
                            }
                        }

                    });
                }
            }

            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }
    }

    /**
     * True when Double.parseDouble accepts the text, as with "3.5" or "1e3"; false for text such
     * as "abc".
     */
    public boolean isStringDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels an unfinished load when leaving the screen, so the result isn't applied to a
        // paused fragment; onResume starts it again.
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
        // Only a load that onPause cancelled is still cancelled here, because click handlers
        // replace a cancelled task with a new one; the reload uses the current pageNum and search
        // state.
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
     * Each call builds a new Cauly interstitial with the back key disabled and sets
     * showInterstitial so the ad is shown as soon as it arrives.
     */
    public void adFull() {

        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();

        // 전면 광고
        interstial = new CaulyInterstitialAd();
        interstial.setAdInfo(adInfo);
        interstial.setInterstialAdListener(this);
        interstial.disableBackKey();
        interstial.requestInterstitialAd(getActivity());

        showInterstitial = true;
    }

    @Override
    public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeableAd) {

        // isChargeableAd only changes the log line; both kinds of ad are handled the same way.
        if (!isChargeableAd) {
            Log.d("dddd", "free interstitial AD received.free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }

        // An ad that arrives after a failure has cleared the gate is cancelled instead of shown.
        if (showInterstitial) {
            ad.show();
        } else {
            ad.cancel();
        }
    }

    @Override
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errorCode, String errorMsg) {

        showInterstitial = false;

        Log.d("ffff", "free interstitial AD received.free interstitial AD received.");
        // With adn starting at 0, failures 1 to 9 raise it to 10 to 90 and retry, and the tenth
        // failure reaches 100 and falls back, so at most ten Cauly requests are made per tap.
        adn = adn + 10;

        // retry until the counter reaches 100
        if (adn < 100) {
            adFull();
        } else {
            showInterstitial = false;
            adn = 0;
            // No Cauly ad came: the AdMob one shows if it has loaded, else the item opens now.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                // With no ad of either kind, this goes straight to the close handling so the
                // tapped item still opens.
                onClosedInterstitialAd(ad);
            }
        }
    }

    /**
     * Reached both when a shown Cauly ad closes and from the failure fallback, so both routes end
     * in the same AdMob close handler.
     */
    @Override
    public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
        // The tapped item opens as after the AdMob ad.
        interstitialAd.getAdListener().onAdClosed();
    }

    /**
     * Nothing happens when the user leaves the app through the ad.
     */
    @Override
    public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {

    }

}
