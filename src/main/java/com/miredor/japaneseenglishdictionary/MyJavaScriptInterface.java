/*
 * Offers one method marked for JavaScript access, which page script can call once this object is
 * registered with a WebView.
 */
package com.miredor.japaneseenglishdictionary;

import android.webkit.JavascriptInterface;

/** Web view Javascript bridge */
class MyJavaScriptInterface {
	
		@JavascriptInterface
		public void someCallback(String endOfPageReached) {
	    
	}
		
	static private String TAG = "jsInterfaceFragment";
	
}
