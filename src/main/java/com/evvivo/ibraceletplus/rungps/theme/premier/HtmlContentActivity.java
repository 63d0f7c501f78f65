/*
 * Shows a titled page in a WebView whose address is built from the band's stored firmware string
 * and the app's language resource. The title comes from the launching intent's "title_name" extra,
 * so that intent has to carry extras.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.BleDeviceItem;
import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.rungps.R;

public class HtmlContentActivity extends Activity {
	private String TAG = "User manual activity";
	private String title_name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		title_name = b.getString("title_name");
		setContentView(R.layout.activity_html_content);
		
		init();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		LinearLayout back = (LinearLayout) findViewById(R.id.llBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HtmlContentActivity.this.finish();

			}
		});
		TextView title = (TextView)findViewById(R.id.tvTitle);
		title.setText(title_name);
		WebView wv = (WebView) findViewById(R.id.wvContent);
        WebSettings webSettings = wv.getSettings();   
        // JavaScript is enabled, and the client below reloads every clicked link inside this same
        // WebView by loading it and returning true.
        webSettings.setJavaScriptEnabled(true);  
        webSettings.setDefaultTextEncodingName("UTF-8");//设置文本编码  
        
        wv.setWebViewClient(new WebViewClient() {
            // 重写此方法，使网页里的链接在当前WebView里显示
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        IBraceletplusSQLiteHelper ibraceletplusHelper = BleFragmentActivity.iBraceletplusHelper;
        BleDeviceItem deviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);  
        String deviceType="";
        // The firmware key is the stored device address with the colons removed:
        // "AA:BB:CC:DD:EE:FF" gives "device_fw_AABBCCDDEEFF". With no address, the key is just
        // "device_fw_".
        if(deviceItem.getBleDeviceAddress()!=null)
          deviceType = deviceItem.getBleDeviceAddress().replaceAll(":", "");
        
        String deviceVersion = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "device_fw_" + deviceType, "");
        
        // Only a 12-character firmware string is used. Characters 4 to 7, lower-cased, become the
        // page prefix, so "abcdEFGH1234" yields "efgh". Any other length, or a null value, falls
        // back to the "w7f_" prefix. Both forms append the app_lang string.
        if(deviceVersion!=null && deviceVersion.length()==12){
        	deviceVersion = deviceVersion.substring(4, 8).toLowerCase();
        	deviceVersion = "http://download.example:8181/docs/rungps/"+deviceVersion+getResources().getString(R.string.app_lang);
        }else{
        	deviceVersion = "http://download.example:8181/docs/rungps/"+"w7f_"+getResources().getString(R.string.app_lang);
        }

        wv.loadUrl(deviceVersion);
	}
}
