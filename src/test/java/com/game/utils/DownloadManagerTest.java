/*
 * Robolectric tests of DownloadManager's static download, copy and directory helpers against a
 * local MockWebServer. The state codes read back are 1 while a download runs, 2 after success, -2
 * after an HTTP error and -1 when the server cannot be reached. Because this state is static, each
 * step waits for the previous download to leave 1 before starting the next.
 */
package com.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crazy.craft.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private final MockWebServer server = new MockWebServer();
    private File dir;

    @Before
    public void start() throws Exception {
        // An activity is set up only to get the app's files directory as a writable root.
        dir = Robolectric.setupActivity(MainActivity.class).getFilesDir();
        // Port 0 lets the system pick a free port on loopback.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private static void waitWhileDownloading() throws InterruptedException {
        // Polls up to 100 times 50 ms, about 5 s, and stops early once the state leaves 1; on
        // timeout the next assertion still sees 1 and fails.
        for (int i = 0; i < 100 && DownloadManager.getDownloadState() == 1; i++) Thread.sleep(50);
    }

    @Test
    public void downloadWritesTheFileAndReportsItsState() throws Exception {
        // The 300 ms header delay keeps the transfer running when the state is read just after
        // download returns, which shows download does not block the caller.
        server.enqueue(new MockResponse().setBody("game data").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        // new/dir does not exist yet, so download must create the parent folders.
        File file = new File(dir, "new/dir/game.js");
        DownloadManager.download(server.url("/game.js").toString(), file.getPath());
        assertEquals(1, DownloadManager.getDownloadState());
        waitWhileDownloading();
        assertEquals(2, DownloadManager.getDownloadState());
        assertEquals(100, DownloadManager.getProgress());
        assertEquals("game data", new String(Files.readAllBytes(file.toPath())));

        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        DownloadManager.download(server.url("/missing.js").toString(), file.getPath());
        waitWhileDownloading();
        assertEquals(-2, DownloadManager.getDownloadState());
        // The file written by the first download is gone too: a failed download leaves nothing at
        // the target path.
        assertFalse(file.exists());

        // The URL is taken before shutdown so the request goes to a port that no longer listens.
        String unreachable = server.url("/game.js").toString();
        server.shutdown();
        DownloadManager.download(unreachable, file.getPath());
        waitWhileDownloading();
        assertEquals(-1, DownloadManager.getDownloadState());
    }

    @Test
    public void downloadReportsToItsListener() throws Exception {
        server.enqueue(new MockResponse().setBody("game data"));
        List<String> events = new ArrayList<>();
        // countDown happens-before await returns, so events added on the download's thread are
        // visible when the list is checked.
        CountDownLatch done = new CountDownLatch(1);
        DownloadManager.OnDownloadListener listener = new DownloadManager.OnDownloadListener() {
            public void onSuccess(String savePath) { events.add("success " + savePath); done.countDown(); }
            public void onProgress(int progress) { events.add("progress " + progress); }
            public void onFail(int downloadState, String errorInfo) { events.add("fail " + downloadState); done.countDown(); }
        };
        String path = new File(dir, "game.js").getPath();
        DownloadManager.download(server.url("/game.js").toString(), path, listener);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Exactly one progress report, of 100, comes before success, and nothing after it.
        assertEquals(List.of("progress 100", "success " + path), events);
    }

    @Test
    public void copyFileCopiesAnExistingFileOnly() throws Exception {
        File src = new File(dir, "src.txt");
        Files.write(src.toPath(), "save".getBytes());
        File dst = new File(dir, "dst.txt");
        assertTrue(DownloadManager.copyFile(src.getPath(), dst.getPath()));
        assertEquals("save", new String(Files.readAllBytes(dst.toPath())));
        // A missing source gives false.
        assertFalse(DownloadManager.copyFile(new File(dir, "missing.txt").getPath(), dst.getPath()));

        // The parent folders of the path, a/b here, are created.
        DownloadManager.ensureFileDirExist(new File(dir, "a/b/c.txt").getPath());
        assertTrue(new File(dir, "a/b").isDirectory());
    }
}
