/*
 * Checks CloudMirrorImpl together with com.youme.voiceengine.api. Before each test it releases the
 * shared impl, sets a listener that logs every callback as its code plus its argument array, and
 * inits it on the app. Tests log in with a YimConfigBean from config, move peers with api.peerJoin
 * and peerLeave, and advance the main looper to reach the join timeout. They then read what the
 * impl handed over through api.received and api.settings. The last test covers the static helpers
 * of this package's CodecUtils.
 */
package com.hpplay.sdk.source.cloud.mirror.youme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.hpplay.sdk.source.common.store.Preference;
import com.youme.voiceengine.api;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CloudMirrorImpl against the engine and room server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudMirrorTest {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 1};
    /**
     * IDR uses a 3-byte start code while SPS and SLICE use 4, so both forms are exercised.
     */
    private static final byte[] IDR = {0, 0, 1, 0x65, 2};
    private static final byte[] SLICE = {0, 0, 0, 1, 0x41, 3};
    private final List<String> events = new ArrayList<>();
    /**
     * Taken through getInstance, so initSource releases it before each test instead of relying on
     * a fresh object.
     */
    private final CloudMirrorImpl impl = CloudMirrorImpl.getInstance();

    @Before
    public void initSource() {
        impl.release();
        impl.setCloudMirrorListener((code, args) -> events.add(code + " " + Arrays.toString(args)));
        impl.initSource(RuntimeEnvironment.getApplication());
    }

    private static YimConfigBean config(String room) {
        YimConfigBean bean = new YimConfigBean();
        // An empty roomID makes login return false.
        bean.roomID = room;
        bean.userID = "phone";
        bean.sampleRate = 48000;
        bean.inputWidth = 1280;
        bean.inputHeight = 720;
        return bean;
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void loginJoinsTheRoomAndTimesOutWithoutPeer() {
        assertTrue(impl.login(config("room")));
        // Init reports 1 [1, 2] and the join reports 2 [1], both before login returns.
        assertEquals(List.of("1 [1, 2]", "2 [1]"), events);
        assertTrue(impl.isInitOK());
        idle(14);
        assertEquals(2, events.size());
        idle(1);
        // With no peer, 2 [-1] appears after 15 s of looper time but not after 14.
        assertEquals("2 [-1]", events.get(2));
    }

    @Test
    public void presentPeerCancelsTimeoutAndLeavingPeerQuits() {
        impl.login(config("room"));
        assertTrue(api.peerJoin("tv"));
        // 20 s passes the 15 s limit, yet no -1 arrives because the peer joined.
        idle(20);
        assertTrue(api.peerLeave("tv"));
        // The peer leaving adds 3 [1].
        assertEquals(List.of("1 [1, 2]", "2 [1]", "3 [1]"), events);
    }

    @Test
    public void invalidConfigIsRefusedAndLaterMemberChangesIgnored() {
        impl.login(config("room"));
        events.clear();
        assertFalse(impl.login(config("")));
        assertTrue(api.peerLeave("tv"));
        // Neither the refused login nor a later peer leaving produces an event.
        assertEquals(List.of(), events);
    }

    @Test
    public void loginAfterStopJoinsAtOnceAndReleaseUninitialises() {
        impl.login(config("room"));
        impl.stop();
        idle(15);
        assertEquals(List.of("1 [1, 2]", "2 [1]"), events);
        // After stop, 15 s yields no timeout event and peers can no longer join.
        assertFalse(api.peerJoin("tv"));
        events.clear();
        assertTrue(impl.login(config("room2")));
        // A second login skips the init event and reports only 2 [1].
        assertEquals(List.of("2 [1]"), events);
        impl.release();
        idle(15);
        assertEquals(List.of("2 [1]"), events);
        // release also cancels the timeout and uninitialises, and a second release is accepted.
        assertFalse(impl.isInitOK());
        impl.release();
        events.clear();
        impl.login(config("room3"));
        // After release, login goes through init again.
        assertEquals(List.of("1 [1, 2]", "2 [1]"), events);
    }

    @Test
    public void shareBitRateOnlyWhenBothPreferencesArePositive() {
        Preference.getInstance().put("maxbitrate", 4000);
        Preference.getInstance().put("minbitrate", 0);
        impl.login(config("room"));
        // A minimum of 0 leaves the share bit rate unset even though the maximum is 4000.
        assertNull(api.settings().get("setVideoCodeBitrateForShare"));
        impl.release();
        Preference.getInstance().put("minbitrate", 1000);
        impl.login(config("room"));
        // Once both are positive the value is max/min, and the net resolution comes from
        // inputWidth and inputHeight.
        assertEquals("4000/1000", api.settings().get("setVideoCodeBitrateForShare"));
        assertEquals("1280x720", api.settings().get("setVideoNetResolutionForShare"));
        // Clears the maximum so later logins don't set a share bit rate.
        Preference.getInstance().put("maxbitrate", 0);
    }

    @Test
    public void h264SpsHeldBackAndSentBeforeEachIdrAndFramesReachTheCallback() {
        impl.login(config("room"));
        List<String> frames = new ArrayList<>();
        impl.setVideoFrameCallback((user, data, width, height, format, timestamp) ->
                frames.add(user + " " + data.length + " " + width + "x" + height + " " + format));
        int before = api.received().size();
        for (byte[] frame : new byte[][] {IDR, SLICE, SPS, IDR, SLICE, IDR}) {
            impl.sendH264Data(1280, 720, 5, ByteBuffer.wrap(frame));
        }
        List<api.Sent> sent = api.received().subList(before, api.received().size());
        // The leading IDR and SLICE go out as they are; the SPS is held, then sent before each
        // following IDR, so 6 inputs become 7 sends.
        byte[][] expected = {IDR, SLICE, SPS, IDR, SLICE, SPS, IDR};
        assertEquals(expected.length, sent.size());
        for (int index = 0; index < expected.length; index++) {
            assertArrayEquals(expected[index], sent.get(index).data);
        }
        // The first callback carries the 5-byte IDR under userID phone with format 10, and there
        // is one callback per send.
        assertEquals("phone 5 1280x720 10", frames.get(0));
        assertEquals(expected.length, frames.size());
    }

    @Test
    public void otherSendsReachTheEngineInOrder() {
        impl.login(config("room"));
        int before = api.received().size();
        impl.sendAudio(new byte[8], 4, 1, 0);
        impl.sendRGBData(new byte[16], 2, 2, 0, 2, 0);
        impl.sendTextureID(9, 2, 2, 0, 3, 0);
        impl.sendCameraRGBData(new byte[16], 2, 2, 0, 4, 0);
        impl.maskVideoByUserId("tv", true);
        impl.resetScreenSize(640, 360);
        List<String> kinds = new ArrayList<>();
        for (api.Sent sent : api.received().subList(before, api.received().size())) {
            kinds.add(sent.kind + " " + sent.format + " " + (sent.data == null ? 0 : sent.data.length));
        }
        // Audio keeps 4 of its 8 bytes, matching its second argument; screen RGB goes to share and
        // camera RGB to video, while mask and resize reach only settings.
        assertEquals(List.of("audio 0 4", "share 11 16", "texture 9 7 0", "video 11 16"), kinds);
        assertEquals(true, api.settings().get("mask tv"));
        assertEquals("640x360", api.settings().get("setVideoNetResolutionForShare"));
    }

    @Test
    public void codecUtilsFrameTypesHeadsAndLittleEndianInts() {
        assertEquals(CodecUtils.NAL_SPS, CodecUtils.getFrameType(SPS));
        assertEquals(CodecUtils.NAL_SLICE_IDR, CodecUtils.getFrameType(IDR));
        assertEquals(4, CodecUtils.isHead(SPS, 0));
        assertEquals(3, CodecUtils.isHead(IDR, 0));
        // Index 2 of SLICE holds 0, 1, 0x41, where no start code begins, so the result is -1;
        // otherwise the result is the start code's length.
        assertEquals(-1, CodecUtils.isHead(SLICE, 2));
        assertArrayEquals(new byte[] {4, 3, 2, 1}, CodecUtils.intToBytes(0x01020304));
        // 0x01020304 comes out as {4, 3, 2, 1}, and a negative value round-trips with its sign.
        assertEquals(-123456789, CodecUtils.bytesToInt(CodecUtils.intToBytes(-123456789)));
    }
}
