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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class DownloadServiceTest extends ModuleTestCase {
  private static final Dictionary MESSAGES = dict("BackgroundDownloadTitle", "Downloading",
      "BackgroundDownloadCancel", "Cancel", "BackgroundDownloadCompleteTitle", "Done",
      "BackgroundDownloadCompleteMessage", "All files are here", "BackgroundDownloadStartMessage", "Started");

  private ServiceController<DlcDownloadService> startService(String dataDir, String... urls) {
    call("AndroidPlatformUtils", "startDownloadService", dataDir, urls, 3000, MESSAGES);
    Intent intent = shadowOf(godot.getApplication()).getNextStartedService();
    return Robolectric.buildService(DlcDownloadService.class, intent).create().startCommand(0, 1);
  }

  @Test
  public void downloadsEveryUrlResumingAPartialFile() throws Exception {
    final byte[] body = new byte[1500];
    for (int i = 0; i < body.length; i++) body[i] = (byte) i;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String range = exchange.getRequestHeaders().getFirst("Range");
      int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
      exchange.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body, from, body.length - from);
      }
    });
    server.start();
    try {
      start("AndroidPlatformUtils");
      File dir = godot.getFilesDir();
      Files.write(new File(dir, "b.pck.tmpa").toPath(), Arrays.copyOf(body, 400));
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/dlc/";
      ServiceController<DlcDownloadService> controller = startService(dir.getPath(), base + "a.pck", base + "b.pck");
      assertEquals("Downloading", shadowOf(controller.get()).getLastForegroundNotification().extras
          .getString(Notification.EXTRA_TITLE));

      ShadowNotificationManager notifications = shadowOf((NotificationManager) godot.getSystemService(Context.NOTIFICATION_SERVICE));
      for (int i = 0; i < 500 && notifications.getNotification(1213) == null; i++) {
        Thread.sleep(10);
        idle();
      }
      assertEquals("All files are here", notifications.getNotification(1213).extras.getString(Notification.EXTRA_TEXT));
      assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.pck.tmpa").toPath()));
      assertArrayEquals(body, Files.readAllBytes(new File(dir, "b.pck.tmpa").toPath()));
      assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void cancelActionAndStopDownloadServiceStopTheService() throws Exception {
    // A server that never answers keeps the download going until the cancel.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      start("AndroidPlatformUtils");
      ServiceController<DlcDownloadService> controller =
          startService(godot.getFilesDir().getPath(), "http://127.0.0.1:" + silent.getLocalPort() + "/a.pck");
      Notification ongoing = shadowOf(controller.get()).getLastForegroundNotification();
      assertEquals("Cancel", ongoing.actions[0].title);
      assertFalse(shadowOf(controller.get()).isStoppedBySelf());
      Intent cancel = shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();
      controller.withIntent(cancel).startCommand(0, 2);
      assertTrue(shadowOf(controller.get()).isStoppedBySelf());
      assertNull(shadowOf(controller.get()).getLastForegroundNotification());

      call("AndroidPlatformUtils", "stopDownloadService");
      assertEquals(cancel.getAction(), shadowOf(godot.getApplication()).getNextStartedService().getAction());
    }
  }
}
