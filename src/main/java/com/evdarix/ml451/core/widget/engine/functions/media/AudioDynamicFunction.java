/*
 * Plays, pauses or stops one audio file for the widget script, keeping a single MediaPlayer in
 * mPlayer-style shared state on the instance. getValue dispatches on the action name to playAudio,
 * stopAudio or pauseAudio. playAudio copies the file out of the widget directory and then starts a
 * fresh player. Playing again after a pause starts over, because playAudio releases the paused
 * player first.
 */
package com.evdarix.ml451.core.widget.engine.functions.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AudioDynamicFunction extends DynamicFunction {

  /**
   * Null whenever nothing is loaded. Each successful play leaves it set, and stop or a failed play
   * clears it.
   */
  private MediaPlayer mAudioPlayer;

  @Override
  public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
    // Both arguments are read for every action, so even stop and pause calls need two entries. An
    // unknown action does nothing.
    final String action = (String) arguments.get(0);
    final String filePath = (String) arguments.get(1);

    if (action.equals("play")) {
      playAudio(env, filePath);
    }
    else if (action.equals("stop")) {
      stopAudio();
    }
    else if (action.equals("pause")) {
      pauseAudio();
    }

    return null;
  }

  public void playAudio(final InstructionsEngineEnvironment env, final String path) {
    // The last path segment becomes the copy's file name. For example, "sounds/intro.mp3" gives
    // "intro.mp3".
    final String name = path.split("/")[path.split("/").length - 1];
    final String absolutVideoPath = Files.copyToSD(env.directoryPath + "/" + path, name);

    // Runs before the null check, so a failed copy still stops whatever was playing.
    stopAudio();
    if (absolutVideoPath == null) {
      Log.e("AudioDynamicFunction", "Could not copy audio: " + path);
      return;
    }
    if (mAudioPlayer == null) {
      mAudioPlayer = new MediaPlayer();
    }

    try {
      mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mAudioPlayer.setDataSource(absolutVideoPath);
      mAudioPlayer.prepare();
      mAudioPlayer.start();
    }
    catch (IllegalArgumentException | IllegalStateException | IOException e) {
      Log.e("AudioDynamicFunction", "Could not play audio: " + path, e);
      // Releasing and clearing here makes the next play build a new player.
      mAudioPlayer.release();
      mAudioPlayer = null;
    }
  }

  public void stopAudio() {
    if (mAudioPlayer != null) {
      mAudioPlayer.stop();
      mAudioPlayer.release();
      mAudioPlayer = null;
    }
  }

  public void pauseAudio() {
    if (mAudioPlayer != null) {
      mAudioPlayer.pause();
    }
  }

}
