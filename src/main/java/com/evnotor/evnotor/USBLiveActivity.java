/*
 * Shows a live preview from a USB video camera and lets the user take JPEG stills, record MP4
 * video, change screen brightness and camera white balance, and rotate, pan or resize the preview.
 * On each resume a fresh USBMonitor watches for matching devices; on connect the activity asks a
 * CameraHandler to open the camera and then start a preview on a Surface wrapping the
 * TextureView's SurfaceTexture. All camera, encoder and sound work runs on a CameraThread with its
 * own Looper, reached only by messages queued through CameraHandler, so requests are handled
 * strictly in the order they are sent. Saved stills and finished videos go back through the same
 * queue for a media scan, and the UI thread refreshes the gallery thumbnail. onDestroy queues a
 * release message that closes the camera and ends the thread's looper unless a video encoder is
 * still prepared.
 */
package com.evnotor.evnotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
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
import android.widget.Toast;

import com.evnotor.encoder.Encoder;
import com.evnotor.encoder.Muxer;
import com.evnotor.encoder.VideoEncoder;
import com.evnotor.evnotor.usb.R;
import com.evnotor.media.Logger;
import com.evnotor.media.MediaUtils;
import com.evnotor.media.ThumbnailLoader;
import com.evnotor.media.ToastFactory;
import com.evnotor.widget.AboutDialog;
import com.evnotor.widget.PreviewSurface;
import com.evnotor.widget.ResolutionDialog;
import com.evnotor.widget.ScaleGestureHandler;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.utils.HandlerThreadHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class USBLiveActivity extends Activity implements CameraDialog.CameraDialogParent {
  /**
   * Besides gating lifecycle logging, this flag is handed to Logger.setDebugEnabled in onCreate.
   */
  private static final boolean DEBUG = true;

  private static final String TAG = "USBLiveActivity";

  private View liveView;
  private View toolBar;
  private View bottomBar;

  private Button photoButton;
  private Button previewButton;
  private Button rotateButton;
  private Button helpButton;
  private Button brightnessButton;
  private Button whiteBalanceButton;
  private Button settingButton;
  private TextureView cameraView;
  private SeekBar brightnessBar;
  private SeekBar whiteBalanceBar;
  private CheckBox recordCheckBox;
  private Switch cameraSwitch;
  private ImageView photoStateView;
  private ImageView recordStateView;
  private Toast toast = null;
  private FrameLayout frameLayout;
  private ScaleGestureDetector scaleDetector;
  /**
   * Receives scale gestures from scaleDetector, which onTouchEvent feeds, and resizes cameraView,
   * the target set in initViews.
   */
  private ScaleGestureHandler gestureHelper = new ScaleGestureHandler();
  /**
   * True while liveView, holding the tool and bottom bars, is in front of the preview. Each
   * ACTION_DOWN flips it, and a two-finger move forces it false.
   */
  private boolean toolBarVisible = true;

  /**
   * Both paths are set only by onActivityResult, just before openPhoto or openVideo reads them.
   */
  private String lastPhotoPath = "";
  private String lastVideoPath = "";

  /**
   * Ticks once a second while recording. It is cancelled and nulled whenever recording stops, the
   * checkbox is unchecked or the activity stops.
   */
  private Timer recordTimer = null;
  private TextView recordTimeView;
  private View recordTitleView;
  /**
   * The preview size is used three ways: for the view's aspect ratio, for setPreviewSize on the
   * camera, and as the dimensions of each still frame fed to YuvImage. All three must agree; a
   * YUY2 frame at 640x480 holds 640*480*2 = 614400 bytes.
   */
  private static int previewWidth = 640;
  private static int previewHeight = 480;
  /**
   * Volatile because the record Timer's thread increments it while the main thread reads it in
   * timeHandler.
   */
  private volatile long recordSeconds = 0;
  /**
   * Static, so every instance shares it; onResume replaces it and getUSBMonitor hands it to
   * CameraDialog.
   */
  private static USBMonitor usbMonitor;
  /**
   * Guards camera, cameraOpened and cameraReady while onDestroy clears them.
   */
  private final Object lock = new Object();
  /**
   * Written in onDettach and read on the UI thread in onAttach, so a "connected" toast appears
   * only when an attach follows a detach.
   */
  private volatile boolean deviceDetached = false;

  /**
   * Created with no Looper argument, so it runs on the thread that builds the activity, where
   * recordTimeView may be touched. It formats recordSeconds as HH:MM:SS; for example, 3725 gives
   * 3725/3600 = 1, (3725%3600)/60 = 2 and 3725%60 = 5, so "01:02:05". Past 99 hours the hour field
   * simply grows wider.
   */
  private Handler timeHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          long sec = recordSeconds;
          int hour = (int) (sec / 3600);
          int min = (int) ((sec % 3600) / 60);
          int second = (int) (sec % 60);
          recordTimeView.setText(String.format("%1$02d:%2$02d:%3$02d", hour, min, second));
          break;
      }
    }
  };

  /**
   * Message 1 comes from CameraThread after a still is written or a video encoder stops. The
   * thumbnail is reloaded here, not on the camera thread, because only the UI thread may change
   * previewButton.
   */
  public Handler thumbnailHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          Bitmap decodedBitmap = ThumbnailLoader.loadThumbnail();
          if (decodedBitmap != null) {
            previewButton.setBackground(new BitmapDrawable(decodedBitmap));
          }
          break;
      }
    }
  };

  /* 明るさ */
  SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
    // The progress goes straight to MediaUtils.setScreenBrightness, fromUser is ignored, and so
    // the programmatic setProgress in the brightness button's click also applies the value.
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
      Logger.logInfo("USBLiveActivity", "onProgressChanged");
      MediaUtils.setScreenBrightness(USBLiveActivity.this, i);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      Logger.logInfo("USBLiveActivity", "onStartTrackingTouch");
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      Logger.logInfo("USBLiveActivity", "onStopTrackingTouch");
    }
  };

  /* ホワイトバランス */
  SeekBar.OnSeekBarChangeListener whiteBalanceListener = new SeekBar.OnSeekBarChangeListener() {
    // The camera is fetched again on every change because it may have been opened or closed since.
    // progress % 101 keeps the value within 0..100; for example, 150 becomes 49. The call also
    // fires when whiteBalanceButton seeds the bar, writing the camera's own value back to it.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      Logger.logInfo("USBLiveActivity", "onProgressChanged");
      camera = cameraHandler.getCamera();
      if (camera != null) {
        camera.setWhiteBlance(progress % 101);
      }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      Logger.logInfo("USBLiveActivity", "onStartTrackingTouch");
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      Logger.logInfo("USBLiveActivity", "onStopTrackingTouch");
    }
  };

  /* カメラ */
  private Surface previewSurface;
  /**
   * Activity-side copy of the CameraThread's camera, refreshed from cameraHandler.getCamera()
   * before each use and cleared in onDestroy under lock.
   */
  private UVCCamera camera;
  private Handler cameraHandlerThread;
  private CameraHandler cameraHandler;
  private boolean cameraReady;
  private boolean cameraOpened;
  /**
   * The same object as cameraView, cast to PreviewSurface; onDestroy sets it to null, which is why
   * lifecycle methods check it first.
   */
  private PreviewSurface aspectTextureView;

  /**
   * Still files are named from local time to the second, so two stills taken in the same second
   * get the same name and the second one overwrites the first.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");  //ファイル名のフォーマット

  // for accessing USB and USB camera
  private USBMonitor.OnDeviceConnectListener deviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
    @Override
    public void onAttach(final UsbDevice device) {
      // A null device is only logged; no permission is requested for it.
      if (device == null) {
        Logger.logInfo(TAG, "onAttach: device == null");
      } else {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // An earlier toast is cancelled so that messages don't queue up behind one another.
            if (toast != null) {
              toast.cancel();
              toast = null;
            }
            if (deviceDetached) {
              toast = ToastFactory.makeToast(USBLiveActivity.this, R.string.usb_device_connected, Toast.LENGTH_SHORT);
              toast.show();
              deviceDetached = false;
            }
            Logger.logInfo(TAG, "onAttach: device != null");
            // Permission is asked for each attached device, and the control block needed to open
            // the camera arrives later in onConnect.
            usbMonitor.requestPermission(device);
          }
        });
      }
    }

    // The open request is queued before startPreview queues its start. Both go through the same
    // CameraHandler queue, so MSG_OPEN is handled first and the preview finds an open camera.
    // startPreview sends nothing if the texture surface isn't available yet.
    @Override
    public void onConnect(UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
      Logger.logInfo(TAG, "onConnect:");
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          cameraHandler.requestOpenCamera(ctrlBlock);
          startPreview();
        }
      });
    }

    @Override
    public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
      Logger.logInfo(TAG, "onDisconnect:");
    }

    // The flag is set before anything is posted, so the next onAttach shows the "connected" toast.
    // Two runnables are posted in order: first the camera close, then the "disconnected" toast.
    @Override
    public void onDettach(final UsbDevice device) {
      Logger.logInfo(TAG, "onDettach:");
      deviceDetached = true;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          cameraHandler.requestClose();
        }
      });
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (toast != null) {
            toast.cancel();
            toast = null;
          }
          toast = ToastFactory.makeToast(USBLiveActivity.this, R.string.usb_device_disconnect, Toast.LENGTH_SHORT);
          toast.show();
        }
      });
    }

    @Override
    public void onCancel(UsbDevice device) {
    }
  };

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (DEBUG) Logger.logInfo(TAG, "onResume");
    if (aspectTextureView != null) {
      aspectTextureView.resume();
    }
    // A new monitor is created and registered on every resume, and the one before it destroyed.
    // onPause and onStop unregister it, and onDestroy destroys it.
    if (usbMonitor != null) {
      usbMonitor.destroy();
    }
    usbMonitor = new USBMonitor(this, deviceConnectListener);
    // The filter from R.xml.filter_device limits which USB devices reach deviceConnectListener.
    List<DeviceFilter> filter =  DeviceFilter.getDeviceFilters(this, R.xml.filter_device);
    usbMonitor.setDeviceFilter(filter);
    usbMonitor.register();
    MediaUtils.applySavedBrightness(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (DEBUG) Logger.logInfo(TAG, "onStart");
    if (aspectTextureView != null) {
      aspectTextureView.resume();
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (DEBUG) Logger.logInfo(TAG, "onRestart");
    usbAttachHandled = false;
    handleIntent();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (DEBUG) Logger.logInfo(TAG, "onPause");
    if (toast != null) {
      toast.cancel();
      toast = null;
    }
    usbMonitor.unregister();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (DEBUG) Logger.logInfo(TAG, "onStop");
    usbMonitor.unregister();
    cameraHandler.requestClose();
    if (aspectTextureView != null) {
      aspectTextureView.release();
    }

    if (cameraHandler.isCameraOpened() && cameraHandler.isRecording()) {
      cameraHandler.requestStopRecording();
    }
    recordCheckBox.setChecked(false);
    recordTitleView.setVisibility(View.GONE);
    if (recordTimer != null) {
      recordTimer.cancel();
      recordTimer = null;
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // 横向き
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (DEBUG) Logger.logInfo(TAG, "onDestroy");
    usbMonitor.unregister();
    synchronized (lock) {
      if (camera != null) {
        camera.destroy();
        camera = null;
      }
      cameraOpened = false;
      cameraReady = false;
    }
    if (usbMonitor != null) {
      usbMonitor.destroy();
      usbMonitor = null;
    }
    // The camera thread closes the camera, ends its looper and releases its sound pool.
    cameraHandler.sendEmptyMessage(CameraHandler.MSG_RELEASE);
    aspectTextureView = null;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.setDebugEnabled(DEBUG);
    if (DEBUG) Logger.logInfo(TAG, "onCreate");

    if (cameraHandlerThread == null) {
      cameraHandlerThread = HandlerThreadHandler.createHandler(TAG);
    }
    setContentView(R.layout.activity_live_usb);
    initViews();
    MediaUtils.requestStoragePermission(this);
  }

  /**
   * Views are looked up, every listener is wired, and CameraHandler is created. Creating it starts
   * CameraThread and blocks until the thread's handler exists. handleIntent runs last so that a
   * USB-launched recreate happens only after setup.
   */
  private void initViews() {
    recordTitleView = findViewById(R.id.record_title);
    recordTimeView = findViewById(R.id.record_time);

    toolBar = findViewById(R.id.tool_bar);
    helpButton = findViewById(R.id.button_help);
    rotateButton = findViewById(R.id.button_rotate);
    brightnessButton = findViewById(R.id.button_brightness);
    whiteBalanceButton = findViewById(R.id.button_wb);
    settingButton = findViewById(R.id.button_setting);

    brightnessBar = findViewById(R.id.brightness);
    // The progress is set to 0 before the listener is attached, so this reset does not change
    // screen brightness.
    brightnessBar.setProgress(0);
    brightnessBar.setOnSeekBarChangeListener(brightnessListener);

    whiteBalanceBar = findViewById(R.id.white_balance);
    whiteBalanceBar.setProgress(0);
    whiteBalanceBar.setOnSeekBarChangeListener(whiteBalanceListener);

    bottomBar = findViewById(R.id.bottom_bar);
    previewButton = findViewById(R.id.button_preview);
    photoButton = findViewById(R.id.button_photo);
    recordCheckBox = findViewById(R.id.button_record);
    cameraSwitch = findViewById(R.id.button_switch);
    photoStateView = findViewById(R.id.state_photo);
    recordStateView = findViewById(R.id.state_record);

    //無反応ボタン
    toolBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {}
    });
    bottomBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {}
    });

    //ヘルプボタン：aboutダイアログの表示
    helpButton.setOnClickListener(new View.OnClickListener() {
      // Like most buttons here it hides the brightness bar first; the white balance bar is left as
      // it is.
      @Override
      public void onClick(final View v) {
        if (brightnessBar.getVisibility() == View.VISIBLE) {
          brightnessBar.setVisibility(View.GONE);
        }
        AboutDialog about = new AboutDialog(USBLiveActivity.this);
        about.show();
      }
    });

    //回転ボタン：プレビュー画面の回転
    rotateButton.setOnClickListener(new View.OnClickListener() {
      // The rotation steps 0, 90, 180, 270, then 0 again. The layout is reset to fill the parent,
      // centred, before the rotation is applied. While rotation is nonzero, onTouchEvent stops
      // panning and stops applying previewMatrix.
      @Override
      public void onClick(final View v) {
        if (brightnessBar.getVisibility() == View.VISIBLE) {
          brightnessBar.setVisibility(View.GONE);
        }
        rotation = (rotation + 90) % 360;
        FrameLayout.LayoutParams params
          = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        cameraView.setLayoutParams(params);
        cameraView.setRotation(rotation);
        frameLayout.invalidate();
      }
    });

    //明るさボタン：アクティビティの明るさを設定
    brightnessButton.setOnClickListener(new View.OnClickListener() {
      // Seeding the bar with the saved brightness fires brightnessListener, which applies that
      // value, before the bar's visibility is toggled.
      @Override
      public void onClick(final View v) {
        brightnessBar.setProgress(MediaUtils.getSavedBrightness(USBLiveActivity.this));
        if (brightnessBar.getVisibility() == View.VISIBLE) {
          brightnessBar.setVisibility(View.GONE);
        } else {
          brightnessBar.setVisibility(View.VISIBLE);
        }
      }
    });

    //ホワイトバランスボタン：シークバーの表示＆ホワイトバランスの調整
    whiteBalanceButton.setOnClickListener(new View.OnClickListener() {
      // When a camera is open, the bar is seeded with its current white balance. The brightness
      // bar is always hidden, and the white balance bar is toggled.
      @Override
      public void onClick(final View v) {
        camera = cameraHandler.getCamera();
        if (camera != null) {
          whiteBalanceBar.setProgress(camera.getWhiteBlance());
        }
        brightnessBar.setVisibility(View.GONE);
        if (whiteBalanceBar.getVisibility() == View.VISIBLE) {
          whiteBalanceBar.setVisibility(View.GONE);
        } else {
          whiteBalanceBar.setVisibility(View.VISIBLE);
        }
      }
    });

    //設定ボタン：画質設定
    settingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (brightnessBar.getVisibility() == View.VISIBLE) {
          brightnessBar.setVisibility(View.GONE);
        }
        ResolutionDialog.showResolutionDialog(USBLiveActivity.this);
      }
    });

