/*
 * Loads a paged list of titles scraped from HTML with Jsoup, shows them in a ListView with
 * previous, next and keyword search, and opens AtkorEpsActivity for a tapped title. Each load runs
 * as a GetListView task that replaces the shared title, link and image lists, then rebinds the
 * list view. The fields pageNum, isSearch, keyword1 and lastPage decide which page is fetched. A
 * tap made while the stored "adsCnt" preference is "1" first requests a Cauly interstitial,
 * retrying and then falling back to an AdMob one. The item opens when the ad closes.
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
import com.ixrifen.umjichuktv.activity.list.AtkorEpsActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentAtkorMid extends Fragment implements View.OnClickListener, CaulyInterstitialAdListener {
	private final String TAG = " FragmentAtkorMid - ";
	private ArrayList<String> titleArr;
	private ArrayList<String> pageUrlArr;
	private ArrayList<String> imageArr;
	private TextView tv_currentPage, tv_lastPage;
	private ListView listView;
	private GetListView getListView = null;
	private Button preBtn, nextBtn, searchBtn;
	private ProgressDialog mProgressDialog;
	ArrayAdapter<String> adapter;
	/**
	 * baseUrl and searchUrl come from the fragment arguments; page URLs are built by appending the
	 * page number, and for a search also searchUrl and the encoded keyword1.
	 */
	private String baseUrl = "",searchUrl="",keyword1="";
	private boolean isSearch = false;
	private int pageNum = 1;
	/**
	 * Only replaced while it is still "1", so the first plain load fixes it and later loads leave
	 * it alone until a search resets it.
	 */
	private String lastPage = "1";
	private EditText editText;
	InputMethodManager inputManager;
	/**
	 * Mirrors the "adsCnt" preference, which is stored as a string and parsed here.
	 */
	private int adsCnt=0;
	private String firstUrl="";
	SharedPreferences pref;
	private CaulyCloseAd mCloseAd;
	private CaulyAdInfo adInfo;
	private CaulyInterstitialAd interstial;
	private static final String APP_CODE = "YOUR_CAULY_APP_CODE";
	private CaulyAdView adView;
	/**
	 * Counts failed Cauly requests in steps of 10; reaching 100 ends the retries.
	 */
	private int adn = 0;
	/**
	 * Item chosen by the last tap, kept in fields because the activity is started later from the
	 * ad-closed callback.
	 */
	private String intentListUrl="",intentTitle="";
	/**
	 * Set when a Cauly request starts and cleared on failure, so an ad that arrives after a
	 * failure is cancelled rather than shown.
	 */
	private boolean showInterstitial = false;
	/**
	 * Taps closer together than this many milliseconds are ignored by the item click handler.
	 */
	private static final long MIN_CLICK_INTERVAL=800; 
	private long mLastClickTime;
	private InterstitialAd interstitialAd;
	AdRequest adRequest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bay_ild, container,
				false);
		baseUrl = getArguments().getString("baseUrl");
		searchUrl = getArguments().getString("searchUrl");
		pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
		adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
		adRequest = new AdRequest.Builder().build();
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getResources().getString(R.string.full_main));
		// Preloaded here so it can be shown at once when the Cauly retries run out.
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {// 전면 광고 로드에 성공했을 때
				Log.d(TAG, "success to load AD");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {// 전면 광고 로드에 실패했을 때
				Log.d(TAG, "failed to load AD");
			}

			@Override
			public void onAdLeftApplication() {// [홈]버튼 등을 눌렀을 때(안드로이드 OS에서 백그라운드로 넘어갈 때)
			}

			@Override
			public void onAdClosed() {// [닫기]버튼 등을 눌러 전면 광고를 종료할 때
				Log.d(TAG, "closed AD");
				// A fresh request is queued so the next fallback has a loaded ad, then the
				// remembered item opens with the same extras as the no-ad path.
				interstitialAd.loadAd(new AdRequest.Builder().build());
				Intent intent = new Intent(getActivity(),	AtkorEpsActivity.class);
				intent.putExtra("listUrl", intentListUrl);
				intent.putExtra("firstUrl", firstUrl);
				intent.putExtra("title", intentTitle);
				intent.putExtra("adsCnt", "0");
				startActivity(intent);
			}

			@Override
			public void onAdOpened() {// 전면 광고를 열 때
			}

		});
		
		listView = view.findViewById(R.id.listview);
		tv_currentPage = view.findViewById(R.id.fr01_currentpage);
		tv_lastPage = view.findViewById(R.id.fr01_lastpage);
		tv_currentPage.setText("1");
		tv_lastPage.setText("1");
		preBtn = view.findViewById(R.id.fr01_prebtn);
		nextBtn = view.findViewById(R.id.fr01_nextbtn);
		preBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);

		// search 관련
		editText = view.findViewById(R.id.fr20_edit);
		searchBtn = view.findViewById(R.id.fr20_searchbtn);
		searchBtn.setOnClickListener(this);
		inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The first load starts at once with pageNum 1 and isSearch false, so it fetches baseUrl
		// followed by "1".
		getListView = new GetListView();
		getListView.execute();

		// baseUrl의 앞 3개 구간(scheme, 빈 구간, host)으로 firstUrl 구성
		firstUrl = "";
		if(baseUrl != null && !baseUrl.equals("")){
			String[] arr1 = baseUrl.split("/");
			for(int i=0;i<3;i++){
				firstUrl += arr1[i];
				if(i != 2)
					firstUrl += "/";
			}
		}
		Log.d(TAG,"firstUrl : "+firstUrl);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fr01_prebtn:
			// On page 1 nothing happens; otherwise any running load is cancelled before the
			// replacement starts, so only one task fills the shared lists.
			if (pageNum != 1) {
				pageNum = pageNum - 1;
				if (getListView != null)
					getListView.cancel(true);
				getListView = new GetListView();
				getListView.execute();
			}
			break;
		case R.id.fr01_nextbtn:
			// Next stops when pageNum equals the last page shown; after a search that is "1", so a
			// search result stays on one page.
			if (tv_lastPage.getText() != null
					&& !tv_lastPage.getText().toString().equals("")) {
				if (pageNum != Integer
						.parseInt(tv_lastPage.getText().toString())) {
					pageNum = pageNum + 1;
					if (getListView != null)
						getListView.cancel(true);
					getListView = new GetListView();
					getListView.execute();
				}
			}
			break;
		case R.id.fr20_searchbtn:// search
			if (!editText.getText().toString().equals("")) {
				// A search resets lastPage and pageNum, and isSearch stays true for every later
				// prev or next load.
				lastPage = "1";
				keyword1= editText.getText().toString();
				isSearch = true;
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				pageNum = 1;
				if (getListView != null)
					getListView.cancel(true);
				getListView = new GetListView();
				getListView.execute();
			} else {
				Toast.makeText(getActivity(), "검색어를 입력하세요.", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	@Override
	public void onPause() {
		// 종료
		super.onPause();
		// Only an unfinished load is cancelled, which lets onResume tell an interrupted load from
		// a finished one.
		if (getListView != null && getListView.getStatus() != AsyncTask.Status.FINISHED)
			getListView.cancel(true);
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A load that onPause cancelled before it finished starts again.
		if (getListView != null && getListView.isCancelled()) {
			getListView = new GetListView();
			getListView.execute();
		}
	}

	/**
	 * One load: fresh lists on the UI thread, fetch and parse in the background, then rebind the
	 * list and wire item taps.
	 */
	public class GetListView extends AsyncTask<Void, Void, Void> {
		boolean failed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// New list objects rather than cleared ones, so a listener bound to an earlier load
			// keeps its own lists.
			pageUrlArr = new ArrayList<String>();
			titleArr = new ArrayList<String>();
			imageArr = new ArrayList<String>();

			// ---ProgressDialog---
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
				if (isSearch) {// search
					Log.d(TAG,"isSearch(O) baseUrl : " + baseUrl + pageNum + searchUrl + keyword1);
					// For page 2 and keyword "k" this fetches baseUrl + "2" + searchUrl + "k",
					// with the keyword encoded as UTF-8.
					doc = Jsoup.connect(baseUrl + pageNum + searchUrl + URLEncoder.encode(keyword1, "UTF-8"))
							.timeout(15000).get();
				} else {// search가 아닐 때
					Log.d(TAG,"isSearch(X) baseUrl : " + baseUrl + pageNum);
					doc = Jsoup.connect(baseUrl + pageNum).timeout(15000).get();
				}

				// Each ".list-box" row gives a title, an image source and a link; a missing part
				// yields an empty string, not a skipped row.
				Elements items = doc.select(".list-body .list-box");
				Log.d(TAG, "size : " + items.size());
				for (Element item : items) {
					// A cancelled load stops before it adds to the lists of the load that replaced it.
					if (isCancelled()) return null;
					String title = item.select(".list-desc a .en").text();
					String imageUrl = item.select(".img-item img").attr("src");
					String pageUrl = item.select(".list-desc a").attr("href");
					
					titleArr.add(title);
					pageUrlArr.add(pageUrl);
					imageArr.add(imageUrl);
				}

				// When lastPage is still "1", a search keeps it at "1" and a plain load sets it to
				// "36".
				if (lastPage.equals("1")) {
					if (isSearch) {
						lastPage = "1";
					}else{
						lastPage = "36";
					}
				}
			} catch (Exception e) {
				// Any fetch or parse error leaves the lists as far as they were filled and shows a
				// toast after the load.
				failed = true;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d(TAG, "2222");
			// Views are touched only while the fragment is attached; the dialog is dismissed
			// either way.
			if (getActivity() != null) {
				tv_currentPage.setText(pageNum + "");
				tv_lastPage.setText(lastPage + "");
				if (failed)
					Toast.makeText(getActivity(), "불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
				// An empty result also clears keyword1 and binds an empty adapter without a click
				// listener.
				if (titleArr.size() == 0) {
					keyword1 = "";
					titleArr.clear();
					adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, titleArr);
					listView.setAdapter(adapter);
				} else {
					adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, titleArr);
					listView.setAdapter(adapter);
					// Captured here so taps index the lists of this load, even after a later load
					// replaces the fields.
					final ArrayList<String> titles = titleArr, pageUrls = pageUrlArr;
					// ---2. setOnItemClickListener---
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								final View view, int position, long id) {
							// mLastClickTime is updated even for ignored taps, so a burst of taps
							// each under 800 ms apart is ignored after the first.
							long currentClickTime=SystemClock.uptimeMillis();  
				            long elapsedTime=currentClickTime-mLastClickTime;  
				            mLastClickTime=currentClickTime;  
				            // 중복클릭인 경우 무시
				            if(elapsedTime<=MIN_CLICK_INTERVAL) return;  
							adsCnt = Integer.parseInt(pref.getString("adsCnt", null));
							// Writing "2" makes later taps skip the ad and open the item directly
							// while the stored value stays "2".
							if (adsCnt == 1) {
								adsCnt++;
								SharedPreferences.Editor editor = pref.edit();
								editor.putString("adsCnt", "2");
								editor.commit();

								intentListUrl = pageUrls.get(position);
								intentTitle = titles.get(position);
								
								//full
								adFull();
							} else {
								intentListUrl = pageUrls.get(position);
								intentTitle = titles.get(position);
								
								Intent intent = new Intent(getActivity(),	AtkorEpsActivity.class);
								intent.putExtra("listUrl", intentListUrl);
								intent.putExtra("firstUrl", firstUrl);
								intent.putExtra("title", intentTitle);
								intent.putExtra("adsCnt", "0");
								startActivity(intent);
							}// else

						}// onItemClick
					});// setOnItemClickListener
				}// else
			}

			if (mProgressDialog != null)
				mProgressDialog.dismiss();
		}// onPostExecute

	}// GetListView

	// 문자열이 Double인지 체크
	public boolean isStringDouble(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	//CAULY-----------------
	public void adFull(){
		// Each call sends a new Cauly request; the result comes back through this fragment's
		// listener methods.
		adInfo = new CaulyAdInfoBuilder(APP_CODE).build();
		interstial = new CaulyInterstitialAd();
		interstial.setAdInfo(adInfo);
		interstial.setInterstialAdListener(this);
		interstial.disableBackKey();
		interstial.requestInterstitialAd(getActivity());
		showInterstitial = true;
	}

	@Override
	public void onReceiveInterstitialAd(CaulyInterstitialAd ad, boolean isChargeableAd) {
		if (!isChargeableAd) {
			Log.d("dddd","free interstitial AD received.free interstitial AD received.");
		} else {
			Log.d("dddd", "normal interstitial AD received.");
		}
		// Shown only while the request that started it is still wanted.
		if(showInterstitial)
			ad.show();
		else
			ad.cancel();
	}

	@Override
	public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd ad,int error, String message) {
		showInterstitial = false;
		Log.d("ffff", "free interstitial AD received.free interstitial AD received.");

		// From adn 0, nine failures trigger retries and the tenth reaches 100, so ten requests are
		// made before the fallback; adn then resets to 0 for the next tap.
		adn += 10;
		if (adn < 100)
			adFull();
		else {
			showInterstitial = false;
			adn = 0;
			// No Cauly ad came: the AdMob one shows if it has loaded, else the item opens now.
			if (interstitialAd.isLoaded())
				interstitialAd.show();
			else
				onClosedInterstitialAd(ad);
		}
	}

	@Override
	public void onClosedInterstitialAd(CaulyInterstitialAd ad) {
		// The tapped item opens as after the AdMob ad.
		interstitialAd.getAdListener().onAdClosed();
	}

	@Override
	public void onLeaveInterstitialAd(CaulyInterstitialAd ad) {
	}

	@Override
	public void onDestroy() {
		// Stops a load still running so it does not finish against a destroyed fragment.
		super.onDestroy();
		if (getListView != null)
			getListView.cancel(true);
	}
	//CAULY-----------------
}
