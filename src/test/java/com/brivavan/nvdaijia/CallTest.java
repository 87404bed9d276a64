/*
 * Exercises voice and video calls against the stub backend, with signalling started on port 3000
 * before each test and two users who have already traded two messages, so a chat between them
 * exists. The call's state lives in the backend store's calls map; tests read it through call()
 * under the store's lock and compare connectStatus with the value each tap should produce: wait,
 * receipt, sendCancel, receiveCancel, sendClose or receiveClose. After each test the notification
 * service is destroyed if one was started, the calls are cleared and the looper idles for two
 * seconds.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;
import com.brivavan.nvdaijia.service.ServiceMain;
import com.brivavan.nvdaijia.webrtc.AudioActivity;
import com.brivavan.nvdaijia.webrtc.VideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubbackend.Store;

/**
 * voice and video calls. Both ends of a call run in this one app, each call screen with its
 * own connection to the signalling service (on 3000, the port the call screens name); the
 * signed-in user (one per app) is the side that answers or hangs up.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends MessageTestBase {

    /**
     * ann is the callee in every test and bob the caller.
     */
    private Store.User ann, bob;
    /**
     * Set only by the test that starts the notification service, so endPolls destroys it; null in
     * every other test.
     */
    private ServiceController<ServiceMain> service;

    @Before
    public void signallingAndUsers() throws Exception {
        backend.startSignalling(3000);
        ann = backend.addUser("ann01", "secret1", "安安");
        bob = backend.addUser("bob01", "secret1", "小波");
        // These two messages sit at store indexes 0 and 1, so the call's own message is index 2 in
        // the later asserts.
        send(ann, bob, "在吗");
        send(bob, ann, "在");
        // Granted on the application so that any check the call screens make for camera or
        // microphone permission succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** The call screens poll for as long as they live: an unknown call ends that before the next test. */
    @After
    public void endPolls() throws Exception {
        if (service != null) {
            service.destroy();
        }
        // Cleared under the store's monitor, the same lock call() takes.
        synchronized (backend.store()) {
            backend.store().calls.clear();
        }
        // A supplier that is never true makes idleUntil idle the looper for the full two seconds.
        idleUntil(() -> false, 2000);
    }

    private Store.Call call() {
        synchronized (backend.store()) {
            // A test creates at most one call, so the first value is that call; the result is null
            // until the caller's request reaches the backend.
            return backend.store().calls.values().stream().findFirst().orElse(null);
        }
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Once the call screens are finishing, nothing more asks the backend for the call's status. */
    private static void assertStatusPollsStop() throws InterruptedException {
        // Half a second lets polls already in flight land; the count of logged status answers must
        // then stay the same over the next 2.5 seconds.
        idleUntil(() -> false, 500);
        long polls = statusPolls();
        idleUntil(() -> false, 2500);
        assertEquals(polls, statusPolls());
    }

    private static long statusPolls() {
        // Counts log lines whose tag ends in the status endpoint and whose message starts with a
        // brace, one for each logged JSON answer; ShadowLog keeps every entry for the whole test.
        return ShadowLog.getLogs().stream().filter(log -> log.tag.endsWith("Message/MessageAvInfo") && log.msg.startsWith("{")).count();
    }

    /** Once the system has destroyed the finished call screens, the device's audio is as before the call. */
    private void assertAudioGivenBack(Activity... calls) {
        // closeScreens has to run first, because the mode and speakerphone checks apply only once
        // the finished screens are destroyed.
        closeScreens();
        for (Activity call : calls) {
            AudioManager audio = call.getSystemService(AudioManager.class);
            assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
            assertFalse(audio.isSpeakerphoneOn());
        }
    }

    /** The screen as ChatActivity, UserDataActivity or BaseTabActivity opens it. */
    private <T extends Activity> T callScreen(Class<T> cls, Store.User send, Store.User receive, String callerId) {
        // callerId is null on the caller side, which learns its call id from the backend, and
        // holds the existing call's id on the callee side.
        return open(new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("userCodeSend", send.userCode)
                .putExtra("userCodeReceive", receive.userCode).putExtra("callerId", callerId), cls);
    }

    @Test
    public void theCalleesNotificationSocketOpensTheCallWhichConnectsAndEndsWhenSheHangsUp() throws Exception {
        // Signing in asks the system to start the notification service; building it from that same
        // intent and starting it opens the socket through which the incoming call reaches ann.
        BaseTabActivity tabs = home("ann01", 1);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(ServiceMain.class, start).create().startCommand(0, 1);

        // 小波 calls 安安 from his chat with her
        AudioActivity caller = callScreen(AudioActivity.class, bob, ann, null);
        // The test does not open the callee's screen itself: it is the activity the tabs screen
        // started once the service received the call.
        AudioActivity callee = open(ContactsTestBase.started(tabs, AudioActivity.class), AudioActivity.class);
        Store.Call call = call();
        assertEquals(bob.userCode, call.userCodeSend);
        // Index 2 is the third message, after the two from setup; the call is recorded as an audio
        // message.
        assertEquals("audio", backend.store().messages.get(2).messageType);
        // The callee's intent carries the call id under callerId, the same extra that callScreen
        // sets.
        assertEquals(call.callId, callee.getIntent().getStringExtra("callerId"));
        TextView name = callee.findViewById(R.id.tv_userName);
        idleUntil(() -> name.getText().toString().equals("小波"), 5000);
        assertEquals("小波", name.getText().toString());
        assertTrue(shown(callee, R.id.ll_answer));
        // Row 0 is the conversation with bob; its last-message text changes to the call label once
        // Home refreshes.
        TextView last = row(homeList(tabs), 0).findViewById(R.id.tv_msg);   // the conversation on Home
        idleUntil(() -> last.getText().toString().equals("[语音通话]"), 5000);
        assertEquals("[语音通话]", last.getText().toString());

        tap(callee, R.id.rl_answer);
        // Waits up to ten seconds for the signalling exchange that follows the answer.
        idleUntil(() -> shown(caller, R.id.ll_speaker) && shown(callee, R.id.ll_speaker), 10000);
        assertTrue(shown(caller, R.id.ll_speaker));   // each has the other's stream
        assertTrue(shown(callee, R.id.ll_speaker));
        // receipt is the status an answered call holds until one side hangs up.
        assertEquals("receipt", call.connectStatus);

        tap(callee, R.id.rl_hangup);
        idleUntil(() -> caller.isFinishing() && callee.isFinishing(), 5000);
        // Hanging up on the callee side gives receiveClose; the video test shows the caller side
        // giving sendClose.
        assertEquals("receiveClose", call.connectStatus);
        assertTrue(caller.isFinishing());
        assertTrue(callee.isFinishing());
        assertAudioGivenBack(caller, callee);
    }

    @Test
    public void theCallerCancelsBeforeAnAnswer() throws Exception {
        ChatActivity chat = chat("bob01", 2);
        // Function entry 2 opens AudioActivity, and entry 3 opens VideoActivity in the video test.
        function(chat, 2);
        AudioActivity caller = open(chat, AudioActivity.class);
        // The caller's own chat shows the call as its third row, index 2.
        assertEquals("语音通话", ((TextView) chatView(chat, 2).findViewById(R.id.tv_msg)).getText().toString());
        idleUntil(() -> call() != null, 10000);
        Store.Call call = call();
        assertEquals(ann.userCode, call.userCodeReceive);
        // wait is the status before any answer.
        assertEquals("wait", call.connectStatus);
        // hanging up does nothing until Message/Add's answer has told the caller its call
        idleUntil(() -> ReflectionHelpers.getField(caller, "callerId") != null, 5000);

        tap(caller, R.id.rl_hangup);
        idleUntil(caller::isFinishing, 5000);
        assertEquals("sendCancel", call.connectStatus);
        // Cancelling before an answer gives sendCancel, and the status endpoint reports the same
        // value.
        assertEquals("sendCancel", post("Message/MessageAvInfo", "callId", call.callId)
                .getJSONObject("messageAv").getString("connectStatus"));   // what closes the callee's screen
    }

    @Test
    public void theCalleeDeclinesAndTheCallersScreenCloses() throws Exception {
        // Only ann signs in; bob's caller screen is opened directly, without a login.
        home("ann01", 1);
        AudioActivity caller = callScreen(AudioActivity.class, bob, ann, null);
        idleUntil(() -> call() != null, 10000);
        // The callee screen can be opened only once the call exists, because it needs
        // call().callId.
        AudioActivity callee = callScreen(AudioActivity.class, ann, bob, call().callId);
        tap(callee, R.id.rl_hangup);
        idleUntil(() -> caller.isFinishing() && callee.isFinishing(), 5000);
        // Declining before an answer gives receiveCancel, the callee-side counterpart of
        // sendCancel.
        assertEquals("receiveCancel", call().connectStatus);
        assertTrue(caller.isFinishing());
        assertStatusPollsStop();
    }

    @Test
    public void theCallerHangsUpAVideoCallAfterTheAnswer() throws Exception {
        ChatActivity chat = chat("bob01", 2);
        function(chat, 3);
        VideoActivity caller = open(chat, VideoActivity.class);
        idleUntil(() -> call() != null, 10000);
        Store.Call call = call();
        assertEquals("video", backend.store().messages.get(2).messageType);
        VideoActivity callee = callScreen(VideoActivity.class, ann, bob, call.callId);
        // Runs the new callee screen's pending main-looper work before the answer tap.
        shadowOf(Looper.getMainLooper()).idle();
        tap(callee, R.id.rl_answer);
        // On video the caller's connected state is ll_switch, while the callee is checked by
        // ll_speaker.
        idleUntil(() -> shown(caller, R.id.ll_switch) && shown(callee, R.id.ll_speaker), 10000);
        assertTrue(shown(caller, R.id.ll_switch));
        assertEquals("receipt", call.connectStatus);

        tap(caller, R.id.rl_hangup);
        idleUntil(() -> caller.isFinishing() && callee.isFinishing(), 5000);
        // sendClose: the caller ended a call that had been answered.
        assertEquals("sendClose", call.connectStatus);
        assertTrue(callee.isFinishing());
        assertStatusPollsStop();
        assertAudioGivenBack(caller, callee);
    }

    @Test
    public void aContactWhoProhibitedCallsCantBeCalled() throws Exception {
        // Set on the contact record keyed by ann then bob, before bob signs in.
        backend.store().contact(ann.userCode, bob.userCode).prohibitAudioVideo = 1;
        BaseTabActivity tabs = home("bob01", 1);
        tap(tabs, R.id.two_layout);
        // two_layout is the contacts tab, whose one row is ann.
        idleUntil(() -> ContactsTestBase.contactList(tabs).getAdapter().getCount() == 1, 5000);
        UserDataActivity card = ContactsTestBase.openCard(tabs, 0, "安安");
        tap(card, R.id.ll_audio_video);
        ShadowToast.reset();
        // The tv_video entry of the popup the audio/video row opened.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_video).performClick();
        // The video screen still opens, then finishes itself with the toast; no call is created
        // and the store keeps only the two setup messages.
        VideoActivity caller = open(card, VideoActivity.class);
        idleUntil(caller::isFinishing, 10000);
        assertTrue(caller.isFinishing());
        assertEquals("对方已禁止音视频通话", ShadowToast.getTextOfLatestToast());
        assertEquals(null, call());
        assertEquals(2, backend.store().messages.size());
    }
}