//    フォルダボタン：アルバム画面へのインテントを登録
    previewButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (brightnessBar.getVisibility() == View.VISIBLE) {
          brightnessBar.setVisibility(View.GONE);
        }
//        ギャラリーを開く
        Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivity(intent);
      }
    });

    //カメラボタン：静止画撮影
    photoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (brightnessBar.getVisibility() == View.VISIBLE) {
          brightnessBar.setVisibility(View.GONE);
        }
        takePhoto();
      }
    });

//    ビデオボタン：動画撮影
    recordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      // A start request goes only to an open camera that isn't already recording. Otherwise the
      // box is unchecked again, which re-enters this listener on the stop branch; with nothing
      // recording, that branch just hides the title and finds no timer.
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (brightnessBar.getVisibility() == View.VISIBLE) {
          brightnessBar.setVisibility(View.GONE);
        }
        if (recordCheckBox.isChecked()) {
          //録画を開始
          if (cameraHandler.isCameraOpened() && !cameraHandler.isRecording()) {
            cameraHandler.requestStartRecording();
            recordTitleView.setVisibility(View.VISIBLE);
            //タイマーをスタート
            recordSeconds = 0;
            recordTimeView.setText("00:00:00");
            // Any leftover timer is cancelled first, so only one task ever increments
            // recordSeconds.
            if (recordTimer != null) {
              recordTimer.cancel();
              recordTimer = null;
            }
            recordTimer = new Timer();
            // The first tick comes after 1000 ms and repeats every 1000 ms. The task runs on the
            // Timer's thread and only signals timeHandler to redraw.
            recordTimer.schedule(new TimerTask(){
              @Override
              public void run() {
                recordSeconds++;
                timeHandler.sendEmptyMessage(0);
              }
            }, 1000, 1000);
          } else {
            recordCheckBox.setChecked(false);
          }
        } else {
          //録画を終了する
          if (cameraHandler.isCameraOpened() && cameraHandler.isRecording()) {
            cameraHandler.requestStopRecording();
          }
          recordTitleView.setVisibility(View.GONE);
          if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
          }
        }
      }
    });

