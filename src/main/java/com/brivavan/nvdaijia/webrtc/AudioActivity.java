/*
 * Runs a one-to-one call screen on top of WebRtcClient, drawing local and remote video into a
 * single GLSurfaceView and signalling call state to an HTTP backend. onCreate wires the views, and
 * VideoRendererGui calls init once the GL surface is ready, which creates the client. A null
 * callerId means this device places the call: onCallReady posts Message/Add, and the code-1
 * response stores the returned call id and starts the camera. A non-null callerId means an
 * incoming call: the answer button sends "init" and posts a receipt. On both sides a status poll
 * (code 2) repeats each second and closes the screen on any cancel or close status, while a
 * ringtone repeats until the remote stream arrives or the screen is destroyed.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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

public class AudioActivity extends BaseActivity implements WebRtcClient.RtcListener {
    /**
     * onActivityResult starts the camera when a result arrives with this request code.
     */
    private final static int VIDEO_CALL_SENT = 666;
    // List of mandatory application permissions.
    private static final String[] RequiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * VideoRendererGui takes positions and sizes as percentages of the GL view, so while
     * connecting the local preview fills the screen (0,0 to 100,100).
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    /**
     * Once connected, the local preview becomes a 25% box starting at 72%, so it spans 72–97 on
     * each axis and sits in the bottom-right corner.
     */
    private static final int LOCAL_X_CONNECTED = 72;
    private static final int LOCAL_Y_CONNECTED = 72;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    // Remote video screen position
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    /**
     * Both codec names go into the PeerConnectionParameters built in init.
     */
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String AUDIO_CODEC_OPUS = "opus";

    private GLSurfaceView glsv_main;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    /**
     * Stays null until init runs on the GL callback, which is why the lifecycle methods check it
     * before use.
     */
    private WebRtcClient client;
    private String mSocketAddress;
    /**
     * Null while this device is the caller and still waiting for the server's call id; set from
     * the intent for incoming calls or from the Message/Add response.
     */
    private String callerId;
    private VideoRendererGui.ScalingType scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;
    protected PermissionChecker permissionChecker = new PermissionChecker();

    private ImageView iv_speaker;
    private LinearLayout ll_hangup;
    private LinearLayout ll_answer;
    private LinearLayout ll_speaker;
    private RelativeLayout rl_hangup;
    private RelativeLayout rl_answer;
    private RelativeLayout rl_speaker;
    private LinearLayout ll_user;
    private ImageView iv_userHeadImg;
    private TextView tv_userName;
    private Button btn_jingyin;

    /**
     * Mirrors the speakerphone state and decides which way the speaker button toggles.
     */
    private Boolean openSpeaker = true;
    /**
     * Selects whether the next mute-button tap calls client.toAudio or client.toAudioQuiet.
     */
    private Boolean isJingYin = false;
    private String userCodeReceive = "";
    private String userCodeSend = "";

    private String messageCode = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the call screen wake the device and appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_audio);
        // The signalling server lives on port 3000 of the configured host; WebRtcClient connects
        // here and call embeds it in its intent text.
        mSocketAddress = "http://" + MyCommon.getServerHost + ":" + "3000";
        glsv_main = (GLSurfaceView) findViewById(R.id.glsv_main);
        // Keeping the EGL context across pauses lets the renderers created below survive
        // onPause/onResume.
        glsv_main.setPreserveEGLContextOnPause(true);
        glsv_main.setKeepScreenOn(true);
        // The client needs VideoRendererGui.getEGLContext, so it can only be built once the GL
        // view has a context.
        VideoRendererGui.setView(glsv_main, new Runnable() {
            @Override
            public void run() {
                init();
            }
        });

        // Both renderers start full screen; the final true on the local one mirrors the self-view.
        remoteRender = VideoRendererGui.create(
                REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        localRender = VideoRendererGui.create(
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
        callerId = getIntent().getStringExtra("callerId");
        userCodeSend = getIntent().getStringExtra("userCodeSend");
        userCodeReceive = getIntent().getStringExtra("userCodeReceive");
        // The permission callbacks do nothing, so startCam checks the permissions again before
        // starting the client.
        checkPermissions();
        openSpeaker();
        openSpeaker = true;
        iv_speaker = (ImageView)findViewById(R.id.iv_speaker);
        ll_hangup = (LinearLayout)findViewById(R.id.ll_hangup);
        ll_answer = (LinearLayout)findViewById(R.id.ll_answer);
        ll_speaker = (LinearLayout)findViewById(R.id.ll_speaker);
        rl_hangup = (RelativeLayout)findViewById(R.id.rl_hangup);
        rl_answer = (RelativeLayout)findViewById(R.id.rl_answer);
        rl_speaker = (RelativeLayout)findViewById(R.id.rl_speaker);
        ll_user = (LinearLayout)findViewById(R.id.ll_user);
        iv_userHeadImg = (ImageView)findViewById(R.id.iv_userHeadImg);
        tv_userName = (TextView)findViewById(R.id.tv_userName);
        btn_jingyin = (Button) findViewById(R.id.btn_jingyin);
        rl_hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hang-up is ignored until a call id exists, so a caller cannot close the call
                // before the Message/Add response arrives.
                if(callerId!=null){
                    sendClose(callerId);
                }
            }
        });
        rl_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callerId!=null){
                    try {
                        // A JSON error while answering is only logged; the layout swap and receipt
                        // below still run.
                        answer(callerId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ll_answer.setVisibility(View.GONE);
                    ll_speaker.setVisibility(View.VISIBLE);
                    receipt(callerId);
                }
            }
        });
        rl_speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the speakerphone and swaps the icon to match the new state.
                if(openSpeaker){
                    openSpeaker = false;
                    closeSpeaker();
                    iv_speaker.setImageResource(R.mipmap.close_speaker);
                }else{
                    openSpeaker = true;
                    openSpeaker();
                    iv_speaker.setImageResource(R.mipmap.open_speaker);
                }
            }
        });
        btn_jingyin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isJingYin) {
                    isJingYin = false;
                    client.toAudio();
                } else {
                    isJingYin = true;
                    client.toAudioQuiet();
                }
            }
        });
        // The caller sees neither answer nor speaker controls; the speaker control appears only
        // when the remote stream arrives.
        if (callerId == null) {
            ll_answer.setVisibility(View.GONE);
            ll_speaker.setVisibility(View.GONE);
        }
        // The callee keeps the answer button and starts polling the call status at once, so a
        // caller's cancel closes the ringing screen.
        if (callerId != null) {
            ll_speaker.setVisibility(View.GONE);
            getConnectStatusByCallId(callerId);
        }
        getUserInfo();
        initPlay();
    }

    private void checkPermissions() {
        permissionChecker.verifyPermissions(this,
                AudioActivity.RequiredPermissions, new PermissionChecker.VerifyPermissionsCallback() {
                    @Override
                    public void onPermissionAllGranted() {

                    }

                    @Override
                    public void onPermissionDeny(String[] permissions) {

                    }
                });
    }

    /**
     * The capture size comes from the display size, at 30 fps, with VP9 video and Opus audio.
     */
    private void init() {
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        PeerConnectionParameters params = new PeerConnectionParameters(
                true, false, displaySize.x, displaySize.y, 30, 1, VIDEO_CODEC_VP9, true, 1, AUDIO_CODEC_OPUS, true);
        client = new WebRtcClient(this, mSocketAddress, params, VideoRendererGui.getEGLContext());
    }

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

    @Override
    public void onDestroy() {
        // The ringtone is stopped and the speakerphone switched off before super.onDestroy, so
        // neither outlives the screen.
        Log.e("onDestroy",  "onDestroy");
        if (client != null) {
            client.onDestroy();
        }
        if(play){
            play = false;
            mSoundPool.stop(mCurrentStreamId);
        }
        // openSpeaker turned the loudspeaker on for the call.
        closeSpeaker();
        super.onDestroy();
    }

    /**
     * The pool holds one loaded ringtone; mCurrentStreamId is the stream that stop must target.
     */
    private SoundPool mSoundPool;
    private int mCurrentStreamId;
    private int playCount = 0;
    /**
     * Clearing this ends the rePlay chain; it starts true so the ring begins as soon as initPlay
     * runs.
     */
    private Boolean play = true;

    /**
     * The ringtone plays on the system stream; the sample id from load is stored under key 1 for
     * playSound.
     */
    private void initPlay(){
        int MAX_SOUNDS = 2;
        mSoundPool = new SoundPool(MAX_SOUNDS, AudioManager.STREAM_SYSTEM, 0);
        mSoundMap.put(1, mSoundPool.load(mContext, R.raw.phonering, 1));
        playSound(1);
    }

    /**
     * The first play is attempted 50 ms after the load is issued, then rePlay takes over.
     */
    private void playSound(final int soundId){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rate 1, no loop and equal full volume on both channels; each play replaces the
                // stored stream id.
                mCurrentStreamId = mSoundPool.play(mSoundMap.get(soundId), 1, 1, 0, 0, 1);
                rePlay(soundId);
            }
        }, 50);
    }

    private HashMap<Integer, Integer> mSoundMap = new HashMap<Integer, Integer>();

    /**
     * Each run reschedules itself, so with the first play at 50 ms the ring repeats at about 3050
     * ms, 6050 ms and so on until play is false.
     */
    private void rePlay(final int soundId){
        playCount++;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is checked only when the delay ends, so one pending post may still run
                // after stopping and then simply does nothing.
                if(play){
                    mCurrentStreamId = mSoundPool.play(mSoundMap.get(soundId), 1, 1, 0, 0, 1);
                    rePlay(soundId);
                }
            }
        }, 3000);
    }

    @Override
    public void onCallReady(String callId) {
        Log.e("onCallReady",  callId);
        if (callerId == null) {
            sendAudio(callId);
        }
    }

    @Override
    public void onStatusChanged(String newStatus) {
        Log.e("onStatusChanged",  newStatus);
    }

    /**
     * Expects at least one video track, since get(0) throws on an empty list; the preview stays
     * full screen until a peer connects.
     */
    @Override
    public void onLocalStream(MediaStream localStream) {
        Log.e("onLocalStream","onLocalStream");
        localStream.videoTracks.get(0).addRenderer(new VideoRenderer(localRender));
        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                scalingType, false);
    }

    @Override
    public void onAddRemoteStream(MediaStream remoteStream, final int endPoint) {
        Log.e("onAddRemoteStream","onAddRemoteStream");
        remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
        VideoRendererGui.update(remoteRender,
                REMOTE_X, REMOTE_Y,
                REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                scalingType, false);
        // View changes are posted to the UI thread because this callback may arrive on another
        // thread; the ring stops here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_speaker.setVisibility(View.VISIBLE);
                if(play){
                    play = false;
                    mSoundPool.stop(mCurrentStreamId);
                }
            }
        });
    }

    @Override
    public void onRemoveRemoteStream(int endPoint) {
        Log.e("onRemoveRemoteStream","onRemoveRemoteStream");
        VideoRendererGui.update(localRender,
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                scalingType, false);
    }

    /**
     * Position 0 reuses the local renderer; others get 50% tiles with x 0 for even and 50 for odd
     * positions, and y 50 × (position / 2), so position 3 lands at (50, 50).
     */
    private void addRender(MediaStream stream, int position) {
        Log.e("addRender position is ", "" + position);
        VideoRenderer.Callbacks render;
        if (position == 0) {
            render = localRender;
        } else {
            render = VideoRendererGui.create(
                    position % 2 == 0 ? 0 : 50, 50 * (position / 2),
                    50, 50, scalingType, false);
        }
        stream.videoTracks.get(0).addRenderer(new VideoRenderer(render));
    }

    /**
     * Sends an "init" message with no payload to the caller over the signalling client, then
     * starts local media.
     */
    public void answer(String callerId) throws JSONException {
        client.sendMessage(callerId, "init", null);
        startCam();
    }

    /**
     * Reached from the code-1 response once the backend has recorded the call; only startCam has
     * an effect here.
     */
    public void call(String callId) {
        Intent msg = new Intent(Intent.ACTION_SEND);
        msg.putExtra(Intent.EXTRA_TEXT, mSocketAddress + callId);
        msg.setType("text/plain");
        startCam();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AudioActivity.VIDEO_CALL_SENT) {
            startCam();
        }
    }

    /**
     * If either the camera or microphone permission is missing, the client is not started.
     */
    public void startCam() {
        // Camera settings
        if (PermissionChecker.hasPermissions(this, AudioActivity.RequiredPermissions)) {
            client.start("android_test");
        }
    }

    /**
     * Forwarding the result lets PermissionChecker run the callbacks passed in checkPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Turns the speakerphone on and sets the voice-call stream to full volume, only if it was off;
     * any failure is only logged.
     */
    private void openSpeaker(){
        try{
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if(!audioManager.isSpeakerphoneOn()){
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                        AudioManager.STREAM_VOICE_CALL);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Switches the speakerphone off if it is on and keeps the voice-call volume at maximum; any
     * failure is only logged.
     */
    public void closeSpeaker(){
        try{
            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null){
                if (audioManager.isSpeakerphoneOn()){
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                            AudioManager.STREAM_VOICE_CALL);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each backend request carries a timestamp and a sign computed from it; this one asks for the
     * other party's profile, answered as code 5.
     */
    private void getUserInfo(){
        String time_stamp = MyCommon.getTimestr();
        String sign = MyCommon.getSign(time_stamp);
        JSONObject data = new JSONObject();
        try {
            data.put("timeStr",time_stamp);
            data.put("sign", sign);
            data.put("userCode",userCodeSend);
            data.put("userCodeUser",userCodeReceive);
        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json_hidden(MyCommon.getHttpUrl("User/InfoUser"),data,5);
    }

    /**
     * Posts the WebRTC call id as an "audio" message from sender to receiver; the code-1 response
     * carries it back.
     */
    private void sendAudio(String callId){
        String time_stamp = MyCommon.getTimestr();
        String sign = MyCommon.getSign(time_stamp);
        JSONObject data = new JSONObject();
        try {
            data.put("timeStr",time_stamp);
            data.put("sign", sign);
            data.put("userCodeSend",userCodeSend);
            data.put("userCodeReceive",userCodeReceive);
            data.put("message",callId);
            data.put("messageType","audio");
        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json_hidden(MyCommon.getHttpUrl("Message/Add"),data,1);
    }

    /**
     * Code 2 requests the call's status; each response schedules the next one.
     */
    private void getConnectStatusByCallId(String callId){
        String time_stamp = MyCommon.getTimestr();
        String sign = MyCommon.getSign(time_stamp);
        JSONObject data = new JSONObject();
        try {
            data.put("timeStr",time_stamp);
            data.put("sign", sign);
            data.put("callId",callId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json_hidden(MyCommon.getHttpUrl("Message/MessageAvInfo"),data,2);
    }

    /**
     * Code 3 tells the backend this user answered; the response is not used.
     */
    private void receipt(String callId){
        String time_stamp = MyCommon.getTimestr();
        String sign = MyCommon.getSign(time_stamp);
        JSONObject data = new JSONObject();
        try {
            data.put("timeStr",time_stamp);
            data.put("sign", sign);
            data.put("userCode",getUserCode());
            data.put("callId",callId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json_hidden(MyCommon.getHttpUrl("Message/MessageAvReceipt"),data,3);
    }

    /**
     * Code 4 reports the hang-up, and the screen finishes only after the server responds.
     */
    private void sendClose(String callId){
        String time_stamp = MyCommon.getTimestr();
        String sign = MyCommon.getSign(time_stamp);
        JSONObject data = new JSONObject();
        try {
            data.put("timeStr",time_stamp);
            data.put("sign", sign);
            data.put("userCode",getUserCode());
            data.put("callId",callId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json_hidden(MyCommon.getHttpUrl("Message/MessageAvClose"),data,4);
    }

    /**
     * Responses are told apart only by the code passed with each request: 1 register, 2 status, 3
     * receipt, 4 close, 5 profile.
     */
    @Override
    protected void receive_data_json(Object object, int mWhat){
        if(mWhat == 1){
            try{
                // The returned call id replaces callerId, which enables hang-up and becomes the id
                // polled from then on.
                JSONObject data = ((JSONObject)object).getJSONObject("message");
                messageCode = data.getString("messageCode");
                callerId = data.getString("message");
                call(callerId);
                getConnectStatusByCallId(callerId);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(mWhat == 2){
            try{
                // If this parse throws, no follow-up thread starts and status polling stops.
                JSONObject data = ((JSONObject)object).getJSONObject("messageAv");
                String connect_status = data.getString("connectStatus");
                String _messageCode = data.getString("messageCode");
                // Four statuses end the call from either side; finish still lets the poll thread
                // below start, and isFinishing stops it there.
                if(connect_status.equals("sendCancel")){
                    finish();
                }
                if(connect_status.equals("sendClose")){
                    finish();
                }
                if(connect_status.equals("receiveCancel")){
                    finish();
                }
                if(connect_status.equals("receiveClose")){
                    finish();
                }
                // Status is re-polled once a second on a background thread, so each mWhat 2
                // response schedules the next request until the screen is finishing.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread and reads callerId at wake-up time, so a change
                        // made by the code-1 response is picked up.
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
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(mWhat == 3){
            try{
                JSONObject data = (JSONObject)object;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(mWhat == 4){
            try{
                JSONObject data = (JSONObject)object;
                finish();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // The avatar is a 64×64 variant named headImg + "_64x64." + extension, loaded with rounded
        // corners and a placeholder on error.
        if(mWhat == 5){
            try{
                JSONObject data = (JSONObject)object;
                JSONObject user = data.getJSONObject("user");
                Object remark = data.get("remark");
                String headimgurl = user.getString("headImg");
                RequestOptions options_user0 = new RequestOptions()
                        .error(R.mipmap.def_none);
                RequestOptions options_user = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
                Glide.with(mContext)
                        .load(MyCommon.getImgHost + headimgurl + "_64x64." + MyCommon.getExtensionName(headimgurl))
                        .apply(options_user0)
                        .apply(options_user)
                        .into(iv_userHeadImg);
                String username = user.getString("name");
                tv_userName.setText(username);
                // A JSON null remark is JSONObject.NULL, whose toString is "null"; otherwise the
                // remark's name replaces the user's own name.
                if(!remark.toString().equals("null")){
                    JSONObject remarks = (JSONObject)remark;
                    String remarkname = remarks.getString("name");
                    tv_userName.setText(remarkname);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * A code-1 response that arrives as a plain string instead of JSON closes the screen, since no
     * call id can be read from it.
     */
    @Override
    protected void receive_data_json1(String object, int mWhat){
        if(mWhat == 1){
            finish();
        }
    }
}
