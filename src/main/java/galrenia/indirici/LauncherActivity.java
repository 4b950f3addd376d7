package galrenia.indirici;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class LauncherActivity extends Activity {

    private static final String PREF_NAME = "AOC_Downloader";
    private static final String PREF_KEY_EXTRACTED = "extracted";
    private static final String PREF_KEY_VERSION = "version";
    private static final String TARGET_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";
    
    TextView statusText;
    private TextView speedText;
    private ProgressBar progressBar;
    private TextView percentageText;
    private ImageView bannerView;
    private ImageView iconView;
    private int currentAppVersion = 0;
    private volatile boolean isCancelled = false;

    
    // Karakter kodlarından metni oluşturur
    private String getBaseUrl() {
        String setting = System.getProperty("aoc.baseUrl");
        if (setting != null) return setting;
        int[] c = {104, 116, 116, 112, 115, 58, 47, 47, 97, 110, 100, 114, 111, 105, 100, 111, 121, 117, 110, 99, 108, 117, 98, 46, 110, 101, 116, 47, 97, 111, 99, 108, 105, 110, 107, 47};
        String s = "";
        for (int i : c) s += (char) i;
        return s;
    }
    private String getBannerUrl() { return getBaseUrl() + "aoc.webp"; }
    private String getDynamicLinkUrl() { return getBaseUrl() + "fivedates111.txt"; }
    
    // Karakter kodlarından metni oluşturur
    private String getTitleText() {
        int[] c = {119, 119, 119, 46, 97, 110, 100, 114, 111, 105, 100, 111, 121, 117, 110, 46, 99, 108, 117, 98};
        String s = "";
        for (int i : c) s += (char) i;
        return s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentAppVersion = packageInfo.versionCode;
        } catch (Exception e) { e.printStackTrace(); }

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        int savedVersion = prefs.getInt(PREF_KEY_VERSION, 0);
        
        boolean needDownload = !prefs.getBoolean(PREF_KEY_EXTRACTED, false) || currentAppVersion > savedVersion;

        if (!needDownload) {
            startGame();
            return;
        }

        if (needDownload) {
            File assetPackDir = new File(getApplicationInfo().dataDir, "files/assetpacks");
            if (assetPackDir.exists()) {
                deleteRecursive(assetPackDir);
            }
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.parseColor("#494158"));

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.setPadding(0, 10, 0, 20); 

        
        bannerView = new ImageView(this);
        bannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
      
        int bannerHeight = (int) (90 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
        bannerParams.setMargins(10, 10, 10, 5); 
        bannerView.setLayoutParams(bannerParams);
        
        loadBannerImage(bannerView); 
        
    
        TextView titleText = new TextView(this);
        titleText.setText(getTitleText());
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(20);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        titleText.setPadding(0, 0, 0, 15);

        
        iconView = new ImageView(this);
        try {
            Drawable appIcon = getPackageManager().getApplicationIcon(getApplicationInfo());
            iconView.setImageDrawable(appIcon);
        } catch (Exception e) { e.printStackTrace(); }
        int iconSize = (int) (80 * getResources().getDisplayMetrics().density); 
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMargins(0, 0, 0, 20); 
        iconView.setLayoutParams(iconParams);
        
        statusText = new TextView(this);
        statusText.setText("Bağlantı kontrol ediliyor...");
        statusText.setTextColor(Color.parseColor("#77bb66")); 
        statusText.setTextSize(15); 
        statusText.setGravity(Gravity.CENTER);

        speedText = new TextView(this);
        speedText.setText("");
        speedText.setTextColor(Color.parseColor("#77bb66")); 
        speedText.setTextSize(13);
        speedText.setGravity(Gravity.CENTER);
        speedText.setPadding(0, 5, 0, 0);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        
      
        
        // Arkaplan çubuğu (Gri)
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#333333")); 
        background.setCornerRadius(0f);
        
        // Dolan çubuk (Yeşil)
        GradientDrawable progress = new GradientDrawable();
        progress.setColor(Color.parseColor("#77bb66")); // Yeşil
        progress.setCornerRadius(0f); // Köşeler keskin (Kare üstlü)
        
        // Progress kısmını kırpma (ClipDrawable)
        ClipDrawable clipProgress = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        
        // İkisini birleştir
        Drawable[] layers = new Drawable[2];
        layers[0] = background;
        layers[1] = clipProgress;
        LayerDrawable finalDrawable = new LayerDrawable(layers);
        finalDrawable.setId(0, android.R.id.background);
        finalDrawable.setId(1, android.R.id.progress);
        
        progressBar.setProgressDrawable(finalDrawable);
        
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams((int)(300 * getResources().getDisplayMetrics().density), (int)(12 * getResources().getDisplayMetrics().density));
        progressParams.setMargins(0, 15, 0, 10);
        progressBar.setLayoutParams(progressParams);

        percentageText = new TextView(this);
        percentageText.setText("0%");
        percentageText.setTextColor(Color.parseColor("#77bb66")); 
        percentageText.setTextSize(14);
        percentageText.setTypeface(null, Typeface.BOLD);
        percentageText.setGravity(Gravity.CENTER);

        // Görünüm Sıralaması
        mainLayout.addView(bannerView); // 1. Banner
  
        mainLayout.addView(titleText); 
        mainLayout.addView(iconView); 
        mainLayout.addView(statusText);
        mainLayout.addView(speedText);
        mainLayout.addView(progressBar);
        mainLayout.addView(percentageText);

        scrollView.addView(mainLayout);
        setContentView(scrollView);

        String dataDir = getApplicationInfo().dataDir;

        if (isNetworkAvailable()) {
            startDownloadAndExtract(dataDir, prefs);
        } else {
            statusText.setText("İç indirme yapılacaktır, bağlantınızı kontrol edin.");
            statusText.setTextColor(Color.parseColor("#F44336")); 
            progressBar.setVisibility(View.INVISIBLE);
            percentageText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Geri tuşunu devre dışı bırakıyoruz.
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isCancelled = true;
        try {
            stopService(new Intent(this, KeepAliveService.class));
        } catch (Exception ignored) {}
    }

    private void loadBannerImage(final ImageView imageView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(getBannerUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    final Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    input.close(); connection.disconnect();
                    if (myBitmap != null && !isCancelled) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(myBitmap);
                            }
                        });
                    }
                } catch (Exception e) {}
            }
        }).start();
    }

    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) return;
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        }
        return false;
    }

    private void startGame() {
        try {
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), TARGET_ACTIVITY);
            startActivity(intent);
        } catch (Exception e) { e.printStackTrace(); }
        finish(); 
    }

    private void updateProgressUI(final String message, final int percent, final String speed) {
        if (isFinishing() || isCancelled) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(message);
                
                if (percent >= 0) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(percent);
                    percentageText.setText(percent + "%");
                } else {
                    progressBar.setIndeterminate(true);
                    percentageText.setText("");
                }
                
                speedText.setText(speed != null ? speed : "");
            }
        });
    }

    private void stopKeepAlive(PowerManager.WakeLock wakeLock) {
        try { stopService(new Intent(this, KeepAliveService.class)); } catch (Exception e) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception e) {}
    }

    private void showUIError(final String message) {
        if (isFinishing() || isCancelled) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(message);
                statusText.setTextColor(Color.parseColor("#F44336")); 
                speedText.setText("");
            }
        });
    }

    private void startDownloadAndExtract(final String destDir, final SharedPreferences prefs) {
        PowerManager.WakeLock lock = null;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AOCDownloader:WakeLock");
                lock.acquire(3600000L);
            }
        } catch (Exception e) { e.printStackTrace(); }
        final PowerManager.WakeLock wakeLock = lock;

        new Thread(new Runnable() {
            public void run() {
                try {
                    Intent serviceIntent = new Intent(LauncherActivity.this, KeepAliveService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            startForegroundService(serviceIntent);
                        } catch (Exception e) {
                            try { startService(serviceIntent); } catch (Exception ignored) {}
                        }
                    } else {
                        startService(serviceIntent);
                    }
                } catch (Exception ignored) {}

                File zipFile = new File(destDir, "wrfst_temp.zip");
                String downloadUrl = null;
                
                for(int i=0; i<3; i++) {
                    if (isCancelled) { stopKeepAlive(wakeLock); return; }
                    try {
                        updateProgressUI("Acme Games sunucularına bağlanılıyor" + (i==0?".":(i==1?"..":"...")), -1, "");
                        Thread.sleep(1000); 
                    } catch (Exception e) { showUIError("Adres çözümleme hatası! Lütfen internetinizi kontrol edin."); return; }
                }
                
                try {
                    if (isCancelled) { stopKeepAlive(wakeLock); return; }
                    URL linkUrl = new URL(getDynamicLinkUrl()); 
                    HttpURLConnection lc = (HttpURLConnection) linkUrl.openConnection();
                    lc.setConnectTimeout(8000); lc.setReadTimeout(8000);
                    if (lc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedInputStream bis = new BufferedInputStream(lc.getInputStream());
                        Scanner scanner = new Scanner(bis).useDelimiter("\\A");
                        String content = scanner.hasNext() ? scanner.next() : "";
                        bis.close(); downloadUrl = content.trim();
                        if (downloadUrl.isEmpty()) { stopKeepAlive(wakeLock); showUIError("Geçersiz indirme bağlantısı!"); return; }
                    } else { stopKeepAlive(wakeLock); showUIError("Bağlantı adresi alınamadı!"); return; }
                } catch (Exception e) { stopKeepAlive(wakeLock); showUIError("Adres çözümleme hatası! Lütfen internetinizi kontrol edin."); return; }

                boolean downloadSuccess = false;
                int retryCount = 0;
                final int maxRetries = 50; 
                
                while (!downloadSuccess && retryCount < maxRetries && !isCancelled) {
                    HttpURLConnection downloadConn = null; InputStream is = null; FileOutputStream fos = null;
                    try {
                        URL url = new URL(downloadUrl);
                        downloadConn = (HttpURLConnection) url.openConnection();
                        downloadConn.setRequestProperty("Accept-Encoding", "identity");
                        downloadConn.setConnectTimeout(10000); downloadConn.setReadTimeout(15000);
                        long downloadedAlready = 0;
                        if (zipFile.exists()) { downloadedAlready = zipFile.length(); if (downloadedAlready > 0) downloadConn.setRequestProperty("Range", "bytes=" + downloadedAlready + "-"); }
                        downloadConn.connect(); 
                        int responseCode = downloadConn.getResponseCode(); boolean isRangeSupported = (responseCode == HttpURLConnection.HTTP_PARTIAL); 
                        if (responseCode == HttpURLConnection.HTTP_OK) downloadedAlready = 0; else if (responseCode == 416) { downloadSuccess = true; break; } else if (!isRangeSupported) throw new Exception("Sunucu hatası: HTTP " + responseCode);
                        long remoteSize = -1; String contentLength = downloadConn.getHeaderField("Content-Length");
                        if (contentLength != null && !contentLength.isEmpty()) { try { remoteSize = Long.parseLong(contentLength); } catch (Exception e) { } } else { remoteSize = downloadConn.getContentLength(); }
                        long fullSize = -1; if (remoteSize > 0) { fullSize = isRangeSupported ? (remoteSize + downloadedAlready) : remoteSize; }
                        is = new BufferedInputStream(downloadConn.getInputStream(), 131072);
                        fos = new FileOutputStream(zipFile, isRangeSupported); 
                        byte[] data = new byte[65536]; int len; long lastTime = System.currentTimeMillis(); long startBytes = downloadedAlready;
                        while ((len = is.read(data)) != -1) {
                            if (isCancelled) break; downloadedAlready += len; fos.write(data, 0, len);
                            long currentTime = System.currentTimeMillis();
                            if (currentTime - lastTime > 500) {
                                long timeDiff = currentTime - lastTime; long bytesInWindow = downloadedAlready - startBytes;
                                double windowSpeed = (bytesInWindow / 1024.0 / 1024.0) / (timeDiff / 1000.0); 
                                double downloadedMB = (double)downloadedAlready / (1024 * 1024);
                                String speed = String.format(Locale.ENGLISH, "%.1f MB/s", windowSpeed); 
                                String progressText = String.format(Locale.ENGLISH, "%.1f MB", downloadedMB);
                                if (fullSize > 0) {
                                    double totalMB = (double)fullSize / (1024 * 1024);
                                    String mainText = String.format(Locale.ENGLISH, "İndiriliyor... %s / %.1f MB", progressText, totalMB);
                                    int percent = (int)((downloadedAlready * 100) / fullSize); 
                                    updateProgressUI(mainText, percent, "Hız: " + speed);
                                } else { String mainText = "İndiriliyor... " + progressText; updateProgressUI(mainText, -1, "Hız: " + speed); }
                                lastTime = currentTime; startBytes = downloadedAlready;
                            }
                        }
                        if (!isCancelled) downloadSuccess = true;
                    } catch (Exception e) { 
                        if (isCancelled) break;
                        retryCount++; 
                        updateProgressUI("Bağlantı koptu, tekrar deneniyor (" + retryCount + "/" + maxRetries + ")...", -1, ""); 
                        try { Thread.sleep(3000); } catch (Exception ex) {} 
                    } finally { try { if (fos != null) fos.close(); } catch (Exception ign) {} try { if (is != null) is.close(); } catch (Exception ign) {} try { if (downloadConn != null) downloadConn.disconnect(); } catch (Exception ign) {} }
                }
                
                if (isCancelled) {
                    stopKeepAlive(wakeLock);
                    return;
                }

                if (!downloadSuccess) { stopKeepAlive(wakeLock); showUIError("İndirme başarısız oldu! Bağlantınızı kontrol edip tekrar açın."); return; }

                updateProgressUI("Dosyalar hazırlanıyor.", 0, "");

                long extractStartTime = System.currentTimeMillis();
                ZipFile zip = null;
                try {
                    zip = new ZipFile(zipFile);
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    long totalSize = 0;
                    while(entries.hasMoreElements()) { ZipEntry e = entries.nextElement(); if(!e.isDirectory()) totalSize += Math.max(0, e.getSize()); }
                    if (totalSize == 0) totalSize = 1;

                    entries = zip.entries();
                    File destDirFile = new File(destDir);
                    String destCanonicalPath = destDirFile.getCanonicalPath();
                    long extractedBytes = 0; int lastPercent = -1;

                    while (entries.hasMoreElements()) {
                        if (isCancelled) break;
                        ZipEntry entry = entries.nextElement();
                        
                        File outFile = new File(destDir, entry.getName());
                        if (!outFile.getCanonicalPath().startsWith(destCanonicalPath + File.separator)) continue;

                        if (!entry.isDirectory()) {
                            outFile.getParentFile().mkdirs();
                            try (InputStream in = zip.getInputStream(entry);
                                 FileOutputStream out = new FileOutputStream(outFile)) {
                            byte[] buf = new byte[65536]; int len;
                            
                            while ((len = in.read(buf)) != -1) {
                                if (isCancelled) break;
                                out.write(buf, 0, len); extractedBytes += len;
                                
                                long currentTime = System.currentTimeMillis();
                                if (currentTime - extractStartTime > 500) {
                                    int currentPercent = (int) ((extractedBytes * 100) / totalSize);
                                    if (currentPercent > 100) currentPercent = 100;
                                    if (currentPercent != lastPercent) { updateProgressUI("Dosyalar hazırlanıyor.", currentPercent, ""); lastPercent = currentPercent; }
                                    extractStartTime = currentTime;
                                }
                            }
                            }
                        } else { outFile.mkdirs(); }
                    }
                    zip.close(); zipFile.delete();
                    
                    if (!isCancelled) {
                        prefs.edit().putBoolean(PREF_KEY_EXTRACTED, true).putInt(PREF_KEY_VERSION, currentAppVersion).apply();
                        runOnUiThread(new Runnable() { public void run() { startGame(); } });
                    }
                } catch (Exception e) {
                    if (e instanceof ZipException && zipFile.exists()) zipFile.delete();
                    e.printStackTrace(); showUIError("Çıkartma hatası (Bozuk Dosya)! Uygulamayı silip tekrar deneyin.");
                } finally { 
                    try { if (zip != null) zip.close(); } catch (Exception e) {}
                    stopKeepAlive(wakeLock);
                }
            }
        }).start();
    }
}
