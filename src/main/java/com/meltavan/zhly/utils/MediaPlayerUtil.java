/*
 * Plays an asset through a new MediaPlayer on each call. The player releases itself when playback
 * completes. If an error occurs, it is logged and the player is released at once.
 */
package com.meltavan.zhly.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

//播放 assets 中的提示音
public class MediaPlayerUtil {

    public static void playAudio(Context context, String assetName) {
        MediaPlayer player = new MediaPlayer();
        // Try-with-resources closes the descriptor after prepare. MediaPlayer's documentation
        // allows closing it once setDataSource returns.
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetName)) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Log.e("MediaPlayerUtil", assetName + ": " + e);
            // Needed because the completion listener never fires when setup fails.
            player.release();
        }
    }
}
