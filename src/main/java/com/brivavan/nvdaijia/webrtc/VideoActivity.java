/*
 * Runs a video call screen that shows the remote picture full screen with a small local preview,
 * rings until remote media arrives and keeps the HTTP backend informed of the call. A
 * WebRtcClient, built once the GL view is ready, reports back through the RtcListener callbacks.
 * The calling side learns its call id in onCallReady, registers it with Message/Add and starts the
 * camera when the reply arrives; the answering side gets the id as the callerId extra and starts
 * the camera when the user taps answer. Every HTTP request is posted with a numeric action code
 * that receive_data_json dispatches on, and the action 2 status reply re-polls itself until the
 * call is cancelled or closed.
 */
package com.brivavan.nvdaijia.webrtc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Listener for the WebRtcClient created in init; every RtcListener callback below comes from that
 * client.
 */
public class VideoActivity extends BaseActivity implements WebRtcClient.RtcListener {
    /**
     * Codec names handed to PeerConnectionParameters in init.
     */
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_OPUS = "opus";

    // Local preview screen position before call is connected.
    private static final int LOCAL_X_CONNECTING = 0,LOCAL_Y_CONNECTING = 0,LOCAL_WIDTH_CONNECTING = 100,LOCAL_HEIGHT_CONNECTING = 100;
    // Local preview screen position after call is connected.
    private static final int LOCAL_X_CONNECTED = 72,LOCAL_Y_CONNECTED = 2,LOCAL_WIDTH_CONNECTED = 25,LOCAL_HEIGHT_CONNECTED = 25;
    // Remote video screen position
    private static final int REMOTE_X = 0,REMOTE_Y = 0,REMOTE_WIDTH = 100,REMOTE_HEIGHT = 100;
    /**
     * Used by every renderer create and update call, so local and remote video both keep their
     * aspect ratio and are cropped to cover their rectangle.
     */
    private VideoRendererGui.ScalingType scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;
    private GLSurfaceView glsv_main;
    private VideoRenderer.Callbacks localRender,remoteRender;
    private WebRtcClient client;
    /**
     * mSocketAddress is the signalling URL built in onCreate. callerId is the call id: it comes
     * from the intent on the answering side and stays null on the calling side until the
     * Message/Add reply sets it, so the null checks on it tell the two sides apart.
     */
    private String mSocketAddress,callerId;
    /**
     * Records which renderer is full screen; only switch_sv reads and flips it.
     */
    boolean remoteFullScreen = true;
    private ImageView iv_speaker,iv_userHeadImg;
    private LinearLayout ll_hangup,ll_answer,ll_switch,ll_speaker,ll_user;
    private RelativeLayout rl_hangup,rl_answer,rl_switch,rl_speaker;
    private SurfaceView sv_main;
    private TextView tv_userName;
    /**
     * Request code that onActivityResult matches before starting the camera.
     */
    private static final int VIDEO_CALL_SENT = 666;
    protected PermissionChecker permissionChecker = new PermissionChecker();
    /**
     * Both camera and microphone must be granted, or startCam does nothing.
     */
    private static final String[] RequiredPermissions = new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO};
    /**
     * userCodeSend and userCodeReceive come from the intent and name the two users in the
     * Message/Add and User/InfoUser requests; messageCode is stored from the Message/Add reply.
     */
    private String userCodeReceive = "",userCodeSend = "",messageCode = "";
    /**
     * openSpeaker mirrors the speaker button and starts true because onCreate turns the
     * loudspeaker on. play stays true while the ringtone should keep repeating; whichever code
     * stops the ring clears it once.
     */
    private Boolean openSpeaker = true,play = true;
    private SoundPool mSoundPool;
    /**
     * mCurrentStreamId holds the stream of the latest ring so stop can end it.
     */
    private int mCurrentStreamId,playCount = 0;
    /**
     * Maps the local key 1 to the sound id SoundPool returned for the ringtone.
     */
    private HashMap<Integer,Integer> mSoundMap=new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Shows the screen over the lock screen, wakes the display and keeps it on, so a call is
        // visible on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(com.brivavan.nvdaijia.R.layout.activity_video);

        // Signalling server on the same host as the HTTP backend, fixed at port 3000.
        mSocketAddress = "http://" + MyCommon.getServerHost + ":3000";

        this.glsv_main = findViewById(com.brivavan.nvdaijia.R.id.glsv_main);

        // Keeps the GL context across pause, so the renderers survive onPause and onResume.
        glsv_main.setPreserveEGLContextOnPause(true);
        glsv_main.setKeepScreenOn(true);

        // init runs only from this callback, so client stays null until the GL view is ready;
        // onPause, onResume and onDestroy guard against that null.
        VideoRendererGui.setView(glsv_main, new Runnable() {
            public void run() {
                VideoActivity.this.init();
            }
        });

        // Rectangles are in percent of the view: the remote renderer covers the whole view from
        // 0,0.
        remoteRender = VideoRendererGui.create(REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        // The local preview also starts full screen, with its last argument set to mirror;
        // onAddRemoteStream later shrinks it.
        localRender = VideoRendererGui.create(LOCAL_X_CONNECTING,
                LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING,
                LOCAL_HEIGHT_CONNECTING, scalingType, true);

        // A callerId extra means this device is answering an existing call; without it this device
        // is calling.
        Intent intent = this.getIntent();
        callerId = intent.getStringExtra("callerId");
        userCodeSend = intent.getStringExtra("userCodeSend");
        userCodeReceive = intent.getStringExtra("userCodeReceive");

        // The permission callbacks are empty, so granting starts nothing by itself; startCam
        // checks the permissions again.
        checkPermissions();

        // Puts audio into in-call mode on the loudspeaker before any media flows, matching the
        // button's initial on state.
        openSpeaker();
        openSpeaker = true;
        sv_main = findViewById(R.id.sv_main);
        iv_speaker = findViewById(R.id.iv_speaker);
        ll_hangup = findViewById(R.id.ll_hangup);
        ll_answer = findViewById(R.id.ll_answer);
        ll_switch = findViewById(R.id.ll_switch);
        ll_speaker = findViewById(R.id.ll_speaker);
        rl_hangup = findViewById(R.id.rl_hangup);
        rl_answer = findViewById(R.id.rl_answer);
        rl_switch = findViewById(R.id.rl_switch);
        rl_speaker = findViewById(R.id.rl_speaker);
        ll_user = findViewById(R.id.ll_user);
        iv_userHeadImg = findViewById(R.id.iv_userHeadImg);
        tv_userName = findViewById(R.id.tv_userName);

        sv_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Only acts once a call id exists; the action 4 reply then finishes the screen. On the
        // calling side a tap before the Message/Add reply does nothing.
        rl_hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callerId != null){
                    sendClose(callerId);
                }
            }
        });

        rl_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: "init" goes to the caller through signalling and the camera
                // starts, then the call controls replace the answer button, then the receipt is
                // posted as action 3.
                if(callerId != null){
                    try {
                        answer(callerId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ll_answer.setVisibility(View.GONE);
                    ll_switch.setVisibility(View.VISIBLE);
                    ll_speaker.setVisibility(View.VISIBLE);


                    receipt(callerId);
                }
            }
        });

        rl_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // client is set only after init has run from the GL callback.
                client.switchCamera();
            }
        });

        rl_speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag, the audio route and the icon together so all three stay in step.
                if(openSpeaker){
                    openSpeaker = false;
                    closeSpeaker();
                    iv_speaker.setImageResource(com.brivavan.nvdaijia.R.mipmap.close_speaker);
                }else {
                    openSpeaker = true;
                    openSpeaker();
                    iv_speaker.setImageResource(com.brivavan.nvdaijia.R.mipmap.open_speaker);
                }
            }
        });

        // Calling side: answer, switch and speaker are hidden; switch and speaker reappear in
        // onAddRemoteStream.
        if(callerId == null){
            ll_answer.setVisibility(View.GONE);
            ll_switch.setVisibility(View.GONE);
            ll_speaker.setVisibility(View.GONE);
        }

        // Answering side: answer and hang-up stay visible, and status polling starts at once so a
        // call cancelled by the caller closes this screen.
        if(callerId !=null){
            ll_switch.setVisibility(View.GONE);
            ll_speaker.setVisibility(View.GONE);
            getConnectStatusByCallId(callerId);
        }

        // Loads the other user's avatar and name, handled as action 5.
        getUserInfo();

        // The ringtone plays on both sides until remote media arrives or the screen is destroyed.
        initPlay();
    }


    /**
     * Asks for camera and microphone; the outcome is delivered through onRequestPermissionsResult.
     */
    private void checkPermissions(){
        permissionChecker.verifyPermissions(this, RequiredPermissions,
                new PermissionChecker.VerifyPermissionsCallback() {
                    @Override
                    public void onPermissionAllGranted() {
                    }

                    @Override
                    public void onPermissionDeny(String[] permissions) {
                    }
                }
        );
    }

    /**
     * Passes the display size in pixels and the VP9 and opus codec names, and gives the client the
     * renderer's EGL context.
     */
    private void init() {
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        PeerConnectionParameters params = new PeerConnectionParameters(
                true, false, displaySize.x, displaySize.y, 30, 1, VIDEO_CODEC_VP9,
                true, 1,AUDIO_CODEC_OPUS, true);
        client = new WebRtcClient(this, mSocketAddress, params, VideoRendererGui.getEGLContext());
    }

    /**
     * Pauses the GL view and, once it exists, the client.
     */
    @Override
    public void onPause() {
        super.onPause();
        glsv_main.onPause();
        if (client != null) {
            client.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        glsv_main.onResume();
        if (client != null) {
            client.onResume();
        }
    }

    /**
     * Shuts down the client first, then any ringing, then the audio routing.
     */
    @Override
    public void onDestroy() {
        Log.e("onDestroy","onDestroy");
        if (client != null) {
            client.onDestroy();
        }

        // Clearing play also makes the pending rePlay skip its next ring and stop rescheduling.
        if(play == true) {
            play = false;
            mSoundPool.stop(mCurrentStreamId);
        }
        // Gives the device its audio back: openSpeaker left it in call mode on the loudspeaker.
        closeSpeaker();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);

        super.onDestroy();
    }

    /**
     * A SoundPool of at most 2 streams on the system stream; the ringtone is loaded under key 1
     * and first played by playSound.
     */
    private void initPlay(){
        mSoundPool=new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
        mSoundMap.put(1, mSoundPool.load(mContext, R.raw.phonering, 1));
        playSound(1);
    }

    /**
     * First ring 50 ms after loading is requested; rePlay then takes over the repeats.
     */
    private void playSound(final int soundId) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mCurrentStreamId = mSoundPool.play(mSoundMap.get(soundId), 1, 1, 0, 0, 1);
                rePlay(soundId);
            }
        }, 50);
    }

    /**
     * Rings again every 3000 ms while play is true, rescheduling itself each time, so rings fall
     * at about 50, 3050 and 6050 ms. Once play is false the chain ends at the next tick.
     */
    private void rePlay(final int soundId) {
        playCount ++;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(play == true){
                    mCurrentStreamId = mSoundPool.play(mSoundMap.get(soundId), 1, 1, 0, 0, 1);
                    rePlay(soundId);
                }
            }
        }, 3000);
    }

    /**
     * Only the calling side registers the new id with the backend; the answering side already
     * received its id in the intent.
     */
    @Override
    public void onCallReady(String callId) {
        Log.e("onCallReady",callId);
        if (callerId == null) {
            sendVideo(callId);
        }
    }

    /**
     * Tells the caller through signalling that this side is ready, then starts local capture.
     */
    public void answer(String callerId) throws JSONException {
        client.sendMessage(callerId, "init", null);
        startCam();
    }

    /**
     * Reached from the Message/Add reply with the id the server returned; local capture starts
     * through startCam.
     */
    public void call(String callId) {
        Intent msg = new Intent(Intent.ACTION_SEND);
        msg.putExtra(Intent.EXTRA_TEXT, mSocketAddress + callId);
        msg.setType("text/plain");
        startCam();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for request code 666 starts the camera.
        if (requestCode == VIDEO_CALL_SENT) {
            startCam();
        }
    }

    public void startCam() {
        // Without both permissions no call starts and nothing is reported.
        if(PermissionChecker.hasPermissions(this,RequiredPermissions)){
            client.start("android_test");
        }
    }

    /**
     * Draws the first video track into the local renderer and keeps it full screen until a remote
     * stream arrives; the stream must carry at least one video track.
     */
    @Override
    public void onLocalStream(MediaStream localStream) {
        Log.e("onLocalStream","onLocalStream");
        localStream.videoTracks.get(0).addRenderer(new VideoRenderer(localRender));
        VideoRendererGui.update(localRender, LOCAL_X_CONNECTING,
                LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING,
                LOCAL_HEIGHT_CONNECTING, scalingType, false);
    }

    /**
     * Remote video takes the full view and the local preview moves to a 25 percent box at 72,2,
     * ending at 97 percent across and 27 down.
     */
    @Override
    public void onAddRemoteStream(MediaStream remoteStream, int endPoint) {
        Log.e("onAddRemoteStream","onAddRemoteStream");
        remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
        VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        VideoRendererGui.update(localRender, LOCAL_X_CONNECTED,
                LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED,
                LOCAL_HEIGHT_CONNECTED, scalingType, false);

        // The view changes go through runOnUiThread; this hides the caller details, reveals switch
        // and speaker and stops the ring if it is still playing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_switch.setVisibility(View.VISIBLE);
                ll_speaker.setVisibility(View.VISIBLE);
                ll_user.setVisibility(View.GONE);

                if(play == true) {
                    play = false;
                    mSoundPool.stop(mCurrentStreamId);
                }
            }
        });
    }

    /**
     * Returns the local preview to full screen; the remote renderer keeps its rectangle.
     */
    @Override
    public void onRemoveRemoteStream(int endPoint) {
        Log.e("onRemoveRemoteStream","onRemoveRemoteStream");
        VideoRendererGui.update(localRender, LOCAL_X_CONNECTING,
                LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING,
                LOCAL_HEIGHT_CONNECTING, scalingType, false);
    }

    /**
     * Endpoint 0 reuses the local renderer; other endpoints get a new half-size renderer on a
     * two-column grid, e.g. endpoint 1 at 50,0, endpoint 2 at 0,50 and endpoint 3 at 50,50.
     */
    private void addRender(MediaStream remoteStream, int endPoint) {
        VideoRenderer.Callbacks callbacks = null;
        Log.e("addRender position is ",""+endPoint);
        if (endPoint == 0) {
            callbacks = localRender;
        } else {
            // Two renderers per row, each half the screen wide and tall
            callbacks = VideoRendererGui.create(endPoint % 2 == 0 ? 0 : 50, endPoint / 2 * 50, 50, 50, scalingType, false);
        }
        remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(callbacks));
    }

    /**
     * Swaps the full-screen and corner rectangles between the two renderers and records which one
     * is now full.
     */
    private void switch_sv() {
        if (remoteFullScreen) {
            remoteFullScreen = false;
            VideoRendererGui.update(localRender, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
            VideoRendererGui.update(remoteRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, scalingType, false);
        }
        else {
            remoteFullScreen = true;
            VideoRendererGui.update(remoteRender, REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
            VideoRendererGui.update(localRender, LOCAL_X_CONNECTED,LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED, scalingType, false);
        }
    }

    /**
     * Status changes are only logged.
     */
    @Override
    public void onStatusChanged(final String newStatus) {
        Log.e("onStatusChanged",newStatus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets permissionChecker match the result and fire the verifyPermissions
        // callbacks.
        permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Always sets in-call mode; if the loudspeaker is off, it turns it on and sets voice-call
     * volume to its maximum with no volume UI. Exceptions are only logged.
     */
    private void openSpeaker() {
        try {
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);

            if (!mAudioManager.isSpeakerphoneOn()) {

                mAudioManager.setMode(AudioManager.MODE_IN_CALL);

                mAudioManager.setSpeakerphoneOn(true);//直接使用喇叭播放

                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,

                        mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),

                        0);

                Log.e("ac", "single chat room speaker close,now is going to open it..." + mAudioManager.isSpeakerphoneOn());

            } else {

                Log.e("ac", "single chat room speaker have open..." + mAudioManager.isSpeakerphoneOn());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * Acts only if the loudspeaker is on: turns it off and sets voice-call volume to its maximum.
     * The audio mode is left unchanged.
     */
    public void closeSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every request carries a timestamp and a sign derived from it; this one asks for the
     * receiving user's profile as action 5.
     */
    private void getUserInfo() {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject json = new JSONObject();
        try {
            json.put("timeStr",timeStr);
            json.put("sign",sign);
            json.put("userCode",userCodeSend);
            json.put("userCodeUser",userCodeReceive);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("User/InfoUser");
        com_post_data_json_hidden(url,json,5);
    }

    /**
     * Stores the call id in the message field with type video, as action 1; the reply supplies the
     * messageCode and the id used for polling.
     */
    private void sendVideo(String callId) {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject json = new JSONObject();
        try {
            json.put("timeStr",timeStr);
            json.put("sign",sign);
            json.put("userCodeSend",userCodeSend);
            json.put("userCodeReceive",userCodeReceive);
            json.put("message",callId);
            json.put("messageType","video");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Message/Add");
        com_post_data_json_hidden(url,json,1);
    }
    /**
     * Posted as action 2 from onCreate, from the action 1 reply and from the polling thread, which
     * calls it off the UI thread.
     */
    private void getConnectStatusByCallId(String callId) {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject json = new JSONObject();
        try {
            json.put("timeStr",timeStr);
            json.put("sign",sign);
            json.put("callId",callId);

            String url = MyCommon.getHttpUrl("Message/MessageAvInfo");
            com_post_data_json_hidden(url,json,2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Acknowledges the call as action 3, identifying the user with getUserCode rather than
     * userCodeSend.
     */
    private void receipt(String callId) {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject json = new JSONObject();
        try {
            json.put("timeStr",timeStr);
            json.put("sign",sign);
            json.put("userCode",getUserCode());
            json.put("callId",callId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Message/MessageAvReceipt");
        com_post_data_json_hidden(url,json,3);
    }
    /**
     * Reports the hang-up as action 4; its reply finishes the screen.
     */
    private void sendClose(String callId) {
        String timeStr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timeStr);
        JSONObject json = new JSONObject();
        try {
            json.put("timeStr",timeStr);
            json.put("sign",sign);
            json.put("userCode",getUserCode());
            json.put("callId",callId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = MyCommon.getHttpUrl("Message/MessageAvClose");
        com_post_data_json_hidden(url,json,4);
    }

    /**
     * Casts each reply to a JSONObject and branches on the action code of the request; a missing
     * field or failed cast is logged and that reply is skipped.
     */
    @Override
    protected void receive_data_json(Object obj,int action){
        // Calling side: the reply echoes the call id in message.message, which becomes callerId,
        // starts the camera and begins status polling.
        if(action==1){
            try {
                JSONObject result = (JSONObject)obj;
                JSONObject message = result.getJSONObject("message");
                messageCode = message.getString("messageCode");
                callerId = message.getString("message");
                call(callerId);
                getConnectStatusByCallId(callerId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(action==2){
            try {
                JSONObject result = (JSONObject)obj;
                JSONObject messageAv = result.getJSONObject("messageAv");
                String connectStatus = messageAv.getString("connectStatus");
                String messageCode = messageAv.getString("messageCode");
                // finish does not return, so the poll below is still started, but its isFinishing
                // check stops the loop.
                if(connectStatus.equals("sendCancel")){
                    finish();
                }
                if(connectStatus.equals("sendClose")){
                    finish();
                }
                if(connectStatus.equals("receiveCancel")){
                    finish();
                }
                if(connectStatus.equals("receiveClose")){
                    finish();
                }

                // Each status reply schedules the next MessageAvInfo query one second later, so
                // the call status is re-checked about once a second until the screen is
                // finishing. Any of the four cancel/close states ends the screen with finish().
                // The query reads the callerId field, not the local messageCode.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            if (!isFinishing()) {
                                getConnectStatusByCallId(callerId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(action==3){
            try {
                // The receipt reply is not used.
                JSONObject result = (JSONObject)obj;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(action==4){
            try {
                JSONObject result = (JSONObject)obj;
                // A close acknowledgement always ends the screen.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(action==5){
            try {
                JSONObject result = (JSONObject)obj;
                JSONObject user = result.getJSONObject("user");
                Object remark = result.get("remark");
                String headImg = user.getString("headImg");
                RequestOptions options = new RequestOptions().error(com.brivavan.nvdaijia.R.mipmap.def_none);
                RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                // The thumbnail URL appends _64x64 and the image's extension to the stored path,
                // with def_none shown on error and 10-pixel rounded corners.
                Glide.with(mContext).load(MyCommon.getImgHost + headImg + "_64x64." + MyCommon.getExtensionName(headImg)).apply(options).apply(requestOptions).into(iv_userHeadImg);
                tv_userName.setText(user.getString("name"));

                // A JSON null remark prints as "null" and keeps the account name; otherwise the
                // remark object's name replaces it.
                if (!remark.toString().equals("null")) {
                    JSONObject remarkName = (JSONObject)remark;
                    tv_userName.setText(remarkName.getString("name"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void receive_data_json1(String result,int action){
        // Any string reply for action 1, the Message/Add request, closes the screen.
        if(action == 1){
            finish();
        }
    }
}
