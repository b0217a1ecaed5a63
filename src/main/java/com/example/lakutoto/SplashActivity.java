package com.example.lakutoto;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private static final long SPLASH_DISPLAY_LENGTH = 3000; // 3 Detik

    private ProgressBar splashProgressBar;
    private TextView errorTextView;
    private int progressStatus = 0;

    /**
     * A single thread runs submitted fetches one at a time, in the order they were submitted.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final String BASE_APP_SCRIPT_URL = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        errorTextView = findViewById(R.id.errorTextView);
        splashProgressBar = findViewById(R.id.splashProgressBar);

        // Definisikan detail sheet yang ingin kita ambil URL-nya
        String worksheetToFetch = "Data Link APK"; // Contoh: "Sheet1" atau "Konfigurasi"
        String sheetRangeToFetch = "A5";         // Contoh: "A1"
        String finalAppScriptUrl;

        // Membangun URL untuk App Script Anda
        try {
            // Contoh: ?sheetName=Sheet1&range=A1
            finalAppScriptUrl = System.getProperty("appScriptUrl", BASE_APP_SCRIPT_URL) +
                    "?sheetName=" + URLEncoder.encode(worksheetToFetch, StandardCharsets.UTF_8.toString()) +
                    "&range=" + URLEncoder.encode(sheetRangeToFetch, StandardCharsets.UTF_8.toString());
        } catch (IOException e) {
            Log.e("SplashActivity", "Error encoding URL parameter: " + e.getMessage());
            errorTextView.setText("Error: Gagal membuat URL.");
            errorTextView.setVisibility(View.VISIBLE);
            // Hiding the bar leaves only the error text on screen, and no fetch is scheduled after
            // this return.
            splashProgressBar.setVisibility(View.GONE);
            return;
        }

        // Jadwalkan pemanggilan fetchUrlAndHandleResult setelah delay
        // The fetch starts 500 ms after onCreate. Each run hides any earlier error and shows the
        // progress bar again.
        mainHandler.postDelayed(() -> {
            // Reset tampilan error dan progress bar
            errorTextView.setVisibility(View.GONE);
            splashProgressBar.setVisibility(View.VISIBLE);
            // Submit tugas fetch ke background thread
            backgroundExecutor.execute(() -> fetchUrlAndHandleResult(finalAppScriptUrl));
        }, 500); // Delay 0.5 detik sebelum mulai fetch
    }

    /**
     * Melakukan HTTP GET request di background thread untuk mengambil URL dari App Script.
     * Setelah data diterima, kembali ke UI Thread untuk pemrosesan dan navigasi.
     * @param urlString URL App Script lengkap dengan parameter.
     */
    private void fetchUrlAndHandleResult(String urlString) {
        // This stays null if the URL or openConnection throws, which is why finally checks it
        // before calling disconnect.
        HttpURLConnection urlConnection = null;
        String jsonResponse = null;
        String errorMessage = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            // Only HTTP 200 reads the body. Any other code is turned into a JSON object with an
            // "error" field, so onUrlFetchCompleted parses both outcomes the same way.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // A newline is added after every line. JSON allows whitespace between tokens,
                    // so the extra newlines do not affect parsing.
                    buffer.append(line).append("\n");
                }
                jsonResponse = buffer.toString();
                reader.close();
                inputStream.close();
            } else {
                Log.e("SplashActivity", "HTTP Error: " + responseCode);
                errorMessage = "Gagal mengambil data dari server. Kode: " + responseCode;
                jsonResponse = "{\"error\": \"" + errorMessage + "\"}"; // Simulasikan JSON error
            }

        } catch (IOException e) {
            Log.e("SplashActivity", "Network/IO Error: " + e.getMessage());
            errorMessage = "Terjadi kesalahan jaringan: " + e.getMessage();
            // JSONObject.quote escapes quotes and backslashes in the exception text, so this built
            // error string always parses back into a JSON object with an "error" field.
            jsonResponse = "{\"error\": " + JSONObject.quote(errorMessage) + "}"; // Simulasikan JSON error
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Kirim hasil (JSON string atau error message) kembali ke UI Thread
        final String finalJsonResponse = jsonResponse;
        // Views may only be touched on the main thread, so the result is handed back through
        // mainHandler instead of being processed on the executor thread.
        mainHandler.post(() -> onUrlFetchCompleted(finalJsonResponse));
    }

    /**
     * Method callback yang akan dipanggil di UI Thread setelah fetch selesai.
     * Memproses JSON response dan melanjutkan navigasi.
     * @param jsonResponse Respons JSON dari App Script atau pesan error.
     */
    private void onUrlFetchCompleted(String jsonResponse) {
        if (isDestroyed()) {
            return;
        }
        String mainUrl = null;
        String error = null;

        if (jsonResponse != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                // When the response has both "url" and "error", "url" wins and the error is
                // ignored.
                if (jsonObject.has("url")) {
                    mainUrl = jsonObject.getString("url");
                } else if (jsonObject.has("error")) {
                    error = jsonObject.getString("error");
                } else {
                    error = "Respons tidak valid dari App Script.";
                }
            } catch (JSONException e) {
                error = "Gagal memparsing respons JSON: " + e.getMessage();
                Log.e("SplashActivity", "JSON Parsing Error: " + e.getMessage());
            }
        } else {
            error = "Tidak ada respons dari App Script.";
        }

        // A URL that parsed as a non-null string continues to the animation, even if it is empty.
        if (mainUrl != null) {
            // URL berhasil didapat, lanjutkan ke MainActivity
            startProgressBarAnimation(mainUrl);
        } else {
            // Terjadi error, tampilkan di UI
            errorTextView.setText("Error: " + error);
            errorTextView.setVisibility(View.VISIBLE);
            splashProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending callbacks would otherwise still open MainActivity from this destroyed instance.
        mainHandler.removeCallbacksAndMessages(null);
        backgroundExecutor.shutdownNow();
    }

    private void startProgressBarAnimation(String mainUrl) {
        // Reset progress status untuk animasi baru
        progressStatus = 0;
        splashProgressBar.setProgress(progressStatus);

        // This ticks once every 50 ms from 0 to 100, so 100 steps × 50 ms is about 5 seconds
        // before MainActivity opens. Each tick reposts itself on the main handler.
        Runnable updateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                if (progressStatus < 100) {
                    progressStatus++;
                    splashProgressBar.setProgress(progressStatus);
                    mainHandler.postDelayed(this, 50); // Update setiap 50ms
                } else {
                    // Progres selesai, pindah ke MainActivity
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    // MainActivity reads the target URL from the "mainUrl" extra.
                    intent.putExtra("mainUrl", mainUrl); // Teruskan URL ke MainActivity
                    startActivity(intent);
                    // finish removes the splash from the back stack, so pressing back in
                    // MainActivity does not return here.
                    finish();
                }
            }
        };
        mainHandler.post(updateProgressRunnable);
    }
}
