/*
 * Runs as a single JUnit test under Robolectric. main passes its arguments through a system
 * property. The test reads an H.264 file, logs in to the cloud mirror with a config of the chosen
 * size, and starts ScreenController in external-video mode. It then splits the stream at start
 * codes, feeds each unit to the capture, and waits until the listener has counted that many
 * frames; the listener forwards each frame to the cloud mirror. At the end it stops the capture,
 * prints what the engine received, and stops and releases the mirror.
 */
package start;

import android.content.Context;

import com.hpplay.component.common.ParamsMap;
import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.screencapture.ScreenController;
import com.hpplay.sdk.source.cloud.mirror.youme.CloudMirrorImpl;
import com.hpplay.sdk.source.cloud.mirror.youme.CodecUtils;
import com.hpplay.sdk.source.cloud.mirror.youme.YimConfigBean;
import com.youme.voiceengine.api;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK parts' caller, under Robolectric: ScreenController on external video data, the NAL units
 * of an Annex-B H.264 file fed one by one, and each frame it reports sent to the cloud mirror.
 * Arguments: the file, then optionally the width and height of the video (1280 720).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
  /** The sandbox loads this class anew, so the arguments pass through a system property. */
  private static final String ARGS = "sdk.example.args";

  public static void main(String[] args) {
    if (args.length < 1) {
      System.err.println("usage: SdkExample <file.h264> [width height]");
      System.exit(2);
    }
    // The arguments are joined with newlines, and the test splits on newline to get the list back.
    System.setProperty(ARGS, String.join("\n", args));
    Result result = JUnitCore.runClasses(SdkExample.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
  }

  @Test
  public void example() throws Exception {
    String[] sArgs = System.getProperty(ARGS).split("\n");
    Context context = RuntimeEnvironment.getApplication();
    // Width and height are read only when both are given. With just the file, or the file and one
    // number, the size is 1280x720.
    int width = sArgs.length > 2 ? Integer.parseInt(sArgs[1]) : 1280;
    int height = sArgs.length > 2 ? Integer.parseInt(sArgs[2]) : 720;
    byte[] stream = Files.readAllBytes(Paths.get(sArgs[0]));

    CloudMirrorImpl cloud = CloudMirrorImpl.getInstance();
    cloud.setCloudMirrorListener((code, args) -> System.out.println("cloud event " + code + " " + Arrays.toString(args)));
    cloud.initSource(context);
    // ip and port are left as null and 0; only the room, user, sample rate and input size are set
    // before login.
    YimConfigBean config = new YimConfigBean();
    config.roomID = "example-room";
    config.userID = "phone";
    config.sampleRate = 48000;
    config.inputWidth = width;
    config.inputHeight = height;
    System.out.println("login " + cloud.login(config));
    System.out.println("receiver joins the room: " + api.peerJoin("receiver"));

    AtomicInteger reported = new AtomicInteger();
    // Counted down in onStop, so the end of the run can wait for the capture to finish stopping.
    CountDownLatch stopped = new CountDownLatch(1);
    ScreenController capture = new ScreenController();
    capture.init(context, new ParamsMap().putParam("is_external_video", true));
    capture.setFrameCallbackListener(new IScreenCaptureCallbackListener() {
      @Override
      public void onStart(int mode) {
        System.out.println("capture start " + mode);
      }

      @Override
      public void onStop(int mode) {
        System.out.println("capture stop " + mode);
        stopped.countDown();
      }

      @Override
      public void onInfo(int code, String detail) {
        System.out.println("capture info " + code + " " + detail);
      }

      @Override
      public void onVideoDataCallback(ByteBuffer data, int w, int h, int flag, long pts) {
        System.out.println("capture frame type " + flag + ", " + data.remaining() + " bytes");
        // Sends the configured width and height rather than the w and h the capture reports.
        cloud.sendH264Data(width, height, pts, data);
        reported.incrementAndGet();
      }

      @Override
      public void onScreenshot(int result) {
      }

      @Override
      public void onAudioDataCallback(int dataType, ByteBuffer data, int format, int mask, int rate, long pts) {
      }
    });
    capture.startCapture(null);

    int fed = 0;
    int start = -1;
    // The loop runs one index past the end, so the final unit is flushed at index ==
    // stream.length. start stays -1 until the first start code, so bytes before it are never fed.
    // For example, if isHead returns 4 at index 0 and 3 at index 6 of a 10-byte stream, units
    // [0,6) and [6,10) are fed.
    for (int index = 0; index <= stream.length; index++) {
      // Tested only while at least four bytes remain from index onward.
      boolean head = index + 3 < stream.length && CodecUtils.isHead(stream, index) > 0;
      if (head || index == stream.length) {
        if (start >= 0) {
          // Each unit is fed with its own start code included.
          capture.updateVideoData(stream, start, index - start);
          fed++;
          waitFor(reported, fed);
        }
        start = index;
        if (head) {
          // Skips the rest of the start code, so its bytes are not tested again as a possible
          // head.
          index += CodecUtils.isHead(stream, index) - 1;
        }
      }
    }
    System.out.println(fed + " units fed, " + reported.get() + " frames reported");
    capture.stopCapture();
    // The result of await is ignored, so the run continues after 5 seconds even if onStop never
    // came.
    stopped.await(5, TimeUnit.SECONDS);

    System.out.println("the engine received:");
    for (api.Sent sent : api.received()) {
      System.out.println("  " + sent + (sent.data == null ? "" : ", type " + CodecUtils.getFrameType(sent.data)));
    }
    cloud.stop();
    cloud.release();
    System.out.println("stopped and released, engine initialised: " + cloud.isInitOK());
  }

  /**
   * Polls at most 500 times, 10 ms apart, which is about 5 seconds. On timeout it returns without
   * failing, so the summary line shows any shortfall.
   */
  private static void waitFor(AtomicInteger reported, int count) throws InterruptedException {
    for (int tries = 0; tries < 500 && reported.get() < count; tries++) {
      Thread.sleep(10);
    }
  }
}
