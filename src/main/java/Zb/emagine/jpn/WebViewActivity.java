/*
 * Shows the page at ZombieStreet.strUrl in a WebView and keeps every link inside it. When
 * ZombieStreet.m_webviewType is 0, the layout also shows the ZombieStreet.m_strID text with copy
 * and close buttons; otherwise it is a bare WebView. A spinner dialog is shown when a page starts
 * loading or the screen is closing, and is cancelled when loading ends or fails. A load error, the
 * close button or the back key finishes the activity, and onDestroy dismisses the dialog.
 */
package Zb.emagine.jpn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class WebViewActivity extends Activity {
    /**
     * Created before the layout so the page callbacks and close paths can show or cancel it.
     */
    private ProgressDialog  _progressDialog;
    private WebView webView;

    //------------------------------------------------------------------------------------------------------
    // On Create
    //------------------------------------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create progress dialog
        {
            _progressDialog  = new ProgressDialog(WebViewActivity.this);
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.setMessage("wait a minute...");
            _progressDialog.setProgress(0);
            _progressDialog.setMax(100);
        }

        // Use XML file
        if(ZombieStreet.m_webviewType==0){
            // Type 0 uses the layout with the ID label and buttons, and its WebView is wv2.
            setContentView(R.layout.webview);

            // ID Text label
            TextView textView = (TextView)findViewById(R.id.tx2);
            // Only the label is null-checked; the buttons below are used directly.
            if(textView!=null)
                textView.setText(ZombieStreet.m_strID);

            // ID Copy Button
            Button buttonID = (Button)findViewById(R.id.btn1);
            buttonID.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    // Puts the same ID shown in the label onto the clipboard as plain text.
                    ClipboardManager clipMng = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    //データをクリップボードに設定
                    clipMng.setText(ZombieStreet.m_strID);
                }
            });

            // Close Button
            Button buttonClose = (Button)findViewById(R.id.btn2);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    // The dialog is shown just before finishing and is dismissed again in
                    // onDestroy.
                    OpenClosingMessageBox();
                    finish();
                }
            });

            webView = (WebView)findViewById(R.id.wv2);
        }
        else
        {
            // Use XML file
            setContentView(R.layout.webview2);
            // Any other type uses the plain layout, whose WebView is wv3.
            webView = (WebView)findViewById(R.id.wv3);
        }

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);                         // JavaScript有効化
        // setPluginsEnabled is gone from Android: no plugins to enable

        webView.setWebViewClient(new WebViewClient() {
            // Loads every link in this same WebView and returns true so no outside browser is
            // opened.
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            // Each page start, redirects included, shows the spinner again.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // On Start
                // show Dialog
                OpenClosingMessageBox();

                super.onPageStarted(view, url, favicon);
            }

            public void onLoadResource (WebView view, String url) {
                // On Resource Load
            }

            public void onPageFinished(WebView view, String url) {
                // On Finished
                // dismiss Dialog
                if (_progressDialog.isShowing()) _progressDialog.cancel();
            }

            // A failed load closes the screen instead of leaving an error page.
            public void onReceivedError(WebView view, int errorcode, String description, String failingUrl) {
                // On Error
                // dismiss Dialog
                if (_progressDialog.isShowing()) _progressDialog.cancel();
                finish();
            }
        });

        // Web Load
        webView.loadUrl(ZombieStreet.strUrl);

        return;
    }

    //------------------------------------------------------------------------------------------------------
    // KeyDown
    //------------------------------------------------------------------------------------------------------
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            {
                // show the progress dialog and close this screen
                OpenClosingMessageBox();
                finish();
            }
        }

        // Still runs for the back key, so the default back handling follows the finish above.
        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from outliving the activity window.
        _progressDialog.dismiss();
        super.onDestroy();
    }

    //------------------------------------------------------------------------------------------------------
    // Open Closing MessageBox
    //------------------------------------------------------------------------------------------------------
    public void OpenClosingMessageBox()
    {
        _progressDialog.show();
    }
}