//    スイッチ：写真モードと動画モードの切り替え
    cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      // Unchecked means photo mode. Unchecking the record box stops any recording through its
      // listener before the box is hidden. Checked means video mode, where the photo button is
      // hidden.
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (brightnessBar.getVisibility() == View.VISIBLE) {
          brightnessBar.setVisibility(View.GONE);
        }
        if (!cameraSwitch.isChecked()) {
          photoButton.setVisibility(View.VISIBLE);
          recordCheckBox.setChecked(false);
          recordCheckBox.setVisibility(View.GONE);
        } else {
          photoButton.setVisibility(View.GONE);
          recordCheckBox.setVisibility(View.VISIBLE);
        }
      }
    });

//    カメラなうの表示：写真モードにする
    photoStateView.setOnClickListener(new View.OnClickListener() {
      // This only sets the switch, and the switch's listener does the mode change. Setting a
      // CompoundButton to the state it already has fires no listener, so nothing happens when the
      // mode is already active.
      @Override
      public void onClick(final View v) {
        if (brightnessBar.getVisibility() == View.VISIBLE) {
          brightnessBar.setVisibility(View.GONE);
        }
        cameraSwitch.setChecked(false);
      }
    });
//   ビデオなうの表示：動画モードにする
    recordStateView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (brightnessBar.getVisibility() == View.VISIBLE) {
          brightnessBar.setVisibility(View.GONE);
        }
        cameraSwitch.setChecked(true);
      }
    });

    // プレビュー画面初期化
    frameLayout = findViewById(R.id.frameLayout);
    liveView = findViewById(R.id.activity_live);
    cameraView = findViewById(R.id.camera_view);
    // camera_view must be a PreviewSurface in the layout, or this cast throws ClassCastException.
    aspectTextureView = (PreviewSurface) cameraView;
    // With the defaults, 640/480 gives an aspect ratio of about 1.333.
    aspectTextureView.setAspectRatio(previewWidth / (float) previewHeight);
    cameraHandler = CameraHandler.create(this, aspectTextureView);
    // liveView in front means the bars are showing, which matches toolBarVisible = true.
    liveView.bringToFront();
    toolBarVisible = true;

    scaleDetector = new ScaleGestureDetector(cameraView.getContext(), gestureHelper);
    gestureHelper.setTarget(cameraView);
    gestureHelper.setResizeEnabled(true);

