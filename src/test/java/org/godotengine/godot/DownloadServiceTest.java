/*
 * Tests the download service that AndroidPlatformUtils.startDownloadService starts, against a
 * local HTTP server on a free port. Each test takes the service intent the module asked to start
 * and builds the service from it with Robolectric. It then polls until the service stops itself,
 * because downloading runs off the main thread while stopping and notifications go through the
 * main looper. Files are written with a .tmpa suffix in the given data directory. The tests cover
 * resuming with Range requests, stopping on an HTTP error, and cancelling from the notification
 * action or from the module.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

public class DownloadServiceTest extends ModuleTestCase {
  /**
   * Message texts keyed by name are handed to the service for its notifications. The tests check
   * the title, the cancel label and the completion text.
   */
  private static final Dictionary MESSAGES = dict("BackgroundDownloadTitle", "Downloading",
      "BackgroundDownloadCancel", "Cancel", "BackgroundDownloadCompleteTitle", "Done",
      "BackgroundDownloadCompleteMessage", "All files are here", "BackgroundDownloadStartMessage", "Started");

  /**
   * Builds the service from the intent the module started. Start id 1 is the first command, and
   * the cancel test later sends id 2.
   */
  private ServiceController<DlcDownloadService> startService(String dataDir, String... urls) {
    call("AndroidPlatformUtils", "startDownloadService", dataDir, urls, 3000, MESSAGES);
    Intent intent = shadowOf(godot.getApplication()).getNextStartedService();
    return Robolectric.buildService(DlcDownloadService.class, intent).create().startCommand(0, 1);
  }

  private static HttpServer serve(HttpHandler handler) throws Exception {
    // Port 0 lets the system choose a free port, which base() reads back.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", handler);
    server.start();
    return server;
  }

  private static String base(HttpServer server) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/dlc/";
  }

  /** Idles the main looper until the service has stopped itself or five seconds have passed. */
  private static void awaitStop(ServiceController<DlcDownloadService> controller) throws InterruptedException {
    // Sleeping gives the download thread time to run, and idling runs whatever it posted to the
    // main looper.
    for (int i = 0; i < 500 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
      Thread.sleep(10);
      idle();
    }
  }

  @Test
  public void downloadsEveryUrlResumingAPartialFile() throws Exception {
    final byte[] body = new byte[1500];
    for (int i = 0; i < body.length; i++) body[i] = (byte) i;
    // Every request is expected to carry a Range header of the form bytes=N-. A start of 0 gets
    // 200 and the whole body, and a later start gets 206 with Content-Range.
    HttpServer server = serve(exchange -> {
      String range = exchange.getRequestHeaders().getFirst("Range");
      // For bytes=1000-, the text between the prefix and the trailing dash is 1000.
      int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
      if (from > 0) exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-1499/1500");
      // The length sent is what remains: 1500 - 1000 = 500 for b.pck, and the full 1500 for a.pck.
      exchange.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body, from, body.length - from);
      }
    });
    try {
      start("AndroidPlatformUtils");
      File dir = godot.getFilesDir();
      // More than half done: the ranged answer's length (500) is less than what the file holds.
      Files.write(new File(dir, "b.pck.tmpa").toPath(), Arrays.copyOf(body, 1000));
      ServiceController<DlcDownloadService> controller = startService(dir.getPath(), base(server) + "a.pck", base(server) + "b.pck");
      assertEquals("Downloading", shadowOf(controller.get()).getLastForegroundNotification().extras
          .getString(Notification.EXTRA_TITLE));

      awaitStop(controller);
      ShadowNotificationManager notifications = shadowOf((NotificationManager) godot.getSystemService(Context.NOTIFICATION_SERVICE));
      assertEquals("All files are here", notifications.getNotification(1213).extras.getString(Notification.EXTRA_TEXT));
      // Both files end up equal to the whole 1500-byte body, so the first 1000 bytes of b.pck were
      // kept and the rest was appended.
      assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.pck.tmpa").toPath()));
      assertArrayEquals(body, Files.readAllBytes(new File(dir, "b.pck.tmpa").toPath()));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void failedDownloadStopsTheService() throws Exception {
    HttpServer server = serve(exchange -> {
      // A 404 with no body must stop the service without leaving a foreground notification.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    try {
      start("AndroidPlatformUtils");
      ServiceController<DlcDownloadService> controller = startService(godot.getFilesDir().getPath(), base(server) + "a.pck");
      awaitStop(controller);
      assertTrue(shadowOf(controller.get()).isStoppedBySelf());
      assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void cancelActionAndStopDownloadServiceStopTheDownload() throws Exception {
    // The server sends half the file, then the rest once the cancel has been tapped.
    final CountDownLatch cancelled = new CountDownLatch(1);
    HttpServer server = serve(exchange -> {
      // Declares 2000 bytes but blocks after 1000 until the latch is released, so the download is
      // held halfway.
      exchange.sendResponseHeaders(200, 2000);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[1000]);
        out.flush();
        cancelled.await();
        out.write(new byte[1000]);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    });
    try {
      start("AndroidPlatformUtils");
      File file = new File(godot.getFilesDir(), "a.pck.tmpa");
      ServiceController<DlcDownloadService> controller = startService(godot.getFilesDir().getPath(), base(server) + "a.pck");
      // Waits, for about five seconds at most, until the first 1000 bytes are on disk.
      for (int i = 0; i < 500 && file.length() < 1000; i++) Thread.sleep(10);
      Notification ongoing = shadowOf(controller.get()).getLastForegroundNotification();
      assertEquals("Cancel", ongoing.actions[0].title);
      assertFalse(shadowOf(controller.get()).isStoppedBySelf());
      // The Cancel action's pending intent holds the intent that is replayed to the service as a
      // second start command.
      Intent cancel = shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();
      controller.withIntent(cancel).startCommand(0, 2);
      // The cancel stops the service and removes its foreground notification while the download
      // thread is still blocked.
      assertTrue(shadowOf(controller.get()).isStoppedBySelf());
      assertNull(shadowOf(controller.get()).getLastForegroundNotification());
      // Releasing the server lets the thread go on and end with an error logged under
      // DlcDownloadService, which the loop waits for.
      cancelled.countDown();
      for (int i = 0; i < 500 && !ShadowLog.getLogsForTag("DlcDownloadService").toString().contains("Error while"); i++) {
        Thread.sleep(10);
      }
      idle();
      // After a cancel, no completion notification is posted and the file stays at 1000 bytes.
      assertNull(shadowOf((NotificationManager) godot.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1213));
      assertEquals(1000, file.length());

      call("AndroidPlatformUtils", "stopDownloadService");
      // stopDownloadService sends the service the same action as the Cancel button.
      assertEquals(cancel.getAction(), shadowOf(godot.getApplication()).getNextStartedService().getAction());
    } finally {
      server.stop(0);
    }
  }
}
