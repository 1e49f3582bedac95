/*
 * Full-screen interstitial that shows one banner in a WebView and then closes itself. onCreate
 * builds and loads an HTML page whose ad scripts are parameterised with the supported notification
 * service's app and partner IDs plus a timestamp. A race guarded by the timeout flag decides the
 * outcome: the page finishing triggers a JavaScript check, while a load error or a 3 second timer
 * closes the activity. The JavaScript bridge closes at once when no banner was served, or shows
 * the banner and closes three seconds later. Analytics sessions are opened in onStart and closed
 * in onStop.
 */
package fm.tuba.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;

import fm.tuba.core.notification.NotificationsManager;

public class AdActivity extends Activity {

	private ProgressBar progress;
	private WebView adWebView;
	
	/**
	 * True while the outcome is undecided; whichever of page finish, load error or timer sees it
	 * true first clears it, and the others then do nothing. Volatile because the timer thread
	 * reads it.
	 */
	private volatile boolean timeout = true;
	
	/**
	 * Milliseconds the page gets after it starts loading before the activity gives up.
	 */
	private static final int WEBVIEW_TIMEOUT = 3000;
	
	@Override
    public void onStart()
    {
        super.onStart();
        Tuba.log(this, "onStart");
        FlurryAgent.onStartSession(this, Tuba.FLURRY_KEY);
    }
     
    @Override
    public void onStop()
    {
        super.onStop();
        Tuba.log(this, "onStop");
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        Tuba.log(this, "onCreate");
        setContentView(R.layout.adview);
        
        // Put into every ad URL built below, so each load's request URLs are distinct.
        long timestamp = System.currentTimeMillis(); 
        
        // Both IDs are string resources chosen by the supported notification service, so the
        // requested ads follow that service.
        String ad_app_id = getString(NotificationsManager.getInstance(this).getSupportedService().getAdAppIdResourceId());
        String ad_id = getString(NotificationsManager.getInstance(this).getSupportedService().getAdPartnerIdResourceId());
        
        adWebView = (WebView) findViewById(R.id.ad_webView);
        adWebView.setBackgroundColor(Color.BLACK);
        progress = (ProgressBar) findViewById(R.id.ad_loading);
        
        WebSettings webSettings = adWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        adWebView.setHorizontalScrollBarEnabled(false);
        adWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Exposes bannerCheck to page scripts as Android.bannerCheck; this name must match the
        // script run in onPageFinished.
        adWebView.addJavascriptInterface(new CustomJavaScriptInterface(this), "Android");  // for js use only
        String html = "<html>"
        		+ "<head>"
        		+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
        		+ "<script type=\"text/javascript\" src=\"https://ad.adview.pl/ad/GetBanJson.servlet?dir=/" + ad_app_id + "/&jsp=30&dx=" + ad_id + "&typ=mobi&t=" + timestamp +  "\"></script>"
        		+ "<script type=\"text/javascript\" src=\"https://bi.adview.pl/info/adserver/adserverStatic.js\"></script>"
        		+ "<style type=\"text/css\">"
        		+ "body {background-color: #000;}"
        		+ " .reklama { padding: 5px 0;border: 0 none; text-align: center;}"
        		+ ".reklama a { display: inline-block;}"
        		+ ".banTypeImage {display: block;height: auto;max-width: 300px;width: 100%;}"
        		+ "</style>"
        		+ "</head>"
        		+ "<body>"
        		+ "<div class=\"reklama\" id=\"banP102\"><script>adview.putBan(102);</script><noscript><a href=\"http://ad.adview.pl/ad/reloadwww?dir=/" + ad_app_id + "/&jsp=30&dx=" + ad_id + "&typ=102&nr=1&mb=1&t=" + timestamp +  " \"><img src=\"http://ad.adview.pl/ad/GetBanMb?dir=/" + ad_app_id + "/&jsp=30&dx=" + ad_id + "&typ=102&cre=img&nr=1&t=" + timestamp + "\" border=\"0\" alt=\"\" /></a></noscript>"
        		+ "</div>"
				+ "<script type=\"text/javascript\" src=\"https://bi.adview.pl/info/mobi/adserver.js\"></script>"
        		+ "</body>"
        		+ "</html>";
        adWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // implement WebViewClient
        adWebView.setWebViewClient(new WebViewClient() {
        	
           @Override
           public void onPageFinished(WebView view, String url) {
        	   // Only the first finish while undecided runs the check; it passes the page's banner
        	   // entry for slot 102 to the bridge as a string.
        	   if(timeout) {
        		   timeout = false;
        		   adWebView.loadUrl("javascript:Android.bannerCheck(banXxByPoz[102]);");
        	   }
           }
           
           @Override
           public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	   // Returns true only when another app took the URL; if no activity handles it,
        	   // startActivity throws and the WebView loads the URL itself.
        	   boolean ret = false;
           	   // try to load url into default browser
        	   try {
        		   Intent intent = new Intent(Intent.ACTION_VIEW);
        		   intent.setData(Uri.parse(url));
        		   startActivity(intent);
        		   ret = true;
        	   }
        	   catch(Exception e2) {
        		   e2.printStackTrace();
        	   }
        	   return ret;
           }	
           
           @Override
       		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
           	// A load error while undecided closes the activity at once.
           	if(timeout) {
           		timeout = false;

           		progress.setVisibility(View.GONE);
           		AdActivity.this.finish();
           	}
           }
           
           @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				// start time out thread
				Thread popupThread = new Thread(new Runnable() {
            		public void run() {
						try {
							// A timer starts on every page start; an interrupted sleep still goes
							// on to the check.
							Thread.sleep(WEBVIEW_TIMEOUT);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if(timeout) {
		            		// Hiding the progress bar and finishing must run on the UI thread.
		            		AdActivity.this.runOnUiThread(new Runnable() {
								
								public void run() {
									// The page may have finished since the check above.
									if (timeout) {
										timeout = false;

					            		progress.setVisibility(View.GONE);
					            		AdActivity.this.finish();
									}
								}
							});
		            		
		            	}
            		}
				});

        		popupThread.start();				
			}
           
        });
    }
    
    /**
     * Bridge object; bannerCheck runs on a WebView background thread, so it posts all view work to
     * the UI thread.
     */
    public class CustomJavaScriptInterface{
    	  Context mContext;
    	  
    	  CustomJavaScriptInterface(Context c) {
	         mContext = c;
	      }
        
    	  @JavascriptInterface
    	  public void bannerCheck(final String banXx) {
    		  runOnUiThread(new Runnable() {
				
				public void run() {
					progress.setVisibility(View.GONE);
					// A missing banner entry arrives as the string undefined, meaning nothing was
					// served, so the activity just closes.
					if("undefined".equals(banXx)) {
						AdActivity.this.finish();
					}
					else {
						adWebView.setVisibility(View.VISIBLE);

			            // close after 3s
			            adWebView.postDelayed(new Runnable() { 
			                public void run() { 
			                	// Skips finish if another path has already closed the activity.
			                	if(!AdActivity.this.isFinishing())
			                		finish();  
			                } 
			            }, 3000);
					}
				}
			});
    	  }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	Tuba.log(this, "onResume");
    }
	
}
