/*
 * Drives LiveActivity under Robolectric against a local CameraServer sending 1024 by 768 frames,
 * which setUp starts and tearDown closes around every test. The helpers chain: start builds the
 * activity with the extras it reads, seeded waits for the recorder's frame rate, record clicks
 * through to a running recording, and videoLandsSince polls the video folder for a fresh .MP4.
 * Private fields such as recorder and the timers are read by reflection. Two tests call
 * VideoRecorder directly on clips made by the machine's ffmpeg, so ffmpeg and ffprobe must be on
 * the path. Most checks wait with timeouts, since frames and files appear after the triggering
 * call returns.
 */
package com.evnotor.evnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnotor.evnotor.usb.R;
import com.evnotor.media.MediaUtils;
import com.evnotor.recorder.CameraView;
import com.evnotor.recorder.VideoRecorder;
import com.evnotor.stubs.CameraServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * A new server per test; recordingIsSavedAfterTheStreamStops closes it mid-test, and tearDown
     * then closes it a second time.
     */
    private CameraServer camera;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // The 1024 width is what seeded relies on for its 8 fps check, and what the stream and
        // photo tests read back from the bitmap and the JPEG.
        camera = new CameraServer(1024, 768);
    }

    @After
    public void tearDown() throws Exception {
        camera.close();
    }

    /**
     * setup runs create, start and resume, so the stream is already being opened on return; the
     * controller is returned so a test can drive pause, stop and destroy later.
     */
    private static ActivityController<LiveActivity> start(String url) {
        Intent intent = new Intent().putExtra("INTENT_EXTRA_URL", url)
                .putExtra("INTENT_EXTRA_NAME", "WiFi Evnotor").putExtra("language", "简体中文");
        return Robolectric.buildActivity(LiveActivity.class, intent).setup();
    }

    /**
     * Only direct children of frameLayout are searched; with no CameraView among them the result
     * is null.
     */
    private static CameraView cameraView(Activity live) {
        ViewGroup frame = live.findViewById(R.id.frameLayout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof CameraView) {
                return (CameraView) frame.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for the stream's first frame to seed the recorder (1024 wide: 8 fps). */
    private static boolean seeded(LiveActivity live) throws InterruptedException {
        // recorder is private, so it is read by reflection; waitFor keeps checking getFrameRate
        // until it reports 8 or 5000 ms pass.
        VideoRecorder recorder = ReflectionHelpers.getField(live, "recorder");
        return Host.waitFor(() -> recorder.getFrameRate() == 8, 5000);
    }

    /**
     * Keeps the non-empty file with the given suffix and the highest modified time; with >= a
     * later file in listing order wins a tie, so with times 5, 7, 7 the second 7 is returned. The
     * suffix match is case-sensitive, so .MP4 and .mp4 differ, and a missing folder gives null.
     */
    private static File newest(String dir, String extension) {
        File found = null;
        File[] files = new File(dir).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().endsWith(extension) && file.length() > 0 && (found == null || file.lastModified() >= found.lastModified())) {
                found = file;
            }
        }
        return found;
    }

    /** Seeds the recorder, switches to video and checks record; returns once 00:00:02 shows. */
    private static CheckBox record(LiveActivity live) throws InterruptedException {
        // Seeding comes first: the refused-stream test shows record does not stay checked when no
        // frame has arrived.
        assertTrue(seeded(live));
        live.findViewById(R.id.state_record).performClick();
        CheckBox record = live.findViewById(R.id.button_record);
        assertEquals(View.VISIBLE, record.getVisibility());
        // setChecked fires the checkbox's change listener just as a tap would.
        record.setChecked(true);
        TextView time = live.findViewById(R.id.record_time);
        // Waiting for 00:00:02 guarantees about two seconds of frames before the caller stops; at
        // 8 fps that is around 16 frames.
        assertTrue(Host.waitFor(() -> time.getText().toString().equals("00:00:02"), 5000));
        return record;
    }

    /** Waits for an .MP4 written since the given time to land in the video folder. */
    private static boolean videoLandsSince(long since) throws InterruptedException {
        // The 20 s limit leaves room for ffmpeg to join the frames; the 1000 ms slack covers file
        // systems that keep modified times only to the whole second, where a file written just
        // after since can read up to a second earlier.
        return Host.waitFor(() -> {
            File mp4 = newest(MediaUtils.VIDEO_DIR, ".MP4");
            return mp4 != null && mp4.lastModified() >= since - 1000;
        }, 20000);
    }

    /** Runs a tool of the machine's ffmpeg; returns what it printed. */
    private static String run(String... command) throws Exception {
        // Merging stderr into stdout makes ffmpeg's error text the assertion message, and reading
        // all output before waitFor keeps the process from stalling on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /**
     * Makes two half-second blue 64x48 clips at 20 fps, 1.avi and 2.avi, in temp/video under the
     * video folder's parent, where the recorder tests below look for segments; -y overwrites
     * leftovers from an earlier run.
     */
    private static File encodedSegments() throws Exception {
        File segments = new File(new File(MediaUtils.VIDEO_DIR).getParentFile(), "temp/video");
        segments.mkdirs();
        for (String name : new String[] { "1.avi", "2.avi" }) {
            run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=blue:s=64x48:d=0.5", "-r", "20", new File(segments, name).getPath());
        }
        return segments;
    }

    /** The stream plays and its first frame sets the recorder's frame rate (1024 wide: 8 fps). */
    @Test
    public void playsStreamAndSeedsRecorder() throws Exception {
        LiveActivity live = start(camera.streamUrl()).get();
        CameraView view = cameraView(live);
        // Playback must start, then the first frame must reach the recorder, and the decoded
        // bitmap must keep the server's 1024 width.
        assertTrue(Host.waitFor(view::isPlaying, 5000));
        assertTrue(seeded(live));
        assertEquals(1024, view.getBitmap().getWidth());
    }

    /** The photo button writes the frame as a JPEG and the thumbnail shows it. */
    @Test
    public void photoWritesJpegAndThumbnail() throws Exception {
        // a folder filled before, many of its files sharing a time
        new File(MediaUtils.PICTURE_DIR).mkdirs();
        // 63 one-byte files share only three modified times, since i % 3 gives 0, 1 or 2 seconds
        // past the fixed base, so there are many ties; one byte keeps newest from skipping them as
        // empty.
        for (int i = 0; i < 63; i++) {
            File old = new File(MediaUtils.PICTURE_DIR, "old" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(old)) {
                out.write(1);
            }
            old.setLastModified(1_000_000_000_000L + i % 3 * 1000);
        }
        LiveActivity live = start(camera.streamUrl()).get();
        assertTrue(Host.waitFor(cameraView(live)::isPlaying, 5000));
        live.findViewById(R.id.button_photo).performClick();
        // Runs the tasks waiting on the main looper so whatever the click queued there finishes
        // before the checks.
        shadowOf(live.getMainLooper()).idle();
        // The photo is written now, later than the fixed base given to the old files, so it comes
        // out newest despite their ties.
        File photo = newest(MediaUtils.PICTURE_DIR, ".jpg");
        assertNotNull(photo);
        // Both sides are checked, so the saved photo has the full 1024x768 frame size.
        assertEquals(1024, ImageIO.read(photo).getWidth());
        assertEquals(768, ImageIO.read(photo).getHeight());
        // The thumbnail counts as shown when button_preview's background has become a
        // BitmapDrawable.
        assertTrue(live.findViewById(R.id.button_preview).getBackground() instanceof BitmapDrawable);
    }

    /** Recording in video mode counts time, saves frames, and ffmpeg leaves an .MP4. */
    @Test
    public void recordingLeavesMp4() throws Exception {
        LiveActivity live = start(camera.streamUrl()).get();
        // Taken before recording so videoLandsSince accepts only an MP4 written during this test.
        long started = System.currentTimeMillis();
        CheckBox record = record(live);
        // Segment work lives in temp under the video folder's parent: temp0 holds the first
        // segment's JPEGs and video the encoded segments; at this point either may exist.
        File frames = new File(new File(MediaUtils.VIDEO_DIR).getParentFile(), "temp");
        assertTrue(new File(frames, "video").isDirectory() || new File(frames, "temp0").isDirectory());
        // the first segment holds its frames as 00001 to 00014
        assertTrue(new File(frames, "temp0/00001.jpg").exists());
        // By 00:00:02 at 8 fps about 16 frames exist, so frames after the 14th must have gone past
        // temp0 rather than into it.
        assertFalse(new File(frames, "temp0/00015.jpg").exists());
        record.setChecked(false);
        // Unchecking ends the recording; the .MP4 then has up to 20 s to appear.
        assertTrue(videoLandsSince(started));
        // the frames and segments are cleared once the video is joined
        assertTrue(Host.waitFor(() -> !frames.exists(), 5000));
    }

    /** A recording is saved when record is unchecked after the stream has stopped. */
    @Test
    public void recordingIsSavedAfterTheStreamStops() throws Exception {
        LiveActivity live = start(camera.streamUrl()).get();
        long started = System.currentTimeMillis();
        CheckBox record = record(live);
        // Stops the stream while the recording is still running.
        camera.close();
        // Waiting until the view stops playing makes the save below run with no stream at all.
        assertTrue(Host.waitFor(() -> !cameraView(live).isPlaying(), 5000));
        record.setChecked(false);
        assertTrue(videoLandsSince(started));
    }

    /** Closing the live view while recording saves the video and ends playback and timers. */
    @Test
    public void closingWhileRecordingSavesTheVideo() throws Exception {
        ActivityController<LiveActivity> controller = start(camera.streamUrl());
        LiveActivity live = controller.get();
        long started = System.currentTimeMillis();
        record(live);
        // Walks the whole shutdown while record is still checked, without unchecking it first.
        controller.pause().stop().destroy();
        assertFalse(cameraView(live).isPlaying());
        // Timer.schedule throws IllegalStateException once a Timer is cancelled, so a throw for
        // both fields shows that destroy cancelled each of them.
        for (String name : new String[] { "recordTimer", "keepAliveTimer" }) {
            Timer timer = ReflectionHelpers.getField(live, name);
            assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 1));
        }
        // The video still lands after destroy, so saving does not need the activity to stay alive.
        assertTrue(videoLandsSince(started));
    }

    /** The 30 s merge joins the encoded segments into one file and drops them. */
    @Test
    public void segmentMergeKeepsTheVideo() throws Exception {
        File segments = encodedSegments();
        // The second argument is false here; recordingWithSoundKeepsIt passes true and gets sound
        // muxed in.
        VideoRecorder recorder = new VideoRecorder("/Evnotor", false);
        // SegmentMerger is an inner class, so it is created on the recorder instance and run
        // directly on this thread.
        recorder.new SegmentMerger().run();
        File[] left = segments.listFiles();
        // The two clips collapse into a single non-empty file named eight digits, underscore, six
        // digits, .avi.
        assertEquals(1, left.length);
        assertTrue(left[0].getName().matches("\\d{8}_\\d{6}\\.avi") && left[0].length() > 0);

        // the merged file first, then the segments by number, whatever order the folder gives
        List<Integer> numbers = new ArrayList<>();
        // 40 segments are created in a shuffled order; the fixed seed 7 gives the same order every
        // run, and text order would differ from the expected one, as 10.avi sorts before 2.avi by
        // name but must come after 9.avi.
        for (int i = 1; i <= 40; i++) {
            numbers.add(i);
        }
        Collections.shuffle(numbers, new Random(7));
        for (int number : numbers) {
            new File(segments, number + ".avi").createNewFile();
        }
        // The list comes back as paths joined by |; index 0 must be the merged file and indexes 1
        // to 40 the segments in numeric order.
        String[] joined = recorder.listFrameFiles().split("\\|");
        assertEquals(left[0].getName(), new File(joined[0]).getName());
        for (int i = 1; i <= 40; i++) {
            assertEquals(i + ".avi", new File(joined[i]).getName());
        }
    }

    /** With sound, stopping joins the segments and muxes them with the recorded sound. */
    @Test
    public void recordingWithSoundKeepsIt() throws Exception {
        // encodedSegments gives root/temp/video, so two parents up is the root that also holds
        // audio.
        File root = encodedSegments().getParentFile().getParentFile();
        new File(root, "audio").mkdirs();
        // Created here because no recording ran in this test to make the output folder.
        new File(MediaUtils.VIDEO_DIR).mkdirs();
        // the sound that the phone's recorder leaves
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=d=1", "-c:a", "aac", "-f", "adts", new File(root, "audio/temp.aac").getPath());
        // stopRecording is called without a start; with true as the second argument it joins
        // temp/video and muxes in audio/temp.aac.
        VideoRecorder recorder = new VideoRecorder("/Evnotor", true);
        recorder.stopRecording();
        // The whole temp folder going away marks the end of the join and mux.
        assertTrue(Host.waitFor(() -> !new File(root, "temp").exists(), 10000));
        // ffprobe prints one codec_type line per stream, so the output must have exactly one video
        // stream followed by one audio stream.
        assertEquals("video\naudio\n", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                recorder.getOutputPath()));
    }

    /** Rotate, brightness, settings, help, gallery and the tap that hides the controls. */
    @Test
    public void controlsWork() throws Exception {
        ActivityController<LiveActivity> controller = start(camera.streamUrl());
        LiveActivity live = controller.get();
        CameraView view = cameraView(live);
        assertTrue(Host.waitFor(view::isPlaying, 5000));

        live.findViewById(R.id.button_rotate).performClick();
        // A 90 degree turn swaps the sides, so the bitmap width goes from 1024 to 768.
        assertTrue(Host.waitFor(() -> view.getBitmap().getWidth() == 768, 3000));

        live.findViewById(R.id.button_brightness).performClick();
        SeekBar brightness = live.findViewById(R.id.brightness);
        assertEquals(View.VISIBLE, brightness.getVisibility());
        // Progress 70 becomes window brightness 0.7 and is saved; the second activity reads the
        // saved value at creation and applies 0.7 too.
        brightness.setProgress(70);
        assertEquals(0.7f, live.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(70, MediaUtils.getSavedBrightness(live));
        LiveActivity second = start(camera.streamUrl()).get();
        assertEquals(0.7f, second.getWindow().getAttributes().screenBrightness, 0.001f);

        live.findViewById(R.id.button_setting).performClick();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the settings list is picked and confirmed with OK; the saved resolution then
        // reads 1024*768.
        shadowOf(settings).clickOnItem(2);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(live.getMainLooper()).idle();
        assertEquals("1024*768", MediaUtils.getSavedResolution(live));

        live.findViewById(R.id.button_help).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.screenText(about.getWindow().getDecorView()).contains("Version 1.0"));

        live.findViewById(R.id.button_preview).performClick();
        // The preview button starts a view intent, read from the activity's queue of started
        // intents.
        assertEquals(Intent.ACTION_VIEW, shadowOf(live).getNextStartedActivity().getAction());

        View controls = live.findViewById(R.id.activity_live);
        long now = SystemClock.uptimeMillis();
        // Two identical taps: the first hides the controls layer and the second shows it again, so
        // a tap toggles it.
        live.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.INVISIBLE, controls.getVisibility());
        live.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    /** A picked photo opens a viewer through the FileProvider; another type opens nothing. */
    @Test
    public void pickedPhotoOpensViewer() throws Exception {
        LiveActivity live = start(camera.streamUrl()).get();
        // Drains any intent queued during start so the next read sees only the viewer.
        shadowOf(live).getNextStartedActivity();
        File photo = new File(MediaUtils.PICTURE_DIR, "picked.jpg");
        // An empty file is enough, since only its path and .jpg name matter to the result.
        new FileOutputStream(photo).close();
        live.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent viewer = shadowOf(live).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("com.evnotor.evnotor.wifi.fileprovider", viewer.getData().getAuthority());
        assertEquals("image/*", viewer.getType());

        // This .png path is never created and the result starts nothing.
        live.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(MediaUtils.PICTURE_DIR, "x.png"))));
        assertNull(shadowOf(live).getNextStartedActivity());
    }

    /** A refused stream gives no frame, and record refuses to start. */
    @Test
    public void refusedStreamGivesNoFrameAndNoRecording() throws Exception {
        // Port 0 gets a free port, and closing the socket leaves nothing listening there, so
        // connecting is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LiveActivity live = start("http://127.0.0.1:" + closedPort + "/?action=stream").get();
        // Advances main-looper time by a second and then real time by half a second, giving both
        // scheduled and background work a chance to fail the connection.
        shadowOf(live.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        assertFalse(cameraView(live).isPlaying());
        assertNull(cameraView(live).getBitmap());
        live.findViewById(R.id.state_record).performClick();
        CheckBox record = live.findViewById(R.id.button_record);
        // With no frame the recorder is not seeded, and the checkbox reads unchecked right after
        // being set.
        record.setChecked(true);
        assertFalse(record.isChecked());
    }
}
