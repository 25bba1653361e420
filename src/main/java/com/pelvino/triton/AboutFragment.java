/*
 * Shows the about page: a version line, a powered-by line and an underlined privacy link over the
 * page background from MainActivity. Tapping the link passes the configured URL to showUrl, which
 * loads it in the web view and later swaps the about panel for the web body. handleBackPressed
 * swaps them back. The web view's client sends mailto links to an outside activity and hands SSL
 * errors to a shared dialog. A static instance field holds the attached fragment for getInstance.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.mursal.R;

/**
 * About page. Tapping the privacy link loads that page in the web view and swaps the about panel
 * for the web body. handleBackPressed swaps them back.
 */
public class AboutFragment extends PageFragment implements View.OnClickListener
{
	private static final String TAG2 = "a";
	
	/**
	 * Set in onAttach and cleared in onDetach, so it is non-null only while some AboutFragment is
	 * attached.
	 */
	private static AboutFragment instance = null;
	private RelativeLayout aboutPanel;
	private LinearLayout bodyLayout;
	private TextView versionText;
	private WebView termsWebView;
	
	public AboutFragment()
	{
		page = Screen.About;
	}

	/**
	 * A null or empty URL only shows a toast, and both panels stay as they are. Otherwise loading
	 * starts at once, and the panel swap is posted 500 ms later on a Handler bound to the calling
	 * thread's looper.
	 */
	private void showUrl(String url)
	{
		if(TextUtils.isEmpty(url))
		{
			ToastHelper.showOnMainThread(LanguageUtils.passThrough("V326", "Page not found"), -1);
			return;
		}
		termsWebView.loadUrl(url);
		
		Handler handler=new Handler();
		Runnable runnable=new Runnable(){
		@Override
		public void run() {
			aboutPanel.setVisibility(View.GONE);
			bodyLayout.setVisibility(View.VISIBLE);
		}};
		handler.postDelayed(runnable, 500);
	}
	
	public static AboutFragment getInstance()
	{
		return instance;
	}
	
	private static void setInstance(AboutFragment frag)
	{
		instance = frag;
	}
	
	/**
	 * Returns true, consuming the back press, only while the web body is showing. Before
	 * onCreateView has run, bodyLayout is null and the result is false.
	 */
	public boolean handleBackPressed()
	{
		if(bodyLayout != null && bodyLayout.getVisibility() == View.VISIBLE)
		{
			aboutPanel.setVisibility(View.VISIBLE);
			bodyLayout.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	@Override
	public void onAttach(Activity activity)
	{
		setInstance(this);
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		// Clears the field only if it still points at this fragment, so a later attached instance
		// is not wiped when an earlier one detaches.
		if(instance == this)
		{
			setInstance(null);
		}
		super.onDetach();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.abtfTvPrivacyPolicy:
			{
				showUrl(AppConfig.getPrivacyPolicyUrl());
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.about_fragment, container, false);
		
		LinearLayout rootLayout = (LinearLayout)view.findViewById(R.id.abtfLlRoot);
		
		aboutPanel	= (RelativeLayout)view.findViewById(R.id.abtfRlAbout);
		bodyLayout	= (LinearLayout)view.findViewById(R.id.abtfLlBody);
		versionText	= (TextView)view.findViewById(R.id.abtfTvAppVersion);
		
		TextView termsText = (TextView)view.findViewById(R.id.abtfTvTermsConditions);
		TextView privacyText = (TextView)view.findViewById(R.id.abtfTvPrivacyPolicy);
		TextView poweredbyText = (TextView)view.findViewById(R.id.abtfTvAboutPoweredBy);
		
		// Only the privacy link is shown and wired to onClick; the terms link stays hidden.
		termsText.setVisibility(View.GONE);
		
		privacyText.setText(LanguageUtils.passThrough("V423", "Privacy Policy"));
        
		poweredbyText.setText(LanguageUtils.passThrough("", "Powered by Lumenta"));
		
        privacyText.setPaintFlags(privacyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		privacyText.setOnClickListener(this);
		
		termsWebView = (WebView) view.findViewById(R.id.abtfWvTerms);
		// Pages shown through showUrl run with JavaScript enabled, and the web view uses
		// AboutWebViewClient for SSL errors and link handling.
		termsWebView.getSettings().setJavaScriptEnabled(true);
		AboutWebViewClient webClient = new AboutWebViewClient();
		termsWebView.setWebViewClient(webClient);
		
		rootLayout.setBackgroundColor(MainActivity.getPageBackgroundColor());
		
		return view;
	}
	
	@Override
	public void onPause()
	{
		AppUtils.dismissDialog();
		super.onPause();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Runs on every start, so the header and version text are rewritten each time the page
		// comes back.
		MainActivity.getInstance().setHeader(LanguageUtils.passThrough("V38", "About and Help"), null);

		StringBuffer sb = new StringBuffer()
			.append(LanguageUtils.passThrough("", "Version : "))
			.append("1.0.030620");

		// The version string goes through Html.fromHtml, so any markup in the translated prefix is
		// rendered rather than shown literally.
		versionText.setText(Html.fromHtml(sb.toString()));
	}


	private class AboutWebViewClient extends WebViewClient
	{
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
		{
			// The SSL decision is not made here; the handler is passed to
			// AppUtils.showSslErrorDialog together with this page.
			AppUtils.showSslErrorDialog(page, handler);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			super.shouldOverrideUrlLoading(view, url);
			// A mailto link is opened as an ACTION_VIEW intent. If no app handles it, the
			// exception is swallowed. True is returned either way, so the web view never loads the
			// mailto URL itself. Any other URL returns false and loads in the web view.
			if(url.startsWith("mailto:"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
				}
				return true;
			}
			return false;
		}
	}
}
