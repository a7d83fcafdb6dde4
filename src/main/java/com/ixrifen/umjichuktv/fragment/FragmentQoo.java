/*
 * Shows one page of scraped drama entries in a grid and opens a list screen for the tapped entry,
 * sometimes after a full-screen ad. onCreateView reads baseUrl from the arguments and the "adsCnt"
 * preference, preloads an AdMob interstitial and starts a GetGridView task. The page buttons and
 * lifecycle methods cancel and restart that task, which shares pageNum, listViewItemArr and the
 * dialog with the fragment. A tap either starts QooListActivity at once or first runs adFull,
 * whose Cauly callbacks retry, fall back to the AdMob ad, and end in the AdMob onAdClosed, which
 * starts the same activity from the intent fields.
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
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.ixrifen.umjichuktv.R;
import com.ixrifen.umjichuktv.activity.list.QooListActivity;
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

public class FragmentQoo extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {

    /**
     * Replaced by each load in onPreExecute, filled by doInBackground on a worker thread, then
     * read by onPostExecute on the main thread.
     */
    private ArrayList<GridDramaItem> listViewItemArr;
    private GridView gridView;
    private Button preBtn,nextBtn;
    private TextView tv_currentPage,tv_lastPage;
    private ProgressDialog mProgressDialog;
    AdRequest adRequest;
    private InterstitialAd interstitialAd;

    private final String TAG = " FragmentQoo - ";
    /**
     * The current page load; a newer load replaces it only after the older one is cancelled.
     */
    private GetGridView getGridView = null;
    private String baseUrl = "";
    /**
     * Page number appended to baseUrl; the buttons keep it between 1 and the number shown as the
     * last page.
     */
    private int pageNum = 1;
    /**
     * Stays "1" until the first load that gets past the network call, which sets it to "40"; it is
     * then shown as the last page.
     */
    private String lastPage = "1";

    SharedPreferences pref;
    /**
     * Mirror of the "adsCnt" preference, which is stored as a string; the value 1 makes the next
     * tap show an ad first.
     */
    private int adsCnt = 0;

    private CaulyAdInfo adInfo;
    private CaulyInterstitialAd interstial;
    /**
     * Counts failed Cauly requests in steps of 10, so the tenth failure reaches 100 and ends the
     * retries.
     */
    private int adn = 0;

    private long mLastClickTime;
    private static final long MIN_CLICK_INTERVAL = 800;
    /**
     * Entry from the last tap, kept in fields because the ad callbacks that start the list screen
     * run later and do not get the position.
     */
    private String intentListUrl = "",intentImgUrl = "",intentTitle = "";

    private CaulyCloseAd mCloseAd;

    private CaulyAdView adView;

    // 애드콜이 준비될 경우 true가 된다. 이경우에만 CaulyView를 화면에 표시해야 한다
    private boolean showInterstitial = false;

    // 광고를 요청하기 위한 appCode
    private static final String APP_CODE = "YOUR_CAULY_APP_CODE";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_drama, container, false);

        final Bundle bundle = getArguments();
        // getArguments must carry "baseUrl"; with no arguments bundle is null and this line
        // throws.
        baseUrl = bundle.getString("baseUrl");

        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The "" prefix turns a missing preference into the text "null", so parseInt throws unless
        // "adsCnt" holds a number before this fragment opens.
        adsCnt = Integer.parseInt(""+pref.getString("adsCnt", null));

        adRequest = new AdRequest.Builder().build();
        // Loaded now so it can be ready as the fallback when Cauly requests keep failing.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_main));
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "success to load AD");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.d(TAG, "failed to load AD");
            }

            @Override
            public void onAdOpened() {
            }

            // Also called directly from onClosedInterstitialAd, so this path starts the list
            // screen after a Cauly ad, an AdMob ad, or no ad at all; the reload gives a later
            // fallback a loaded ad.
            @Override
            public void onAdClosed() {
                Log.d(TAG, "closed AD");

                // 다음 광고를 미리 로딩하고 리스트 화면을 연다
                interstitialAd.loadAd(new AdRequest.Builder().build());

                Intent intent = new Intent(getActivity(), QooListActivity.class);
                intent.putExtra("listUrl", intentListUrl);
                intent.putExtra("title", intentTitle);
                intent.putExtra("imgUrl", intentImgUrl);
                intent.putExtra("adsCnt", "0");
                startActivity(intent);
            }

            @Override
            public void onAdLeftApplication() {
            }
        });


        gridView = view.findViewById(R.id.gridview);

        tv_currentPage = view.findViewById(R.id.fr01_currentpage);
        tv_lastPage = view.findViewById(R.id.fr01_lastpage);
        // Both labels read 1 until the first load finishes.
        tv_currentPage.setText("1");
        tv_lastPage.setText("1");

        preBtn = view.findViewById(R.id.fr01_prebtn);
        nextBtn = view.findViewById(R.id.fr01_nextbtn);
        preBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        getGridView = new GetGridView();
        getGridView.execute();

        return view;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.fr01_prebtn:
                // On page 1 the tap does nothing; otherwise the running load is cancelled, so its
                // onPostExecute cannot put the old page into the grid.
                if(pageNum != 1) {
                    pageNum = pageNum - 1;
                    if(getGridView != null)
                        getGridView.cancel(true);
                    getGridView = new GetGridView();
                    getGridView.execute();
                }
                break;

            case R.id.fr01_nextbtn:

                // Moves on only while the last-page label holds a number other than pageNum; with
                // the label at "40" and pageNum 40, or still at "1" before the first load, the tap
                // does nothing.
                if(tv_lastPage.getText() != null && !tv_lastPage.getText().toString().equals("") && pageNum != Integer.parseInt(tv_lastPage.getText().toString())) {
                    pageNum = pageNum + 1;
                    if(getGridView != null)
                        getGridView.cancel(true);
                    getGridView = new GetGridView();
                    getGridView.execute();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a running load when the fragment leaves the foreground; onResume starts it again.
        if(getGridView != null && getGridView.getStatus() != AsyncTask.Status.FINISHED)
            getGridView.cancel(true);
        if(mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only a task that was cancelled, as onPause does; a finished task is left alone,
        // so coming back does not reload a page already shown.
        if(getGridView != null && getGridView.isCancelled()) {
            getGridView = new GetGridView();
            getGridView.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts a blocking read and makes AsyncTask skip onPostExecute, so no
        // view is touched after destroy.
        if(getGridView != null)
            getGridView.cancel(true);
    }

    /**
     * Loads one page: onPreExecute and onPostExecute run on the main thread, doInBackground on a
     * worker; failed is set only by the worker and read after it ends.
     */
    public class GetGridView extends AsyncTask<Void, Void, Void> {
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Each load makes a new list. The click listener reads the list its grid was built
            // from.
            listViewItemArr = new ArrayList<>();

            // One dialog per load; the field holds only the latest, which onPause and
            // onPostExecute dismiss.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("리스트를 불러오는 중입니다.");
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // With pageNum 3 the address is baseUrl followed by "3/".
                String url = baseUrl + pageNum + "/";
                Log.d(TAG, "baseUrl : " + url);

                // Times out after 20 seconds. Any exception is noticed, and the grid shows
                // whatever items were parsed before it.
                Document doc = Jsoup.connect(url)
                        .timeout(20000)
                        .get();


                // Each element with class td_module_6 becomes one item; Jsoup's text and attr give
                // empty strings when nothing matches, so a missing part leaves a field empty
                // instead of throwing.
                Elements elements = doc.select(".td_module_6"); //필요한 녀석만 꼬집어서 지정
                for (Element element : elements) {
                    // A cancelled load stops before it adds to the list of the load that replaced it.
                    if (isCancelled()) return null;

                    String title = element.select(".entry-title").text();
                    String grade = "";
                    String imgUrl = element.select(".td-module-thumb img").attr("src");
                    String listUrl = element.select(".td-module-thumb a").attr("href");

                    GridDramaItem item = new GridDramaItem(title, grade, imgUrl, listUrl);
                    listViewItemArr.add(item);

                }

                // The page count is not read from the page; after the first load it is fixed at
                // 40.
                if(lastPage.equals("1"))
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

            // When the fragment has no activity the grid is left as it is, but the dialog below is
            // still dismissed.
            if(getActivity() != null) {
                ListAdapter adapter = new GridDramaAdapter(getActivity(), listViewItemArr, R.layout.item_grid_drama);
                gridView.setAdapter(adapter);

                tv_currentPage.setText(""+pageNum);
                tv_lastPage.setText(lastPage);
                // On failure the grid still gets the partial or empty list and the labels show the
                // new page number.
                if(failed)
                    Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();

                // Captured so a tap indexes the list this adapter shows, even after a later load
                // replaces listViewItemArr.
                final ArrayList<GridDramaItem> items = listViewItemArr;
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                        // 중복클릭 방지
                        // Preventing multiple clicks, using threshold of 800 ms
                        long currentClickTime = SystemClock.uptimeMillis();
                        long elapsedTime = currentClickTime - mLastClickTime;
                        mLastClickTime = currentClickTime;
                        if (elapsedTime <= MIN_CLICK_INTERVAL) {
                            return;
                        }

                        // Read from the preferences again on each tap rather than taken from the
                        // field.
                        adsCnt = Integer.parseInt(""+pref.getString("adsCnt", null));

                        // Only the value 1 leads to an ad; it is saved as "2" first, so later taps
                        // open the screen directly until the preference holds 1 again.
                        if(adsCnt == 1){

                            adsCnt = adsCnt + 1;

                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("adsCnt", "2");
                            // commit writes at once, so the new value is saved before adFull
                            // starts.
                            editor.commit();

                            intentListUrl = items.get(position).getListUrl();
                            intentImgUrl = items.get(position).getImgUrl();
                            intentTitle = items.get(position).getTitle();

                            // adFull starts nothing itself; the list screen opens from an ad
                            // callback using the intent fields set just above.
                            adFull();

                        }else{

                            intentListUrl = items.get(position).getListUrl();
                            intentImgUrl = items.get(position).getImgUrl();
                            intentTitle = items.get(position).getTitle();

                            Intent intent = new Intent(getActivity(), QooListActivity.class);
                            intent.putExtra("listUrl", intentListUrl);
                            intent.putExtra("title", intentTitle);
                            intent.putExtra("imgUrl", intentImgUrl);
                            intent.putExtra("adsCnt", "0");
                            startActivity(intent);
                        }

                    }
                });
            }

            // dismiss the dialog
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

    }

    //풀스크린 광고
    public void adFull() {

        // adInfo 생성
        // generate adInfo
        // 사용하려는 cauly joint 계정의 AppCode를 입력해야 한다
        // set your app code which you got from cauly joint.
        adInfo = new CaulyAdInfoBuilder(APP_CODE).build();

        // 이면 광고 생성
        // create interstitial ad instance
        interstial = new CaulyInterstitialAd();

        // 광고 정보를 설정한다. adInfo는 AdInfoBuilder로 생성한 변수를 대입해야 한다.
        // set ad info
        interstial.setAdInfo(adInfo);

        // 이면광고관련 이벤트를 처리하기 위해 CaulyIntersialAdListener를 설정. 필수!
        // cauly make ads request - in this case, AND set listener to handle callbacks.(must)
        interstial.setInterstialAdListener(this);
        // 백키 처리하지 않음
        // disable back key
        interstial.disableBackKey();

        // 미리 이면 광고를 받음
        // requesting interstitial ad
        interstial.requestInterstitialAd(getActivity());
        // Set once the request is made so onReceiveInterstitialAd shows the ad; a failed request
        // clears it.
        showInterstitial = true;
    }

    /**
     * Shows the received ad only while showInterstitial is true and cancels it otherwise; closing
     * it leads to onClosedInterstitialAd.
     */
    public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeable) {
        if (!isChargeable) {
            Log.d("dddd", "free interstitial AD received." + "free interstitial AD received.");
        } else {
            Log.d("dddd", "normal interstitial AD received.");
        }
        // 이면 광고 표시가 활성화된 상태라면 이면 광고를 Show
        // show when activated show interstitial Ad
        if (showInterstitial) {
            ad.show();
        } else {
            ad.cancel();
        }

    }

    /**
     * Each failure requests again through adFull: adn goes 10, 20 … 90 with a retry each time, and
     * the tenth failure, at 100, takes the fallback below and resets adn for the next tap.
     */
    public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad, int errorCode, String errorMsg) {
        showInterstitial = false;

        Log.d("ffff", "free interstitial AD received." + "free interstitial AD received.");

        adn = adn + 10;
        if(adn < 100){
            adFull();
        }else{
            showInterstitial = false;
            adn = 0;
            // No Cauly ad came: the AdMob one shows if it has loaded, else the item opens now.
            if(interstitialAd.isLoaded())
                interstitialAd.show();
            else
                onClosedInterstitialAd(ad);
        }


    }

    /**
     * getAdListener returns the listener set in onCreateView, so its onAdClosed reloads the AdMob
     * ad and starts QooListActivity.
     */
    public void onClosedInterstitialAd(CaulyInterstitialAd ad) {
        // 이면 광고가 닫혔을 때 호출된다
        // this callback event occurred when the interstitial ad is closed.
        // The tapped item opens as after the AdMob ad.
        interstitialAd.getAdListener().onAdClosed();
    }

    /**
     * Does nothing; the list screen opens only when the ad is closed.
     */
    public void onLeaveInterstitialAd(CaulyInterstitialAd ad) {
        // 사용자가 클릭 등으로 광고를 실행하여 애플리케이션을 벗어났습니다.
        // this callback called when caused user to leave the application.
    }

}