//    サムネイルのセット
    Bitmap bitmap = ThumbnailLoader.loadThumbnail();
    if (bitmap != null) {
      previewButton.setBackground(new BitmapDrawable(bitmap));
    }

    handleIntent();
  }


  /**
   * Static, so it survives recreate(). The rebuilt activity, which gets the same attach intent,
   * therefore does not recreate itself again. onRestart clears it.
   */
  private static boolean usbAttachHandled = false;

  // USB接続で起動されたときは一度だけアクティビティを作り直す
  private void handleIntent() {
    Intent intent = getIntent();
    if (intent != null) {
      Logger.logInfo(TAG, "intent: " + intent.toString());
      String action = intent.getAction();
      if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED && !usbAttachHandled) {
        usbAttachHandled = true;
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
          @Override
          public void run() {
            USBLiveActivity.this.runOnUiThread(new Runnable() {
              public void run() {
                USBLiveActivity.this.recreate();
              }
            });
          }
        };
//      タイマ開始
        timer.schedule(task, 500);
      }
    }
  }
  private void hideSeekBars() {
    brightnessBar.setVisibility(View.GONE);
    whiteBalanceBar.setVisibility(View.GONE);
  }

  /**
   * Only results carrying this request code are treated as file picks in onActivityResult.
   */
  int requestCodeFilePick = 1;
  /**
   * The extension picks the viewer, and only all-lowercase or all-uppercase forms match. "a.JPG"
   * opens as a photo and "clip.mp4" as a video, but "clip.Mp4" matches neither and nothing opens.
   * If the URI can't be turned into a path, super is called and the method returns early.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == requestCodeFilePick && resultCode == Activity.RESULT_OK) {
      Uri fileUri = data.getData();
      String filePath = MediaUtils.getPathFromUri(this, fileUri);
      if (filePath == null) {
        super.onActivityResult(requestCode, resultCode, data);
        return;
      }
      if (filePath.endsWith(".jpg") || filePath.endsWith(".JPG")) {
        lastPhotoPath = filePath;
        openPhoto();
      } else if (filePath.endsWith(".MP4") || filePath.endsWith(".mp4")) {
        lastVideoPath = filePath;
        openVideo();
      }
    }
    Logger.logInfo(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data.toString());
    super.onActivityResult(requestCode, resultCode, data);
  }

  // 動画再生のインテント
  private void openVideo() {
    // From API 22 a FileProvider content URI is used with a read grant for the receiving app;
    // older versions pass a plain file URI. Any exception, such as a path outside the provider's
    // roots or no app to view the video, is printed and swallowed.
    try {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);

      if (Build.VERSION.SDK_INT >= 22) {
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri fileUri = FileProvider.getUriForFile(USBLiveActivity.this, "com.evnotor.evnotor.usb.fileprovider", new File(lastVideoPath));
        intent.setDataAndType(fileUri, "video/*");
      } else {
        intent.setDataAndType(Uri.fromFile(new File(lastVideoPath)), "video/*");
      }

      startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 写真閲覧のインテント
  private void openPhoto() {
    try {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);

      if (Build.VERSION.SDK_INT >= 22) {
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri fileUri = FileProvider.getUriForFile(USBLiveActivity.this, "com.evnotor.evnotor.usb.fileprovider", new File(lastPhotoPath));
        intent.setDataAndType(fileUri, "image/*");
      } else {
        intent.setDataAndType(Uri.fromFile(new File(lastPhotoPath)), "image/*");
      }
      startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The request is queued only if the thread's camera is non-null when the button is pressed.
   */
  private void takePhoto() {
    if (cameraHandler.isCameraOpened()) {
      cameraHandler.requestCaptureStill();
    }
  }

  /**
   * handleMessage runs on CameraThread, because the handler is built inside the thread's run()
   * after Looper.prepare. It holds the thread only weakly, and drops messages once the thread has
   * been collected.
   */
  private static final class CameraHandler extends Handler {
    /**
     * handleMessage throws on any code it doesn't list, so every code sent must have a case there.
     */
    private static final int MSG_OPEN = 0;
    private static final int MSG_CLOSE = 1;
    private static final int MSG_PREVIEW_START = 2;
    private static final int MSG_PREVIEW_STOP = 3;
    private static final int MSG_PREVIEW_CAPTURE = 4;
    private static final int MSG_MEDIA_UPDATE = 7;
    private static final int MSG_RELEASE = 9;

    private static final int MSG_RECORD_START = 5;
    private static final int MSG_RECORD_STOP = 6;

    private final WeakReference<CameraThread> threadRef;

    /**
     * Starts the thread, then blocks the caller in getHandler until run() has published the
     * handler.
     */
    public static final CameraHandler create(final Activity parent, final PreviewSurface aspectTextureView) {
      final CameraThread thread = new CameraThread(parent, aspectTextureView);
      thread.start();
      return thread.getHandler();
    }

    /**
     * The Handler superclass's no-arg constructor binds to the current thread's Looper. That is
     * why only CameraThread.run constructs this, right after Looper.prepare.
     */
    private CameraHandler(final CameraThread thread) {
      threadRef = new WeakReference<CameraThread>(thread);
    }

    /**
     * These getters read the thread's fields directly from the calling thread, so they reflect
     * what the queue has handled so far, not requests still waiting in it.
     */
    public UVCCamera getCamera() {
      final CameraThread thread = threadRef.get();
      return thread != null ? thread.getCamera() : null;
    }

    public boolean isCameraOpened() {
      final CameraThread thread = threadRef.get();
      return thread != null ? thread.isOpened() : false;
    }

    public boolean isRecording() {
      final CameraThread thread = threadRef.get();
      return thread != null ? thread.isRecording() : false;
    }

    public void requestOpenCamera(USBMonitor.UsbControlBlock ctrlBlock) {
      sendMessage(obtainMessage(MSG_OPEN, ctrlBlock));
    }

    /**
     * A null surface is ignored, so no preview-start message is queued.
     */
    public void requestStartPreview(final Surface surface) {
      if (surface != null) {
        sendMessage(obtainMessage(MSG_PREVIEW_START, surface));
      }
    }

    /**
     * Queues a stop for recording and then for the preview; the thread check guards only the
     * preview stop.
     */
    public void requestStopAll() {
      requestStopRecording();
      final CameraThread thread = threadRef.get();
      if (thread != null) {
        sendEmptyMessage(MSG_PREVIEW_STOP);
      }
    }

    // 静止画撮影リクエスト
    public void requestCaptureStill() {
      sendEmptyMessage(MSG_PREVIEW_CAPTURE);
    }

    public void requestStartRecording() {
      sendEmptyMessage(MSG_RECORD_START);
    }

    public void requestStopRecording() {
      sendEmptyMessage(MSG_RECORD_STOP);
    }

    /**
     * Reports the same thing as isCameraOpened.
     */
    public boolean isCameraReady() {
      final CameraThread thread = threadRef.get();
      return thread != null ? thread.isOpened() : false;
    }

    /**
     * Queues, in order, stop recording, stop preview and close. If no camera is open when it is
     * called, nothing is queued at all, even if an open request is still waiting in the queue.
     */
    public void requestClose() {
      if (isCameraReady()) {
        requestStopAll();
        sendEmptyMessage(MSG_CLOSE);
      }
    }

    @Override
    public void handleMessage(final Message msg) {
      final CameraThread thread = threadRef.get();
      if (thread == null) {
        return;
      }
      switch (msg.what) {
        case MSG_OPEN:
          thread.handleOpen((USBMonitor.UsbControlBlock) msg.obj);
          break;
        case MSG_CLOSE:
          thread.handleClose();
          break;
        case MSG_PREVIEW_START:
          thread.handleStartPreview((Surface)msg.obj);
          break;
        case MSG_PREVIEW_STOP:
          thread.handleStopPreview();
          break;
        case MSG_PREVIEW_CAPTURE:
          thread.handleCaptureStill();
          break;
        case MSG_RECORD_START:
          thread.handleStartRecording();
          break;
        case MSG_RECORD_STOP:
          thread.handleStopRecording();
          break;
        case MSG_MEDIA_UPDATE:
          thread.handleUpdateMedia((String)msg.obj);
          break;
        case MSG_RELEASE:
          thread.handleRelease();
          break;
        default:
          throw new RuntimeException("unsupported message:what=" + msg.what);
      }
    }

    /**
     * Owns the camera, the recording muxer and encoder, and the shutter sound pool. It refers to
     * the activity and the preview view only weakly, so it does not keep them alive after they are
     * destroyed.
     */
    private static final class CameraThread extends Thread {
      /**
       * Used for the handshake between getHandler and run, in which the waiting caller is woken
       * once the handler is set; handleStopPreview also notifies it.
       */
      private final Object lock = new Object();
      private final WeakReference<Activity> activityRef;
      private final WeakReference<PreviewSurface> aspectViewRef;
      private CameraHandler handler;
      private UVCCamera camera;
      private Muxer muxer;
      private SoundPool soundPool;
      private int clickSoundId;
      /**
       * Set true by onPrepared and false by onStopped. handleRelease ends the looper only while
       * this is false.
       */
      private boolean encoderReady;
      private VideoEncoder videoEncoder;

      /**
       * Each frame first signals the encoder with frameAvailableSoon and then encodes it. Once
       * handleStopRecording clears videoEncoder, later frames are skipped.
       */
      private final IFrameCallback videoFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(final ByteBuffer frame) {
          if (videoEncoder != null) {
            videoEncoder.frameAvailableSoon();
            videoEncoder.encode(frame);
          }
        }
      };

      //  静止画モード用コード
      private final IFrameCallback stillFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
          camera.setFrameCallback(null, 1);

          if (frame.limit() > 0) {
            final byte[] data = new byte[frame.limit()];
            frame.get(data);
            YuvImage yuvImage = new YuvImage(data, ImageFormat.YUY2, previewWidth, previewHeight, null);
            try{
              // The path is the picture directory followed by a yyyyMMdd_HHmmss timestamp and
              // ".jpg".
              File jpegFile = new File(MediaUtils.ensurePictureDir() + dateFormat.format(new Date()) + ".jpg");
              BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jpegFile));
              try {
                // Compresses the whole frame rectangle at quality 100; the finally block closes
                // the stream even if compression throws.
                yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(),yuvImage.getHeight()), 100, bos);
                bos.flush();
              } finally {
                bos.close();
              }
