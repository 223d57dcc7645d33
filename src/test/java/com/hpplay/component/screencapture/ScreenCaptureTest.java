/*
 * Drives ScreenController under Robolectric. The controller tests call init, which routes every
 * listener callback into the events queue as one line of text, and next reads that queue in
 * arrival order while it advances the main looper. get and set use reflection to reach private
 * fields such as mCodecUtils, mDrawTask and mVirtualDisplay. setUp runs before each test and
 * installs the compat changes and a 1920x1080 sink, and the expected sizes depend on both.
 * projectionIntent supplies a proxied projection whose start and stop calls are kept in
 * projections and projectionStops, and tests read or fire these later. The last two tests call
 * CaptureSizeUtils and CodecUtils directly, without a controller.
 */
package com.hpplay.component.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppCompatCallbacks;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;
import android.widget.TextView;
import com.hpplay.component.common.ParamsMap;
import com.hpplay.component.common.screencupture.IScreenCaptureCallbackListener;
import com.hpplay.component.screencapture.encode.CaptureSizeUtils;
import com.hpplay.component.screencapture.encode.CodecUtils;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.w3c.dom.Element;

/** ScreenController and the encode helpers, as far as Robolectric hosts them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    /**
     * A thread-safe queue, so callbacks made on other threads and the polling test thread can
     * share it, and next can wait with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Bit rates that reach setBitrateValue of the replacement CodecUtils; it stays empty after
     * init(true), because no replacement is installed then.
     */
    private final List<Integer> appliedBitRates = new ArrayList<>();
    private final ScreenController controller = new ScreenController();
    /**
     * The callback passed to each start of a projection made by projectionIntent, in call order;
     * the last entry belongs to the live projection.
     */
    private final List<IMediaProjectionCallback> projections = new ArrayList<>();
    /**
     * Counts stop calls on any projection made by projectionIntent.
     */
    private int projectionStops;
    private final IScreenCaptureCallbackListener listener = new IScreenCaptureCallbackListener() {
        public void onStart(int mode) {
            events.add("start " + mode);
        }

        public void onStop(int mode) {
            events.add("stop " + mode);
        }

        public void onInfo(int code, String detail) {
            events.add("info " + code + " " + detail);
        }

        public void onVideoDataCallback(ByteBuffer data, int width, int height, int flag, long pts) {
            // Only the byte count, size and flag are kept, so asserts depend on the length of the
            // frame slice and its type, not on its bytes.
            events.add("video " + data.remaining() + " " + width + "x" + height + " type " + flag);
        }

        public void onScreenshot(int result) {
            events.add("screenshot " + result);
        }

        public void onAudioDataCallback(int dataType, ByteBuffer data, int format, int mask, int rate, long pts) {
            // Copying the remaining bytes moves the buffer's position, so each audio buffer is
            // read once here.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            events.add("audio " + dataType + " " + format + " " + mask + " " + rate + " " + Arrays.toString(bytes));
        }
    };

    @Before
    public void setUp() throws Exception {
        installCompatChanges();
        // The landscape 1920x1080 sink, together with the host screen of 320x470, yields expected
        // sizes such as 1072*1920 and 320*464.
        CaptureSizeUtils.setSinkSize(1920, 1080, true);
    }

    private void init(boolean externalVideo) throws Exception {
        // is_external_video picks frames pushed through updateVideoData (reported as start mode 2)
        // or frames captured from the screen (start mode 0).
        controller.init(RuntimeEnvironment.getApplication(), new ParamsMap().putParam("is_external_video", externalVideo));
        controller.setFrameCallbackListener(listener);
        // The capture path alone gets the recording CodecUtils; it is set after init, so it
        // replaces whatever init stored in mCodecUtils.
        if (!externalVideo) {
            set("mCodecUtils", new CodecUtils() {
                @Override
                public void setBitrateValue(int bitRate) {
                    appliedBitRates.add(bitRate);
                }
            });
        }
    }

    /**
     * Looks only at fields declared by the runtime class itself; a missing field becomes an
     * AssertionError, which lets the lambdas passed to await call it without a checked exception.
     */
    private static Object get(Object owner, String name) {
        try {
            Field declared = owner.getClass().getDeclaredField(name);
            declared.setAccessible(true);
            return declared.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Unlike get, this writes only fields declared by ScreenController, and only on this test's
     * controller.
     */
    private void set(String name, Object value) throws Exception {
        Field declared = ScreenController.class.getDeclaredField(name);
        declared.setAccessible(true);
        declared.set(controller, value);
    }

    /** The next event that starts with prefix, passing over others; the main looper runs while none comes. */
    private String next(String prefix) throws InterruptedException {
        // 50 tries of a 100 ms poll, each empty poll followed by 1 s of looper time; events that
        // don't match are removed, not saved for later calls, and an empty prefix matches any
        // event.
        for (int tries = 0; tries < 50; tries++) {
            String event = events.poll(100, TimeUnit.MILLISECONDS);
            if (event == null) {
                idle(1000);
            } else if (event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }

    /**
     * The host's compat view of the app, as the system gives it at bind: the projection change is
     * off when its config enables it only from a later target SDK than the manifest's.
     */
    private static void installCompatChanges() throws Exception {
        // Reads the first compat-change element of the config resource that sits beside
        // MediaProjection on the classpath.
        Element change = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(MediaProjection.class.getResourceAsStream("MediaProjection_compat_config.xml"))
                .getElementsByTagName("compat-change").item(0);
        boolean later = Integer.parseInt(change.getAttribute("enableSinceTargetSdk"))
                > RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
        AppCompatCallbacks.install(later ? new long[] {Long.parseLong(change.getAttribute("id"))} : new long[0],
                new long[0]);
    }

    /**
     * The projection token as the projection permission activity returns it. The host has no
     * projection service, so this token is the test's part of the host: it keeps the callback of
     * each projection started on it.
     */
    private Intent projectionIntent() {
        // A fresh Binder per intent, so the token of each intent is distinct and is also what the
        // proxy returns for any IBinder method.
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        projections.add((IMediaProjectionCallback) args[0]);
                    } else if (method.getName().equals("stop")) {
                        projectionStops++;
                    }
                    Class<?> type = method.getReturnType();
                    // Each call gets a value its return type accepts: the token for IBinder, true
                    // for boolean, 0 for int, else null.
                    return type == IBinder.class ? token : type == boolean.class ? true : type == int.class ? 0 : null;
                });
        // Attaching the proxy as the local interface means that turning this binder back into an
        // IMediaProjection yields the proxy itself, so its calls are recorded here.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** Runs the main looper and lets the draw thread work until done holds, for up to about 2 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 10 ms looper time plus 20 ms of real sleep; it returns whether or
        // not done holds, so callers assert afterwards.
        for (int tries = 0; tries < 100 && !done.getAsBoolean(); tries++) {
            idle(10);
            Thread.sleep(20);
        }
    }

    private void idle(int millis) {
        // idleFor moves the paused main looper's clock forward and runs the messages that fall due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void screenCaptureDrawsIntoTheProjectedDisplay() throws Exception {
        init(false);
        controller.setResolution(1920, 1080, true);
        controller.setFullScreenMode(true);
        controller.setVideoEncodeType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // In capture mode a null intent is refused; in externalVideoFramesKeepTheirType a null
        // intent is accepted.
        assertFalse(controller.startCapture(null));
        assertTrue(controller.startCapture(projectionIntent()));
        // the screen is 320x470 and upright, so full screen fills the sink upright
        assertEquals("1072*1920", controller.getResolution());
        assertEquals("start 0", next("start"));
        Object drawTask = get(controller, "mDrawTask");
        // The draw task reads from the very surface the virtual display renders into, which is how
        // projected frames reach it.
        assertSame(get(drawTask, "sourceSurface"), ((VirtualDisplay) get(controller, "mVirtualDisplay")).getSurface());
        controller.setMirrorMode("text");
        controller.setBitRate(2000000);
        controller.setFrameRate(25);
        assertEquals(2000000, controller.getBitrate());
        // getBitrate already returns the new value, but getFps still reports 59 until the deferred
        // change is applied on the main looper.
        assertEquals(59, controller.getFps());
        idle(299);
        assertEquals(59, controller.getFps());
        assertEquals(List.of(), appliedBitRates);
        // 299 ms was not enough and 600 ms in total is, so fps 25 and bit rate 2000000 reach the
        // controller together, somewhere within that window.
        idle(301);
        assertEquals(25, controller.getFps());
        assertEquals(List.of(2000000), appliedBitRates);
        // no new picture comes, yet the text mode draws the last one again each second
        long drawn = (long) get(drawTask, "mEncodeStart");
        // The roughly 2 s that await allows is longer than the redraw period, so a redraw must
        // move mEncodeStart forward.
        await(() -> (long) get(drawTask, "mEncodeStart") > drawn);
        assertTrue((long) get(drawTask, "mEncodeStart") > drawn);
        // The shot goes to the app cache; the listener must then report result 0.
        controller.screenShot(RuntimeEnvironment.getApplication().getCacheDir() + "/shot.png", 1);
        assertEquals("screenshot 0", next("screenshot"));
        assertTrue(controller.stopCapture());
        assertEquals("stop 0", next("stop"));
    }

    @Test
    public void resizeRebuildsOnlyOutsideFullScreenAndExpansion() throws Exception {
        init(false);
        // An Intent with no projection extra still starts capture, unlike null.
        assertTrue(controller.startCapture(new Intent()));
        // Without full screen, the portrait screen fits in the sink unscaled: 320 stays and 470
        // rounds down to 464.
        assertEquals("320*464", controller.getResolution());
        CaptureSizeUtils.setSinkSize(640, 360, true);
        controller.setFullScreenMode(true);
        // In full-screen mode, a new sink size followed by resize leaves the size unchanged.
        controller.resize(true);
        idle(10);
        assertEquals("320*464", controller.getResolution());
        controller.setFullScreenMode(false);
        controller.resize(true);
        idle(10);
        // Outside full screen, the 640x360 sink shrinks the portrait screen to 240*352.
        assertEquals("240*352", controller.getResolution());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller.setExpansionScreenInfo(activity, new TextView(activity));
        CaptureSizeUtils.setSinkSize(1920, 1080, true);
        // Once an expansion screen is set, resize keeps the earlier size even though the sink
        // changed.
        controller.resize(true);
        idle(10);
        assertEquals("240*352", controller.getResolution());
        controller.stopCapture();
    }

    @Test
    public void projectionStopsRebuildAtMostThreeTimes() throws Exception {
        init(false);
        assertTrue(controller.startCapture(projectionIntent()));
        assertEquals("start 0", next("start"));
        for (int stop = 1; stop <= 4; stop++) {
            Object display = get(controller, "mVirtualDisplay");
            // Fires the stop callback of the newest projection, so each round stops the one that
            // the previous rebuild made.
            projections.get(projections.size() - 1).onStop();
            // a rebuild makes a new display on a new projection; the fourth stop waits in vain for one
            await(() -> display != get(controller, "mVirtualDisplay"));
            // The expected count runs 2, 3, 4, 4 over the four stops: the first projection plus at
            // most three rebuilds.
            assertEquals(Math.min(stop, 3) + 1, projections.size());
            assertEquals(stop <= 3, display != get(controller, "mVirtualDisplay"));
            assertEquals(stop <= 3, controller.isRunning());
        }
        controller.stopCapture();
    }

    @Test
    public void projectionIsStoppedWhereItsDisplayNeedsACallbackFirst() throws Exception {
        // a host that has every projection register its callback before it makes a display
        AppCompatCallbacks.install(new long[0], new long[0]);
        // With no disabled changes, the compat change that setUp may have disabled is enabled
        // here.
        init(false);
        assertTrue(controller.startCapture(projectionIntent()));
        // The first event of any kind is waited for and then serves as the failure message.
        String first = next("");
        controller.stopCapture();
        // stopCapture must call stop on the projection exactly once.
        assertEquals(first, 1, projectionStops);
    }

    @Test
    public void externalVideoFramesKeepTheirType() throws Exception {
        init(true);
        assertTrue(controller.startCapture(null));
        assertEquals("start 2", next("start"));
        // A leading 9, then two Annex B units: indices 1 to 7 hold a 4-byte start code and header
        // 0x65; indices 8 to 13 hold a start code and header 0x41.
        byte[] frames = {9, 0, 0, 0, 1, 0x65, 1, 2, 0, 0, 0, 1, 0x41, 3};
        controller.updateVideoData(frames, 1, 7);
        controller.updateVideoData(frames, 8, 6);
        // 10 + 9 runs past the 14-byte array; only the first two video events are asserted.
        controller.updateVideoData(frames, 10, 9);
        // 0x65 & 0x1F = 5 and 0x41 & 0x1F = 1 give the reported types; pushed frames report size
        // 0x0.
        assertEquals("video 7 0x0 type 5", next("video"));
        assertEquals("video 6 0x0 type 1", next("video"));
        assertTrue(controller.stopCapture());
        assertEquals("stop 2", next("stop"));
    }

    @Test
    public void pushedAndRecordedAudioReachTheListener() throws Exception {
        init(false);
        // Switch 1 with data type 3 sends pushed PCM on to the listener as type 3.
        controller.setAudioSwitch(1, 3);
        byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // Offset 2 and length 6 select bytes 3 to 8; format 2 is ENCODING_PCM_16BIT and mask 16 is
        // CHANNEL_IN_MONO.
        controller.updatePCMData(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 8000, pcm, 2, 6);
        assertEquals("audio 3 2 16 8000 [3, 4, 5, 6, 7, 8]", next("audio"));
        controller.pauseEncoder();
        controller.updatePCMData(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 8000, pcm, 2, 6);
        // Data pushed while paused must yield no event, or the next assert would read it instead
        // of bytes 1 to 4.
        controller.resumeEncoder();
        controller.updatePCMData(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 8000, pcm, 0, 4);
        assertEquals("audio 3 2 16 8000 [1, 2, 3, 4]", next("audio"));
        // Switch 2 with type 4 takes recorded audio; only the event's head is checked: type 4,
        // format 3 (ENCODING_PCM_8BIT), mask 16 and 16000 Hz.
        controller.setAudioSwitch(2, 4);
        controller.setChannelMode(1);
        controller.setSampleRate(16000);
        controller.setEncodeFormat(AudioFormat.ENCODING_PCM_8BIT);
        assertTrue(controller.startCapture(new Intent()));
        String recorded = next("audio");
        assertTrue(recorded, recorded.startsWith("audio 4 3 16 16000 ["));
        controller.stopCapture();
    }

    @Test
    public void expansionScreenShowsTheViewAndReportsItsStop() throws Exception {
        init(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        controller.setExpansionScreenInfo(activity, view);
        assertTrue(controller.startCapture(new Intent()));
        // With an expansion screen the size follows the landscape sink, 1920 by 1080 rounded to
        // 1072, not the portrait screen.
        assertEquals("1920*1072", controller.getResolution());
        // A new display, flagged as a presentation display and then reported straight to the
        // controller's private display listener.
        int id = ShadowDisplayManager.addDisplay("w480dp-h270dp");
        DisplayManager displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        ((DisplayManager.DisplayListener) get(controller, "mScreenCastDisplayListener")).onDisplayAdded(id);
        // Adding the presentation display gives the view a parent.
        assertNotNull(view.getParent());
        controller.switchExpansionScreen(false);
        // contains rather than next, because the stop event with mode 1 must already be queued
        // when switchExpansionScreen returns.
        assertTrue(events.contains("stop 1"));
        assertEquals(null, view.getParent());
        controller.stopCapture();
    }

    @Test
    public void encodeSizeFitsTheSinkAndTheScreen() {
        // initRatio takes the portrait 320x470 host screen.
        CaptureSizeUtils.initRatio();
        assertTrue(CaptureSizeUtils.screenIsVertical());
        assertEquals("320x464", size(CaptureSizeUtils.calculationSize(false, false, "video/avc")));
        assertEquals("320x470", size(CaptureSizeUtils.calculationSize(false, false, "RGB")));
        // A true second argument swaps to landscape; a true first argument uses the sink's full
        // size in the screen's orientation.
        assertEquals("464x320", size(CaptureSizeUtils.calculationSize(false, true, "video/avc")));
        assertEquals("1072x1920", size(CaptureSizeUtils.calculationSize(true, false, "video/avc")));
        CaptureSizeUtils.setSinkSize(200, 100, true);
        // Fitting 320x470 into a height of 100 gives about 68x100, and both round down to
        // multiples of 16: 64x96.
        assertEquals("64x96", size(CaptureSizeUtils.calculationSize(false, false, "video/avc")));
        assertEquals("200x100", size(CaptureSizeUtils.calculationRotationSize(false, "RGB")));
        // The 200x100 sink turned upright is 100x200, which rounds down to 96x192.
        assertEquals("96x192", size(CaptureSizeUtils.calculationRotationSize(true, "video/avc")));
        CaptureSizeUtils.setSinkSize(100, 200, false);
        assertEquals("100x200", size(CaptureSizeUtils.calculationSize(true, false, "RGB")));
    }

    private static String size(int[] size) {
        return size[0] + "x" + size[1];
    }

    @Test
    public void outputPackingSkipsEmptyAndConfigBuffers() {
        CodecUtils codec = new CodecUtils();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {7, 0, 0, 0, 1, 0x65, 9, 9});
        // Size 0 returns -10000.
        info.set(1, 0, 0, 0);
        assertEquals(-10000, codec.packedFrameData(buffer, -1, info));
        // The codec-config flag returns -10001, even though the size is 5.
        info.set(1, 5, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        assertEquals(-10001, codec.packedFrameData(buffer, -1, info));
        // Offset 1 and size 6 cover bytes 0,0,0,1,0x65,9; the buffer ends up positioned at 1 with
        // 6 bytes left.
        info.set(1, 6, 0, 0);
        assertEquals(6, codec.packedFrameData(buffer, -1, info));
        assertEquals(1, buffer.position());
        assertEquals(6, buffer.remaining());
        // Flag 5 is 0x65 & 0x1F, taken from the packed unit's header.
        assertEquals(5, codec.getFlag());
        MediaFormat format = new MediaFormat();
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 1}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68}));
        ByteBuffer config = codec.packedframeInfoData(format);
        // csd-0 (6 bytes) followed by csd-1 (5 bytes) gives 11 bytes, with csd-1's header 0x68
        // last at index 10; the flag then becomes 7.
        assertEquals(11, config.remaining());
        assertEquals(0x68, config.get(10));
        assertEquals(7, codec.getFlag());
    }
}
