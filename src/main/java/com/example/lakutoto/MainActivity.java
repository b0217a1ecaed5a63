package com.example.lakutoto;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the page whose link SplashActivity hands on in the extra "mainUrl". */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        // Redirects and links open in this WebView instead of leaving the app.
        webView.setWebViewClient(new WebViewClient());
        // The extra name must match the one SplashActivityTest expects SplashActivity to set. The
        // test reads the link back from this call.
        webView.loadUrl(getIntent().getStringExtra("mainUrl"));
    }
}
