package galrenia.indirici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvavex.fivedates.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import server.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DownloadServer server;
    private File dataDir;

    @Before
    public void startServer() throws Exception {
        server = new DownloadServer(folder.getRoot(), 0, 0);
        System.setProperty("aoc.baseUrl", "http://localhost:" + server.port() + "/");
        dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("aoc.baseUrl");
        server.stop();
    }

    @Test
    public void firstStartDownloadsExtractsAndStartsTheGame() throws Exception {
        serveGame(zip("assets/data.txt", "game data"));
        Activity launcher = LauncherStart.launch();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                RuntimeEnvironment.getApplication().getApplicationInfo().loadLabel(launcher.getPackageManager()));
        assertEquals(R.mipmap.app_icon, shadowOf(((ImageView) child(launcher, 2)).getDrawable()).getCreatedFromResId());

        LauncherStart.host(launcher, 60);
        assertEquals("game data", read(new File(dataDir, "assets/data.txt")));
        assertTrue(prefs().getBoolean("extracted", false));
        assertEquals(1, prefs().getInt("version", 0));
        assertFalse(new File(dataDir, "wrfst_temp.zip").exists());
        assertTrue(launcher.isFinishing());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartGoesToTheGameUnlessTheVersionIsNewer() throws Exception {
        prefs().edit().putBoolean("extracted", true).putInt("version", 1).commit();
        Activity launcher = LauncherStart.launch();
        assertTrue(launcher.isFinishing());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        prefs().edit().putInt("version", 0).commit();
        File assetPacks = new File(dataDir, "files/assetpacks");
        assertTrue(new File(assetPacks, "old").mkdirs());
        serveGame(zip("new.txt", "v1"));
        launcher = LauncherStart.launch();
        assertFalse(assetPacks.exists());
        LauncherStart.host(launcher, 60);
        assertEquals("v1", read(new File(dataDir, "new.txt")));
        assertEquals(1, prefs().getInt("version", 0));
    }

    @Test
    public void withoutNetworkShowsTheRedMessageAndDownloadsNothing() throws Exception {
        serveGame(zip("new.txt", "v1"));
        LauncherStart.setOffline();
        Activity launcher = LauncherStart.launch();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(launcher.getApplication()).getNextStartedService());
        assertEquals("İç indirme yapılacaktır, bağlantınızı kontrol edin.", status(launcher).getText().toString());
        assertEquals(LauncherStart.ERROR_RED, status(launcher).getCurrentTextColor());
        assertEquals(View.INVISIBLE, child(launcher, 5).getVisibility());
        assertEquals(View.INVISIBLE, child(launcher, 6).getVisibility());
    }

    @Test
    public void linkErrorsEachGiveTheirOwnMessage() throws Exception {
        write("fivedates111.txt", new byte[0]);
        assertEquals("Geçersiz indirme bağlantısı!", failedRun());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        new File(folder.getRoot(), "fivedates111.txt").delete();
        assertEquals("Bağlantı adresi alınamadı!", failedRun());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("aoc.baseUrl", "http://localhost:" + closed.getLocalPort() + "/");
        }
        assertEquals("Adres çözümleme hatası! Lütfen internetinizi kontrol edin.", failedRun());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void partialArchiveIsResumedAndCompleteOneIsNotDownloadedAgain() throws Exception {
        byte[] game = zip("big.bin", new String(new char[200000]).replace('\0', 'x'));
        serveGame(game);
        int half = game.length / 2;
        Files.write(new File(dataDir, "wrfst_temp.zip").toPath(), Arrays.copyOf(game, half));
        LauncherStart.host(LauncherStart.launch(), 60);
        assertTrue(server.requests.contains("/game.zip bytes=" + half + "- 206"));
        assertEquals(200000, new File(dataDir, "big.bin").length());

        prefs().edit().clear().commit();
        new File(dataDir, "big.bin").delete();
        Files.write(new File(dataDir, "wrfst_temp.zip").toPath(), game);
        LauncherStart.host(LauncherStart.launch(), 60);
        assertTrue(server.requests.contains("/game.zip bytes=" + game.length + "- 416"));
        assertEquals(200000, new File(dataDir, "big.bin").length());
    }

    @Test
    public void extractionErrorsAreShownAndEscapingEntriesAreNotWritten() throws Exception {
        serveGame("not an archive".getBytes(StandardCharsets.UTF_8));
        assertEquals("Çıkartma hatası (Bozuk Dosya)! Uygulamayı silip tekrar deneyin.", failedRun());
        assertFalse(new File(dataDir, "wrfst_temp.zip").exists());

        serveGame(zip("../escaped.txt", "out", "inside.txt", "in"));
        LauncherStart.host(LauncherStart.launch(), 60);
        assertEquals("in", read(new File(dataDir, "inside.txt")));
        assertFalse(new File(dataDir.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void keepAliveServiceRunsInTheForegroundDuringTheDownloadAndBackIsIgnored() throws Exception {
        serveGame(zip("new.txt", "v1"));
        Activity launcher = LauncherStart.launch();
        launcher.onBackPressed();
        assertFalse(launcher.isFinishing());
        KeepAliveService service = (KeepAliveService) LauncherStart.host(launcher, 60).get();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void leavingWhileConnectingReleasesTheWakeLock() throws Exception {
        serveGame(zip("new.txt", "v1"));
        Robolectric.buildActivity(LauncherActivity.class).setup().destroy();
        for (int i = 0; i < 100 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) Thread.sleep(50);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private String failedRun() throws Exception {
        Activity launcher = LauncherStart.launch();
        LauncherStart.host(launcher, 60);
        assertEquals(LauncherStart.ERROR_RED, status(launcher).getCurrentTextColor());
        return status(launcher).getText().toString();
    }

    private static View child(Activity launcher, int index) {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) scroll.getChildAt(0)).getChildAt(index);
    }

    private static TextView status(Activity launcher) {
        return (TextView) child(launcher, 3);
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AOC_Downloader", 0);
    }

    private void serveGame(byte[] archive) throws Exception {
        write("game.zip", archive);
        write("fivedates111.txt", ("http://localhost:" + server.port() + "/game.zip\n").getBytes(StandardCharsets.UTF_8));
    }

    private void write(String name, byte[] content) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), content);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** An archive of name, content pairs. */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
