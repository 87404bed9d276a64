package com.brivavan.nvdaijia.common;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.File;

/**
 * 录音（AMR）与语音播放。录音文件保存为 AUDIO_DIR + "/" + getmName() + ".amr"。
 */
public class RecordUtil {

    /**
     * 录音文件所在目录，创建 RecordUtil 时设为应用私有目录下的 audio。
     */
    public static String AUDIO_DIR = "";

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private boolean mIsRecording = false;
    /**
     * 当前录音的文件名（不含目录和扩展名），每次 startRecord 重新生成
     */
    private String mName = "";

    public RecordUtil(Context context) {
        AUDIO_DIR = new File(context.getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * 开始录音。失败时 isRecording() 为 false。
     */
    public void startRecord() {
        if (mIsRecording) {
            stopRecord();
        }
        File dir = new File(AUDIO_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mName = String.valueOf(System.currentTimeMillis());
        String path = AUDIO_DIR + "/" + mName + ".amr";
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(path);
            mRecorder.prepare();
            mRecorder.start();
            mIsRecording = true;
        } catch (Exception e) {
            // No microphone or no permission: release and report "not recording".
            e.printStackTrace();
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            mIsRecording = false;
        }
    }

    /**
     * 停止录音，文件保留
     */
    public void stopRecord() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                // stop() throws when nothing was recorded yet (a very short press).
                e.printStackTrace();
            }
            mRecorder.release();
            mRecorder = null;
        }
        mIsRecording = false;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public String getmName() {
        return mName;
    }

    /**
     * 当前音量等级 1-7（录音时由 getMaxAmplitude 换算，先按 600 分档再取分贝，每 4dB 一级）；不在录音时为 0。
     */
    public int getVolume() {
        // Read once: the first poll runs on a worker thread and may race stopRecord.
        MediaRecorder recorder = mRecorder;
        if (recorder == null || !mIsRecording) {
            return 0;
        }
        int ratio = 0;
        try {
            ratio = recorder.getMaxAmplitude() / 600;
        } catch (Exception e) {
            // Already released by stopRecord.
            return 0;
        }
        int db = 0;// 分贝
        if (ratio > 1) {
            db = (int) (20 * Math.log10(ratio));
        }
        int level = db / 4 + 1;
        if (level > 7) {
            level = 7;
        }
        return level;
    }

    /**
     * 播放网络语音。正在播放的会先停止。
     *
     * @param url     语音地址
     * @param looping 是否循环播放
     */
    public void startPlayWeb(String url, boolean looping) {
        stopPlay();
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            mPlayer.setDataSource(url);
            mPlayer.setLooping(looping);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp == mPlayer) {
                        stopPlay();
                    }
                }
            });
            // Prepared in the background, so a slow server does not block the tap.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopPlay();
        }
    }

    /**
     * 停止播放
     */
    public void stopPlay() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (Exception e) {
                // stop() throws in the idle or preparing state; release below is still safe.
            }
            mPlayer.release();
            mPlayer = null;
        }
    }
}
