/*
 * Shows a live camera stream full screen, with an overlay of controls for photos, video recording,
 * rotation, pinch zoom and screen brightness. onCreate builds the views and the stream view. When
 * the launching intent names a stream and a camera, it also points the view at the stream, creates
 * the recorder and starts two timers: one polls for a first frame and one sends a periodic
 * keep-alive message. Background Timer threads never touch views themselves; they post to Handlers
 * created on the main thread. While recording, one timer drives the on-screen clock and another
 * feeds frames to the recorder until stopRecording cancels it. After a photo or a recording,
 * previewHandler rescans the media folders and refreshes the preview thumbnail.
 */
package com.evnotor.evnotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evnotor.evnotor.usb.R;
import com.evnotor.recorder.CameraView;
import com.evnotor.recorder.StreamSource;
import com.evnotor.recorder.VideoRecorder;
import com.evnotor.media.ThumbnailLoader;
import com.evnotor.media.Logger;
import com.evnotor.media.MediaUtils;
import com.evnotor.widget.AboutDialog;
import com.evnotor.widget.ScaleGestureHandler;
import com.evnotor.widget.ResolutionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class LiveActivity extends Activity {

    /**
     * Filled from the launching intent in initViews; all of these stay null when the URL or name
     * extra is missing.
     */
    private String streamUrl;
    private String cameraName;
    private String ssid;
    /**
     * The camera name with spaces turned into dashes, e.g. "Front Cam" becomes "Front-Cam".
     */
    private String fileNamePrefix;
    private boolean hasAudio;

    private View recordTitle;
    private TextView recordTime;
    private View toolBar;
    private Button helpButton;
    private Button rotateButton;
    private Button brightnessButton;
    private Button whiteBalanceButton;
    private Button settingsButton;
    private View bottomBar;
    private Button previewButton;
    private Button photoButton;
    private CheckBox recordButton;
    private Switch switchButton;
    private ImageView statePhoto;
    private ImageView stateRecord;
    private SeekBar brightnessBar;
    private CameraView cameraView;
    private FrameLayout cameraContainer;

    private StreamSource source = null;
    /**
     * Whether the overlay of controls is showing; every touch-down flips it, and a two-finger move
     * clears it.
     */
    private boolean controlsVisible = true;
    private ScaleGestureHandler zoomListener = new ScaleGestureHandler();
    private ScaleGestureDetector scaleDetector;
    private SharedPreferences prefs;
    private boolean enabled = true;
    private View liveRoot;
    /**
     * Set by takePhoto, by stopRecording (video) or by a file picked through onActivityResult, and
     * opened by openImage/openVideo.
     */
    private String lastImagePath = "";
    private String lastVideoPath = "";

    /**
     * Created only when the intent carries both the URL and the name extra, so it is null
     * otherwise.
     */
    private VideoRecorder recorder;
    private Timer recordTimer = null;
    /**
     * Incremented on the record timer's thread and read on the main thread; volatile makes each
     * new count visible to the handler.
     */
    private volatile long elapsedSeconds = 0;   // 已录像的秒数
    /**
     * Created on the main thread, so it updates the clock text there even though the tick comes
     * from a Timer thread. Example: 3725 seconds gives 1 hour, (3725 % 3600) / 60 = 2 minutes and
     * 3725 % 60 = 5 seconds, shown as "01:02:05".
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // One read of the shared counter, so all three parts come from the same value
                    // even if the timer ticks meanwhile.
                    long elapsed = elapsedSeconds;
                    long hours = elapsed / 3600;
                    long minutes = (elapsed % 3600) / 60;
                    long seconds = (elapsed % 60);

                    String timeString = String.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds);
                    recordTime.setText(timeString);
                }
                break;
            }
        }
    };

    /**
     * Reapplies the stored brightness each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo("LiveActivity", "onResume");
        MediaUtils.applySavedBrightness(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logInfo("LiveActivity", "onStart");
    }

    /**
     * Stops and then restarts playback, so the stream reconnects when the screen comes back after
     * being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logInfo("LiveActivity", "onRestart");
        try {
            if (cameraView != null) {
                cameraView.stopPlayback();
                cameraView.startPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logInfo("LiveActivity", "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logInfo("LiveActivity", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logInfo("LiveActivity", "onDestroy");
        // A running recording is finished and saved; the timers and playback end with the screen.
        if (recorder != null && recorder.isRecording()) {
            stopRecording();
        }
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        if (snapshotTimer != null) {
            snapshotTimer.cancel();
        }
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        }
        // cameraView is created in initViews during onCreate, so it is set here.
        cameraView.stopPlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The layout must be set before initViews, which looks up its views. The binary copy runs
     * after the storage permission request, without waiting for the answer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.setDebugEnabled(true);
        Logger.logInfo("LiveActivity", "onCreate");

        setContentView(R.layout.activity_live);
        initViews();

        MediaUtils.requestStoragePermission(this);
        copyFfmpeg();
    }

    /**
     * copy  ffmpeg to the target folder
     */
    private void copyFfmpeg() {
        // When the app's files directory does not exist, nothing is copied.
        String dstPath = getApplicationContext().getFilesDir().getAbsolutePath();
        File file = new File(dstPath);
        if (!file.exists()) {
            return;
        }
        // The binary goes next to the files directory, not inside it. An existing file is never
        // overwritten; a failed copy leaves none.
        String targetPath = file.getParentFile().getAbsolutePath() + "/ffmpeg";
        File targetFile = new File(targetPath);
        if (targetFile.exists()) {
            return;
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = this.getAssets().open("ffmpeg");
            out = new FileOutputStream(targetFile);
            byte buffer[] = new byte[1024];
            int readLen = 0;
            while ((readLen = in.read(buffer)) != -1) {
                out.write(buffer, 0, readLen);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written binary is removed, so the next start copies it again.
            targetFile.delete();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initViews() {
        recordTitle = findViewById(R.id.record_title);
        recordTime = findViewById(R.id.record_time);

        toolBar = findViewById(R.id.tool_bar);
        helpButton = findViewById(R.id.button_help);
        rotateButton = findViewById(R.id.button_rotate);
        brightnessButton = findViewById(R.id.button_brightness);
        whiteBalanceButton = findViewById(R.id.button_wb);
        settingsButton = findViewById(R.id.button_setting);

        brightnessBar = findViewById(R.id.brightness);
        brightnessBar.setProgress(0);
        brightnessBar.setOnSeekBarChangeListener(brightnessListener);

        bottomBar = findViewById(R.id.bottom_bar);
        previewButton = findViewById(R.id.button_preview);
        photoButton = findViewById(R.id.button_photo);
        recordButton = findViewById(R.id.button_record);
        switchButton = findViewById(R.id.button_switch);
        statePhoto = findViewById(R.id.state_photo);
        stateRecord = findViewById(R.id.state_record);

        // Giving the bars a click listener makes them clickable, so taps on them are consumed
        // there and do not reach onTouchEvent, which would otherwise toggle the overlay.
        toolBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutDialog dialog = new AboutDialog(LiveActivity.this);
                dialog.show();
            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraView.rotate(90);
            }
        });

        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the bar to the stored value before toggling it. setProgress reaches
                // brightnessListener, which applies that value to the screen again.
                int brightness = MediaUtils.getSavedBrightness(LiveActivity.this);
                brightnessBar.setProgress(brightness);
                if (brightnessBar.getVisibility() == View.VISIBLE) {
                    hideBrightnessBar();
                } else {
                    brightnessBar.setVisibility(View.VISIBLE);
                }
            }
        });

        whiteBalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResolutionDialog.showResolutionDialog(LiveActivity.this);
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivity(intent);
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        // Checking starts the clock and the recorder; unchecking stops and saves the recording and
        // ends the clock.
        recordButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Unchecking below fires this listener again with the button unchecked. Since nothing
                // was started, the else branch then only hides the title.
                if (recordButton.isChecked()) {

                    // With no playing stream there is nothing to record, so the button is turned
                    // back off.
                    if (!cameraView.isPlaying()) {
                        recordButton.setChecked(false);
                        return;
                    }

                    recordTitle.setVisibility(View.VISIBLE);

                    elapsedSeconds = 0;
                    recordTime.setText("00:00:00");

                    // Cancels any earlier clock, so only one task counts the seconds.
                    if (recordTimer != null) {
                        recordTimer.cancel();
                        recordTimer = null;
                    }

                    // The first tick comes after one second, so the clock shows 00:00:01 one
                    // second after the start.
                    recordTimer = new Timer();
                    recordTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            elapsedSeconds++;
                            timeHandler.sendEmptyMessage(0);
                        }
                    }, 1000, 1000);

                    // The frame feeder starts together with the recorder, so frameTimer exists for
                    // stopRecording.
                    if (!recorder.isRecording()) {
                        recorder.startRecording();
                        new FrameWriterThread().start();
                    }

                } else {
                    recordTitle.setVisibility(View.GONE);

                    // Also when the stream has stopped meanwhile, the recording is finished and
                    // saved.
                    if (recorder != null && recorder.isRecording()) {
                        stopRecording();
                        // Message 1 rescans the media folders and refreshes the thumbnail, so the
                        // new video shows up.
                        previewHandler.sendEmptyMessage(1);
                    }
                    if (recordTimer != null) {
                        recordTimer.cancel();
                        recordTimer = null;
                    }
                }


            }
        });

        // Unchecked means photo mode: the record button is hidden and a running recording is
        // stopped through its own listener. Checked means record mode: the photo button is hidden
        // instead.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!switchButton.isChecked()) {
                    photoButton.setVisibility(View.VISIBLE);
                    recordButton.setChecked(false);
                    recordButton.setVisibility(View.GONE);
                } else {
                    photoButton.setVisibility(View.GONE);
                    recordButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // The two state icons set the switch directly. CompoundButton only calls the listener when
        // the state actually changes, so tapping the icon for the current mode does nothing.
        statePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchButton.setChecked(false);
            }
        });
        stateRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchButton.setChecked(true);
            }
        });


        // Create objects
        source = new StreamSource();
        cameraView = new CameraView(this, source);
        // Configure camera view
        cameraView.setDisplayMode(CameraView.DISPLAY_MODE_FIT);
        cameraView.setOverlayBackgroundColor(Color.BLACK);

        // The stream view fills the container and is centred in it.
        cameraContainer = findViewById(R.id.frameLayout);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        cameraContainer.addView(cameraView, lp);

        liveRoot = findViewById(R.id.activity_live);
        // Puts the control overlay above the stream view that was just added.
        liveRoot.bringToFront();

        controlsVisible = true;
        // The same preferences store supplies each camera's ssid under the key "<name>_ssid".
        prefs = getSharedPreferences("cameras_list", Context.MODE_PRIVATE);
        Intent intent = getIntent();

        // Without both extras no stream is set and no recorder or timers are made; zoom and the
        // thumbnail are still set up.
        if (intent != null && intent.hasExtra("INTENT_EXTRA_URL")
                && intent.hasExtra("INTENT_EXTRA_NAME")) {
            streamUrl = intent.getStringExtra("INTENT_EXTRA_URL");
            cameraName = intent.getStringExtra("INTENT_EXTRA_NAME");
            ssid = prefs.getString(cameraName + "_ssid", "");
            Logger.logError("Camera", "ssid=" + ssid);
            fileNamePrefix = cameraName.replace(" ", "-");
            hasAudio = intent.getBooleanExtra("hasAudio", false);

            // 设置语言
            String language = intent.getStringExtra("language");
            // Applies the locale named by the "language" extra.
            MediaUtils.setAppLocale(LiveActivity.this, language);
            // Built with a fixed folder name and the intent's audio flag.
            recorder = new VideoRecorder("/Evnotor", hasAudio);
            cameraView.setSource(streamUrl);
            // Sends a message every 10 seconds until onDestroy cancels keepAliveTimer.
            startKeepAlive();
            // 每隔 100 毫秒尝试获取一帧图像，最多 99 次
            snapshotTimer = new Timer();
            TimerTask snapshotTask = new TimerTask() {

                // Per-task counter, touched only on the snapshot timer's thread.
                int count = 0;

                @Override
                public void run() {
                    count++;
                    Message m = new Message();
                    // 从摄像头保存最后的帧
                    Bitmap bitmap = cameraView.getBitmap();
                    if (null != bitmap) {
                        // 传递给图像处理器
                        recorder.updateFrame(bitmap);
                        // A task can cancel its own Timer; the current run finishes, then no more
                        // runs happen. snapshotTimer is assigned before schedule, so it is set by
                        // the time this runs.
                        snapshotTimer.cancel();
                        m.what = MSG_ENABLE_BUTTONS;
                        messageHandler.sendMessage(m);
                    } else if (count == 99) {
                        snapshotTimer.cancel();
                        m.what = MSG_CONNECTION_FAILED;
                        messageHandler.sendMessage(m);
                    }
                }
            };
            snapshotTimer.schedule(snapshotTask, 0, 100);
        }

        // Created after cameraView because it uses that view's context; zoom gestures resize the
        // camera view.
        scaleDetector = new ScaleGestureDetector(cameraView.getContext(),
                zoomListener);
        zoomListener.setTarget(cameraView);
        zoomListener.setResizeEnabled(true);

        //扫描图片目录
        scanMedia();
        //加载缩略图
        Bitmap thumbnailBitmap = ThumbnailLoader.loadThumbnail();
        if (null != thumbnailBitmap) {
            previewButton.setBackground(new BitmapDrawable(thumbnailBitmap));
        }

    }

    /**
     * 手动刷新系统媒体库
     */
    public void scanMedia() {
        Uri uri = Uri.parse("file://" + MediaUtils.PICTURE_DIR);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(scanFileIntent);
    }

    /**
     * Every progress change, including setProgress from code (fromUser false), is applied to the
     * screen. The setProgress(0) in initViews runs before this listener is attached, so it changes
     * nothing.
     */
    SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Logger.logInfo("LiveActivity", "onProgressChanged");
            MediaUtils.setScreenBrightness(LiveActivity.this, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Logger.logInfo("LiveActivity", "onStartTrackingTouch");
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Logger.logInfo("LiveActivity", "onStopTrackingTouch");
        }
    };

    private void hideBrightnessBar() {
        brightnessBar.setVisibility(View.GONE);
    }

    private Timer snapshotTimer;
    private Timer keepAliveTimer;
    /**
     * Set inside FrameWriterThread and cancelled by stopRecording; package-visible so the inner
     * thread and stopRecording share it.
     */
    Timer frameTimer;
    private static final int MSG_ENABLE_BUTTONS = 1;
    private static final int MSG_CONNECTION_FAILED = 2;
    private static final int MSG_KEEP_ALIVE = 4;

    /**
     * The thread only creates and schedules frameTimer and then ends; the frames are taken on the
     * timer's own thread.
     */
    public class FrameWriterThread extends Thread {

        @Override
        public void run() {
            // 帧采样器固定频率
            frameTimer = new Timer();
            // The first frame comes after 100 ms, then one frame every 1000 / frame rate
            // milliseconds, rounded down: 25 fps gives 40 ms and 30 fps gives 33 ms.
            frameTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 从摄像头保存最后的帧
                    Bitmap bitmap = cameraView.getBitmap();
                    // 传递给图像处理器
                    recorder.setFrame(bitmap);
                }
            }, 100, 1000 / recorder.getFrameRate());
        }
    }

    /**
     * Must only be called while a recording runs, since frameTimer is created when recording
     * starts. The frame feed is cancelled before the recorder stops, and the output path is then
     * kept for openVideo.
     */
    public void stopRecording() {
        frameTimer.cancel();
        recorder.stopRecording();
        lastVideoPath = recorder.getOutputPath();
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }
        }
    };

    /**
     * Message 1 rescans both the picture and the video folders so new files reach the gallery,
     * then shows the newest thumbnail on the preview button.
     */
    public Handler previewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // 刷新媒体库
                    MediaUtils.scanMediaFile(LiveActivity.this, MediaUtils.PICTURE_DIR);
                    MediaUtils.scanMediaFile(LiveActivity.this, MediaUtils.VIDEO_DIR);
                    Bitmap bitmap = ThumbnailLoader.loadThumbnail();
                    if (bitmap != null) {
                        previewButton.setBackground(new BitmapDrawable(bitmap));
                    }
                    break;
                }
            }
        }
    };

    /**
     * The only request code whose results onActivityResult handles.
     */
    int requestCode = 1;

    /**
     * Handles only a successful result for requestCode 1. A null path or an unknown extension
     * opens nothing, and super is called once on every path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            String path = MediaUtils.getPathFromUri(this, data.getData());
            if (null == path) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            // Only the exact endings ".jpg"/".JPG" and ".mp4"/".MP4" match; e.g. ".Jpg" opens
            // nothing.
            if (path.endsWith(".jpg") || path.endsWith(".JPG")) {
                lastImagePath = path;
                openImage();
            } else if (path.endsWith(".MP4") || path.endsWith(".mp4")) {
                lastVideoPath = path;
                openVideo();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On API 22 and above the file is shared as a content URI from FileProvider with a read grant;
     * below that, a plain file URI is used. Errors such as a path outside the provider's roots or
     * no viewer app are caught and printed.
     */
    private void openVideo() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 22) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(this, "com.evnotor.evnotor.wifi.fileprovider", new File(lastVideoPath));
                intent.setDataAndType(uri, "video/*");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(lastVideoPath)), "video/*");
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as openVideo but for lastImagePath with an image MIME type.
     */
    private void openImage() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 22) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(this, "com.evnotor.evnotor.wifi.fileprovider", new File(lastImagePath));
                intent.setDataAndType(uri, "image/*");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(lastImagePath)), "image/*");
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The message is queued on the main thread, so the rescan and thumbnail refresh run after this
     * click handler returns.
     */
    private void takePhoto() {
        lastImagePath = cameraView.takeSnapshot();
        previewHandler.sendEmptyMessage(1);
    }

    Point origin = new Point(0, 0);
    float scale = 0f;

    /**
     * Each touch-down toggles the overlay: hiding it puts the stream view in front and closes the
     * brightness bar, showing it puts the overlay back on top. Every event is also handed to the
     * scale detector, whose result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (controlsVisible) {
                cameraView.bringToFront();
                hideBrightnessBar();
                liveRoot.setVisibility(View.INVISIBLE);
            } else {
                liveRoot.setVisibility(View.VISIBLE);
                liveRoot.bringToFront();
            }
            controlsVisible = !controlsVisible;
        }

        if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {
        }
        if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
        }
        // A move with two or more pointers hides the overlay, so it stays out of the way during a
        // pinch.
        if (event.getPointerCount() >= 2) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                liveRoot.setVisibility(View.INVISIBLE);
                cameraView.bringToFront();
                controlsVisible = false;
            }
        }

        return scaleDetector.onTouchEvent(event);
    }


    /**
     * 启动一个固定间隔的定时器，每 10 秒发送一次消息
     */
    private void startKeepAlive() {
        keepAliveTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = MSG_KEEP_ALIVE;

                // Posted to messageHandler, which runs on the main thread.
                messageHandler.sendMessage(m);
            }
        };

        // The first message comes 10,000 ms after the start, then one every 10,000 ms.
        keepAliveTimer.schedule(timerTask, 1000 * 10, 1000 * 10);
    }

}
