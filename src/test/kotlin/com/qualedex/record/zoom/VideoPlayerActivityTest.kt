/*
 * Starts the video player with a "path" extra under Robolectric, then checks three things in
 * order. The video view must get that URI and be started. Clicks on the buffer view must switch
 * the navigation-hiding flag on and off. Firing the completion listener must set RESULT_OK and
 * finish the activity.
 */
package com.qualedex.record.zoom

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.MediaController
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {

    @Test
    fun playsPathTogglesImmersiveModeAndReturnsOkAtTheEnd() {
        val intent = Intent().putExtra("path", "content://media/external/video/media/5")
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        val video = shadowOf(activity.findViewById<VideoView>(R.id.video_view))
        assertEquals("content://media/external/video/media/5", video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // A real VideoView hands itself to its controller once its player is prepared (no surface here).
        val view = activity.findViewById<VideoView>(R.id.video_view)
        // The controller is read from the platform VideoView's private field and handed its player
        // before the buffer-view clicks that switch immersive mode.
        ReflectionHelpers.getField<MediaController>(view, "mMediaController").setMediaPlayer(view)
        val decor = activity.window.decorView
        activity.findViewById<View>(R.id.buffer_view).performClick()
        // The first click sets SYSTEM_UI_FLAG_HIDE_NAVIGATION on the decor view. The second click
        // clears it again, so each click flips the flag.
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        activity.findViewById<View>(R.id.buffer_view).performClick()
        assertEquals(0, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        // The completion callback gets null in place of a MediaPlayer.
        video.onCompletionListener.onCompletion(null)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
