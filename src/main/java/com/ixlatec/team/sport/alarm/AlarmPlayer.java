package com.ixlatec.team.sport.alarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.event.Event;
import com.ixlatec.team.sport.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Manages playing alarm based on an alarm object. And does not handle snoozing. This is a service.
 * Msgs to this service can be sent via Context.startService.
 * 
 */
public class AlarmPlayer extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * Repeated from index 0 in play: wait 500 ms, vibrate 500 ms, and loop until
     * mVibrator.cancel() in stop().
     */
    private static final long[] sVibratePattern = new long[] { 500, 500 };

    private boolean mPlaying = false;

    private SharedPreferences preferences = null;

    private Vibrator mVibrator;
    private MediaPlayer mMediaPlayer;
    private Event mCurrentEvent;

    // Internal messages
    private static final int KILLER = 1000;

    private TelephonyManager mTelephonyManager;
    private int mInitialCallState;

    // List of uri available to play
    private ArrayList<Uri> mPlayList;
    /**
     * -1 means nothing has been played yet. startAlarm increments it before use, so the first item
     * played is index 0.
     */
    private int mPlayingIndex = -1;
    private boolean mShuffle = false;

    // Internally keep track of alarm start time so that we can send out alarm killed broadcasts
    // with the duration of the alarm in minutes.
    private long mStartTime;

    /**
     * Whether the alarm volume is ramped up from 0.
     */
    private boolean fadeIn = false;

    /**
     * Originally retrieved from AudioManager#getStreamVolume(). Needed to reset the
     * volume back to the user's setting after the alarm is dismissed.
     */
    private int originalVolume = -1;

    /**
     * Milliseconds between each increase of 1 volume step. This is to support ramp-up.
     */
    private long nextVolumePeriod = 0;

    /**
     * Current step of the volume ramp-up.
     */
    private int nextVolume = 0;

    private AudioManager mAudioManager = null;

    // Posts the volume ramp-up steps.
    private Handler volumeHandler = new Handler();

    /**
     * Player-level volume of one eighth, applied only on the in-call path.
     */
    private static final float IN_CALL_VOLUME = 0.125f;

    @Override
    public void onCreate() {
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Paired with listen(..., 0) in onDestroy, which removes the listener.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Held for the whole life of the service and released in onDestroy.
        AlarmAlertWakeLock.acquireCpuWakeLock(this);
    }

    @Override
    public void onDestroy() {
        stop();
        // Stop listening for incoming calls.
        mTelephonyManager.listen(mPhoneStateListener, 0);
        AlarmAlertWakeLock.releaseCpuLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No intent, tell the system not to restart us.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // one event at a time.
        Event event = intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
        if (event == null) {
            Log.v("AlarmPlayer failed to parse the alarm from the intent");
            stopSelf();
            // Do not redeliver this service, tell the system not to restart us.
            return START_NOT_STICKY;
        }

        // Stop any previous plays
        if (mCurrentEvent != null) {
            // Tells the alert of the previous event to close before the new event replaces it;
            // play() then stops the old sound.
            sendKillBroadcast(mCurrentEvent);
        }

        play(event);
        mCurrentEvent = event;
        // Read after play, so the listener compares later changes with the call state at the
        // moment the alarm started.
        mInitialCallState = mTelephonyManager.getCallState();

        // If the system restarts the service, the intent is null and the first branch stops it
        // again.
        return START_STICKY;
    }

    // stop the alarm when the call state changes away from the initial one
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {
            // An alarm started while idle is killed when a call starts ringing. An alarm started
            // during a call keeps playing while that call continues.
            if ((state != TelephonyManager.CALL_STATE_IDLE) && (state != mInitialCallState)) {
                sendKillBroadcast(mCurrentEvent);
                stopSelf();
            }
        }
    };

    private void sendKillBroadcast(Event event) {
        long millis = System.currentTimeMillis() - mStartTime;
        // The duration is rounded to whole minutes. For example, 150000 ms gives 2.5, which rounds
        // to 3.
        int minutes = (int) Math.round(millis / 60000.0);
        Intent alarmKilledIntent = new Intent(Alarms.ALARM_KILLED);
        alarmKilledIntent.putExtra(Alarms.ALARM_INTENT_EXTRA, event);
        alarmKilledIntent.putExtra(Alarms.ALARM_KILLED_TIMEOUT, minutes);
        sendBroadcast(alarmKilledIntent);
    }

    /**
     * Start playing the default alarm sound, or the in-call alarm during a call. If that
     * fails, use the fallback ringtone.
     */
    private void play(Event event) {
        // stop() checks to see if we are already playing.
        stop();

        if (Log.isEnabled()) {
            Log.v("AlarmPlayer.play() " + event.id + " - " + event.getLabelOrDefault(this));
        }

        fadeIn = false;

        // The playlist holds only the default alarm URI. The in-call and fallback paths clear it,
        // so startAlarm uses the data source set from the resource and loops it.
        mPlayList = new ArrayList<Uri>();
        Uri alarmNoise = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        mPlayList.add(alarmNoise);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("Error occurred while playing audio.");
                mp.stop();
                mp.release();
                // Nulled so that stop() does not stop or release a player that is already
                // released.
                mMediaPlayer = null;
                return true;
            }
        });

        try {
            // Check if we are in a call. If we are, use the in-call alarm
            // resource at a low volume to not disrupt the call.
            if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                Log.v("Using the in-call alarm");
                mPlayList.clear();
                mMediaPlayer.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
                setDataSourceFromResource(getResources(), mMediaPlayer, R.raw.in_call_alarm);
            } else {
                if (fadeIn) {
                    startVolumeFadeIn();
                }
            }
            startAlarm(mMediaPlayer);
        } catch (Exception ex) {
            Log.v("Using the fallback ringtone");
            // The alert may be on the sd card which could be busy right
            // now. Use the fallback ringtone.
            try {
                // Must reset the media player to clear the error state.
                mMediaPlayer.reset();
                // Emptied so that startAlarm does not add a URI data source on top of the
                // resource.
                mPlayList.clear();
                setDataSourceFromResource(getResources(), mMediaPlayer, R.raw.fallbackring);
                if (fadeIn && (volumeHandler == null)) {
                    startVolumeFadeIn();
                }
                startAlarm(mMediaPlayer);
            } catch (Exception ex2) {
                // At this point we just don't play anything.
                Log.e("Failed to play fallback ringtone", ex2);
            }
        }

        /* Start the vibrator after everything is ok with the media player */
        mVibrator.vibrate(sVibratePattern, 0);

        // Silences the alarm automatically after 1000 * 60 * 5 = 300000 ms (5 minutes).
        enableKiller(event);
        mPlaying = true;
        // Vibration, the killer and mPlaying are set even when both sound sources failed.
        mStartTime = System.currentTimeMillis();
    }

    // Do the common stuff when starting the alarm.
    private void startAlarm(MediaPlayer player)
            throws java.io.IOException, IllegalArgumentException, IllegalStateException {
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // do not play alarms if stream volume is 0
        // (typically because ringer mode is silent).
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0 || fadeIn) {
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            if (mPlayList.size() > 0) {
                Uri currentSong = null;
                // The item that just finished is remembered so a reshuffle does not start with it
                // again.
                if (mPlayingIndex >= 0) {
                    currentSong = mPlayList.get(mPlayingIndex);                    
                }

                mPlayingIndex++;
                
                // check the index is within bounds
                if (mPlayingIndex >= mPlayList.size() || mPlayingIndex < 0) {
                    mPlayingIndex = 0;
                }

                // Lists of two or fewer items are replayed in order, without shuffling.
                if (mPlayingIndex == 0 && mPlayList.size() > 2) {
                    // if we reached the end of the list, shuffle it
                    Collections.shuffle(mPlayList);

                    // ensure that the first song is not the same as the last
                    // played song
                    if (mPlayList.get(mPlayingIndex).equals(currentSong)) {
                        Random random = new Random();
                        // Gives 1..size-1. After the removal below, size-1 equals the new size, so
                        // add appends. For example, with size 4 the index is 1..3, and 3 appends
                        // to the 3 remaining items.
                        int index = random.nextInt(mPlayList.size() - 1) + 1;

                        // move the current song in a random but valid position.
                        // The position cannot be the first song
                        mPlayList.remove(mPlayingIndex);
                        mPlayList.add(index, currentSong);
                    }
                } 

                player.setDataSource(this, mPlayList.get(mPlayingIndex));
            }
            
            // if there is no song (resource sound), let the media player loop it
            player.setLooping(mPlayList.size() < 1);

            player.prepare();
            player.start();
        }
    }

    private void setDataSourceFromResource(Resources resources, MediaPlayer player, int res)
            throws java.io.IOException {
        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        if (afd != null) {
            // Offset and length select the raw resource's bytes within the descriptor.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    /**
     * Stops alarm audio and vibration.
     */
    public void stop() {
        if (Log.isEnabled()) {
            Log.v("AlarmPlayer.stop()");
        }
        // ALARM_DONE is sent and the player and vibrator are stopped only when play() had started.
        // The playlist, the index and the killer are reset in every case.
        if (mPlaying) {
            mPlaying = false;

            Intent alarmDone = new Intent(Alarms.getConstant(this, Alarms.ALARM_DONE_ACTION));
            sendBroadcast(alarmDone);

            // Stop audio playing
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            stopVolumeFadeIn();
            mVibrator.cancel();
        }
        mPlayList = new ArrayList<Uri>();
        mPlayingIndex = -1;
        disableKiller();
    }

    /**
     * Save the original volume and set the new alarm volume to 0.
     */
    private void setAlarmVolume(int newVolume) {
        // Set the volume to the lowest
        // and restore the original upon dismiss
        originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
    }

    /**
     * Restore the original alarm volume
     */
    private void restoreAlarmVolume() {
        // -1 means no original volume has been saved.
        if (originalVolume >= 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
        }
    }

    private void startVolumeFadeIn() {
        /*
         * Reset the volume before playing the alarm
         */
        setAlarmVolume(0);
        volumeHandler = new Handler();
        volumeHandler.postDelayed(volumeRunnable, 100);
    }

    private void stopVolumeFadeIn() {
        try {
            if (volumeHandler != null) {
                volumeHandler.removeCallbacks(volumeRunnable);
                volumeHandler = null;
            }
            restoreAlarmVolume();

            fadeIn = false;

            // Reset all the ramp-up values
            originalVolume = -1;
            nextVolumePeriod = 0;
            nextVolume = 0;
        } catch (Exception e) {
            Log.e(e.getMessage(), e);
        }
    }

    private Runnable volumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (nextVolumePeriod == 0) {
                // The duration to ramp up the alarm to max volume from 0
                int totalPeriod = 7000;
                // Spreads the 7000 ms ramp evenly, for example 7000 / 7 = 1000 ms per step, or
                // 7000 / 15 = 466 ms with integer division. max(1, ...) prevents division by zero.
                nextVolumePeriod = (totalPeriod / (Math.max(1, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM))));
                if (Log.isEnabled()) {
                    Log.v("Increase alarm volume each " + nextVolumePeriod + " milliseconds.");
                }
            }
            nextVolume++;
            // FLAG_SHOW_UI shows the volume panel at each step.
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, nextVolume, AudioManager.FLAG_SHOW_UI);

            // while not at the maximum, keep increasing the volume
            if (nextVolume < mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)) {
                // Rescheduling stops once the volume reaches the stream maximum.
                volumeHandler.postDelayed(this, nextVolumePeriod);
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KILLER:
                    if (Log.isEnabled()) {
                        Log.v("*********** Alarm killer triggered ***********");
                    }

                    // The alarm has timed out, auto-silence
                    sendKillBroadcast((Event) msg.obj);
                    stopSelf();
                    break;
            }
        }
    };

    private void enableKiller(Event event) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(KILLER, event), 1000 * 60 * 5);
    }

    private void disableKiller() {
        mHandler.removeMessages(KILLER);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Looping players do not complete. Otherwise the player is reset and the next playlist
        // item is started; a single-item list wraps and replays the same URI.
        if (!mp.isLooping()) {
            try {
                mp.reset();
                startAlarm(mp);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return preferences;
    }
}