//              ギャラリーへの登録とサムネイルの更新
              handler.sendMessage(handler.obtainMessage(MSG_MEDIA_UPDATE, jpegFile.getPath()));
              Activity parent = activityRef.get();
              if (parent != null) {
                ((USBLiveActivity)parent).thumbnailHandler.sendEmptyMessage(1);
              }
            } catch (FileNotFoundException e) {
//              ファイルが見つからない
              Log.e(TAG, "onFrame:", e);
            } catch (IOException e) {
//              IO処理できない
              Log.e(TAG, "onFrame:", e);
            }
          }
        }
      };

      /**
       * onPrepared only marks the encoder ready, which keeps handleRelease from ending the looper
       * while a video is still being finished.
       */
      private final Encoder.EncoderListener encoderListener = new Encoder.EncoderListener() {
        @Override
        public void onPrepared(final Encoder encoder) {
          if (USBLiveActivity.DEBUG) Logger.logInfo(TAG, "onPrepared:encoder=" + encoder);
          encoderReady = true;
        }

        // Only video encoders are handled here. With an output path, the media scan is queued 1000
        // ms later and the thumbnail refreshes at once. Without a path, the thread releases itself
        // if the activity is gone or destroyed, since no later media update will come to do so.
        @Override
        public void onStopped(final Encoder encoder) {
          if (USBLiveActivity.DEBUG) Logger.logInfo("CameraThread", "onStopped:encoder=" + encoder);
          if (encoder instanceof VideoEncoder) {
            try {
              encoderReady = false;
              final Activity parent = activityRef.get();
              final String path = encoder.getOutputPath();
              if (!TextUtils.isEmpty(path)) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_MEDIA_UPDATE, path), 1000);
                if (parent != null) {
                  ((USBLiveActivity)parent).thumbnailHandler.sendEmptyMessage(1);
                }
              } else {
                if (parent == null || parent.isDestroyed()) {
                  handleRelease();
                }
              }
            } catch (final Exception e) {
              Log.e(TAG, "onPrepared:", e);
            }
          }
        }
      };

      /**
       * The sound pool is set up on the constructing thread, before start().
       */
      private CameraThread(final Activity parent, final PreviewSurface aspectTextureView) {

        super("CameraThread");
        activityRef = new WeakReference<Activity>(parent);
        aspectViewRef = new WeakReference<PreviewSurface>(aspectTextureView);
        initSoundPool(parent);
      }

      @Override
      protected void finalize() throws Throwable {
        Log.i(TAG, "CameraThread#finalize");
        super.finalize();
      }

      /**
       * Waits on lock until run() publishes the handler. If the wait is interrupted, it returns
       * whatever handler holds at that moment, which may still be null.
       */
      public CameraHandler getHandler() {
        if (DEBUG) Logger.logInfo("CameraThread", "getHandler:");
        synchronized (lock) {
          if (handler == null) {
            try {
              lock.wait();
            } catch (InterruptedException e) {
            }
          }
        }
        return handler;
      }

      public UVCCamera getCamera() {
        return camera;
      }

      public boolean isOpened() {
        return camera != null;
      }

      /**
       * Recording means both a camera and a muxer exist; handleStartRecording and
       * handleStopRecording set and clear the muxer.
       */
      public boolean isRecording() {
        return (camera != null) && (muxer != null);
      }

      /**
       * Any previous camera, and any recording on it, is closed before a new camera is created and
       * opened.
       */
      public synchronized void handleOpen(final USBMonitor.UsbControlBlock ctrlBlock) {
        if (DEBUG) Logger.logInfo("CameraThread", "handleOpen:");
        handleClose();
        try {
          camera = new UVCCamera();
          camera.open(ctrlBlock);
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
          // A camera that did not open is not kept.
          handleClose();
          return;
        }
        Logger.logInfo(TAG, "supportedSize:" + camera.getSupportedSize());
      }

      /**
       * Recording is stopped before the camera is destroyed, so the frame callback is cleared
       * while the camera still exists. Calling this with nothing open does nothing.
       */
      public void handleClose() {
        if (DEBUG) Logger.logInfo("CameraThread", "handleClose:");
        handleStopRecording();
        if (camera != null) {
          camera.stopPreview();
          camera.destroy();
          camera = null;
        }
      }

      /**
       * MJPEG is tried first at the configured size, then YUYV. If both throw, the camera is
       * closed, and the second null check skips setting the display.
       */
      public synchronized void handleStartPreview(final Surface surface) {
        if (DEBUG) Logger.logInfo("CameraThread", "handleStartPreview:");
        if (camera != null) {
          try {
            camera.setPreviewSize(previewWidth, previewHeight, UVCCamera.FRAME_FORMAT_MJPEG);
          } catch(final IllegalArgumentException e) {
            Logger.logInfo("CameraThread", "handleStartPreview: IllegalArgumentException");
            e.printStackTrace();
            // fallback to YUV mode
            try {
              camera.setPreviewSize(previewWidth, previewHeight, UVCCamera.FRAME_FORMAT_YUYV);
            } catch(final IllegalArgumentException e1) {
              e1.printStackTrace();
              handleClose();
            }
          }
          if (camera != null) {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
          }
        }
      }

      /**
       * Besides stopping the preview, this wakes any thread waiting on lock.
       */
      public synchronized void handleStopPreview() {
        if (DEBUG) Logger.logInfo("CameraThread", "handleStopPreview:");
        if (camera != null) {
          camera.stopPreview();
        }
        synchronized (lock) {
          lock.notifyAll();
        }
      }

      //  静止画撮影
      public void handleCaptureStill() {
        if (DEBUG) Logger.logInfo("CameraThread", "handleCaptureStill:");

        // A close handled before this request leaves no camera to take the photo from.
        if (camera == null) {
          return;
        }
        // Plays the preloaded shutter sound at 0.2 volume on both channels before the next frame
        // is captured.
        soundPool.play(clickSoundId, 0.2f, 0.2f, 0, 0, 1.0f);
        camera.setFrameCallback(stillFrameCallback, 1);
      }

      /**
       * Starts only with an open camera and no muxer. The order is muxer, then an encoder bound to
       * it, then prepare and start, and only then are frames routed to the encoder. A second start
       * while recording does nothing.
       */
      public void handleStartRecording() {
        if (DEBUG) Logger.logInfo("CameraThread", "handleStartRecording:");
        try {
          if ((camera != null) && (muxer == null)) {
            muxer = new Muxer(".mp4");
            videoEncoder = new VideoEncoder(muxer, encoderListener);

            muxer.prepare();
            muxer.startRecording();
            camera.setFrameCallback(videoFrameCallback, 5);
          }
        } catch (final IOException e) {
          Log.e(TAG, "startCapture:", e);
          // Nothing records, so isRecording reports false again.
          muxer = null;
          videoEncoder = null;
        }
      }

      /**
       * videoEncoder is cleared first so the frame callback stops encoding. The muxer is then
       * stopped, and the camera's callback removed.
       */
      public void handleStopRecording() {
        if (DEBUG) Logger.logInfo("CameraThread", "handleStopRecording:mMuxer=" + muxer);
        videoEncoder = null;
        if (muxer != null) {
          muxer.stopRecording();
          muxer = null;
          if (camera != null) {
            camera.setFrameCallback(null, 1);
          }
        }
      }

      /**
       * The scan makes the new file visible to the gallery. This is also how the thread ends after
       * the activity is gone: a delayed update that finds the activity destroyed or collected
       * calls handleRelease.
       */
      public void handleUpdateMedia(final String path) {
        if (DEBUG) Logger.logInfo("CameraThread", "handleUpdateMedia:path=" + path);
        final Activity parent = activityRef.get();
        if ((parent != null) && (parent.getApplicationContext() != null)) {
          try {
            if (DEBUG) Logger.logInfo(TAG, "MediaScannerConnection#scanFile");
            MediaScannerConnection.scanFile(parent.getApplicationContext(), new String[] { path }, null, null);
          } catch (final Exception e) {
            Log.e(TAG, "handleUpdateMedia:", e);
          }
          if (parent.isDestroyed()) {
            handleRelease();
          }
        } else {
          Log.w(TAG, "MainActivity already destroyed");
          handleRelease();
        }
      }

      /**
       * Looper.myLooper() is the looper of the calling thread, which is CameraThread when this
       * comes from handleMessage. While an encoder is prepared the looper keeps running, so its
       * stop can still be handled.
       */
      public void handleRelease() {
        if (DEBUG) Logger.logInfo("CameraThread", "handleRelease:");
        handleClose();
        if (!encoderReady) {
          Looper.myLooper().quit();
        }
      }

      // シャッター音の読み込み
      private void initSoundPool(final Context context) {
        int stream = AudioManager.STREAM_SYSTEM;
        try {
          // Reads a hidden platform stream constant by reflection. If the lookup fails for any
          // reason, the stream stays STREAM_SYSTEM.
          final Field f = Class.forName("android.media.AudioSystem").getDeclaredField("STREAM_SYSTEM_ENFORCED");
          stream = f.getInt(null);
        } catch (final Exception e) {
        }
        // During construction the pool is still null, so this branch runs only if the method is
        // called again.
        if (soundPool != null) {
          try {
            soundPool.release();
          } catch (final Exception e) {
          }
          soundPool = null;
        }
        // Allows two simultaneous streams. load returns an ID right away, but the sound may not
        // yet be decoded when the first still is taken.
        soundPool = new SoundPool(2, stream, 0);
        clickSoundId = soundPool.load(context, R.raw.camera_click, 1);
      }

      /**
       * The handler is published under lock and waiters are notified, then the thread loops until
       * a quit. After the loop, the handler is cleared and the sound pool released.
       */
      @Override
      public void run() {
        Looper.prepare();
        synchronized (lock) {
          handler = new CameraHandler(this);
          lock.notifyAll();
        }
        Looper.loop();
        synchronized (lock) {
          handler = null;
          soundPool.release();
          soundPool = null;
          lock.notifyAll();
        }
      }
    }
  }

  /**
   * Static and public, so every instance shares it. Panning and the preview transform apply only
   * while it is exactly 0.
   */
  public static float rotation = 0;

  // プレビューの移動用
  Matrix previewMatrix = new Matrix();
  Matrix savedMatrix = new Matrix();
  PointF startPoint = new PointF();
  PointF midPoint = new PointF();
  int touchMode = 0;
  /**
   * Each ACTION_DOWN toggles the toolbars: the preview is brought to the front and the seek bars
   * hidden, or the bars are brought back. At rotation 0 it also starts a pan. A second finger more
   * than 10 px away switches to zoom mode, in which the move branch no longer pans; the scaling
   * itself comes from scaleDetector, whose result is returned.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // シングルタッチ時の処理 (パンの開始処理)
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (0 == Float.compare(0, rotation)) {
        savedMatrix.set(previewMatrix);
        startPoint.set(event.getX(), event.getY());
        touchMode = 1;  // PAN
      }
      if (toolBarVisible) {
        cameraView.bringToFront();
        hideSeekBars();
      } else {
        liveView.bringToFront();
      }
      toolBarVisible = !toolBarVisible;
    }
    // 2点タッチ時の処理 (ズームの開始処理)
    if(event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
      if (0 == Float.compare(0, rotation)) {
        float dist = spacing(event);
        if (dist > 10.0f) {
          savedMatrix.set(previewMatrix);
          midPoint(midPoint, event);
          touchMode = 2;  // ZOOM
        }
      }
    }

    // マルチタッチ終了
    if((event.getAction() == MotionEvent.ACTION_POINTER_UP) || (event.getAction() == MotionEvent.ACTION_UP)) {
      if (0 == Float.compare(0, rotation)) {
        touchMode = 0;  // NONE
      }
    }

    if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {
    } else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
    }
    // ツールバーを非表示にする
    if (event.getPointerCount() >= 2 && event.getAction() == MotionEvent.ACTION_MOVE) {
      cameraView.bringToFront();
      toolBarVisible = false;
    } else if (event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_MOVE) {
    }

    // 1点タッチ時の処理 (パン)
    if((event.getAction() == MotionEvent.ACTION_MOVE)) {
      if (0 == Float.compare(0, rotation) && touchMode == 1) {
        previewMatrix.set(savedMatrix);
        // The offset is measured from the down point. For example, a down at (100,200) and a move
        // to (130,180) translate the saved matrix by (30,-20).
        previewMatrix.postTranslate((event.getX() - startPoint.x), (event.getY() - startPoint.y));
      }
    }

    if (0 == Float.compare(0, rotation)) {
      cameraView.setTransform(previewMatrix);
    }
    return scaleDetector.onTouchEvent(event);
  }
  // 2点間の距離算出 for zoom
  private float spacing(MotionEvent event){
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return FloatMath.sqrt(x * x + y * y);
  }

  //他タッチ点の中央値を算出 for zoom, rotate
  private void midPoint(PointF point,MotionEvent event){
    float x=event.getX(0)+event.getX(1);
    float y=event.getY(0)+event.getY(1);
    point.set(x/2, y/2);
  }

  /**
   * Does nothing until the TextureView reports an available surface. Any earlier Surface is
   * released, and a new one wraps the current SurfaceTexture before the start request is queued.
   */
  private void startPreview() {
    Logger.logInfo(TAG, "startPreview");
    if (aspectTextureView != null && aspectTextureView.isSurfaceAvailable()) {
      Logger.logInfo(TAG, "startPreview1");
      final SurfaceTexture st = aspectTextureView.getSurfaceTexture();
      if (st != null) {
        if (previewSurface != null) {
          previewSurface.release();
          previewSurface = null;
        }
        if (previewSurface == null) {
          previewSurface = new Surface(st);
        }
        Logger.logInfo(TAG, "startPreview2");
        cameraHandler.requestStartPreview(previewSurface);
      }
    }
  }

  /**
   * Returns the shared monitor, which is null after onDestroy.
   */
  @Override
  public USBMonitor getUSBMonitor() {
    return usbMonitor;
  }

  @Override
  public void onDialogResult(boolean canceled) {
  }
}
