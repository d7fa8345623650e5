/*
 * Shows a card previewing a just-saved video or screenshot, whose path and video flag arrive as
 * intent extras, and offers close, open or edit, share and delete actions. onCreate first builds
 * the banner manager and gives the card a rough margin. A pre-draw pass then sets the final offset
 * from the card's measured size and attaches the banner beside it. Each tappable view gets an
 * ActionClickListener whose action code reads the activity's path and isVideo fields, so both are
 * set from the intent before any tap can happen. The activity finishes itself whenever it stops.
 */
package com.qualedex.record.zoom

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ShareCompat

import app.ads.consent.BannerAdManager
import app.billing.purchase.ViewUtils
import app.billing.purchase.getSaveScreenshotFolder
import app.billing.purchase.isPro
import app.dialog.ConfirmDialog

import com.bumptech.glide.Glide

import com.qualedex.record.zoom.utils.AppHelper

import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity

import java.io.File

class NotificationActivity : Activity() {
	/**
	 * Chooses video or image handling in deleteMedia, the play icon, the title text and the open
	 * action.
	 */
	var isVideo = false

	var path = ""

	private lateinit var bannerManager : BannerAdManager

	companion object {
		/**
		 * On scoped storage, deletes the MediaStore row whose _ID is the text after the last slash
		 * of path, in the video or image collection per isVideo; a path ending "/42" selects id
		 * 42. Otherwise deletes through ViewUtils by a uri built from the file. Either way the
		 * activity then finishes.
		 */
		@JvmStatic
		fun deleteMedia(activity: NotificationActivity, path: String) {
			if (ViewUtils.isScopedStorage()) {
				val uri = if (activity.isVideo) MediaStore.Video.Media.getContentUri(
					MediaStore.VOLUME_EXTERNAL_PRIMARY
				)
				else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

				// The last path segment is the media id
				val mediaId = path.substring(path.lastIndexOf("/") + 1)
				// The image column constant is also used for the video collection because both
				// share the BaseColumns _ID column.
				val selection = MediaStore.Images.Media._ID + " = ?"
				val selArgs = arrayOf(mediaId)
				activity.contentResolver.delete(uri, selection, selArgs)
			} else {
				ViewUtils.deleteFile(
					activity, ViewUtils.getFileUri(
						File(path), activity
					)
				)
			}

			activity.finish()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The flag says whether 15 minutes have passed since the last recorded ad click; onResume
		// refreshes the banner with the same test.
		bannerManager = BannerAdManager(
			this,
			"ca-app-pub-0000000000000000/0000000000",
			AppHelper.hasMinutesPassed(AppHelper.getLastAdClick(this), 15),
			300,
			250
		)

		setContentView(R.layout.activity_notification)

		// size is the usable display area and real_size the full display; only real_size decides
		// portrait versus landscape.
		val size = Point()
		windowManager.defaultDisplay.getSize(size)

		val cardView = findViewById<CardView>(R.id.cardView)
		val params = cardView.layoutParams as ViewGroup.MarginLayoutParams
		val real_size = Point()
		windowManager.defaultDisplay.getRealSize(real_size)
		if (real_size.x < real_size.y) {
			// Rough placement a third of the way down, used until the card has been measured.
			params.setMargins(0, size.y / 3, 0, 0)
			val vto = findViewById<CardView>(R.id.cardView).viewTreeObserver
			// The listener removes itself on its first pass, so the offset is computed once from
			// the measured card.
			vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
				override fun onPreDraw(): Boolean {
					val obs =
						findViewById<CardView>(R.id.cardView).viewTreeObserver
					if (obs.isAlive) {
						findViewById<CardView>(R.id.cardView).viewTreeObserver
							.removeOnPreDrawListener(this)
					}
					// Half the height of the block to centre: the card alone, or the card plus a
					// 250dp banner when the user is not pro, ads may show and the click cooldown
					// has passed. With size.y 2000, a 600px card and a 750px banner, card_height
					// is 675, so the top offset is 325.
					val card_height: Int = if (!isPro(this@NotificationActivity)) {
						if (AppHelper.canShowAds(this@NotificationActivity)
							&& AppHelper.hasMinutesPassed(AppHelper.getLastAdClick(this@NotificationActivity), 15)
						) {
							(findViewById<CardView>(R.id.cardView).height + ViewUtils.dpToPx(250)) / 2
						} else findViewById<CardView>(R.id.cardView).height / 2
					} else {
						findViewById<CardView>(R.id.cardView).height / 2
					}

					val adView = findViewById<RelativeLayout>(R.id.ad_view)
					// The banner gets the same top offset as the card so the two stay aligned as
					// one centred block.
					bannerManager.attachToLayout(
						adView,
						findViewById<CardView>(R.id.cardView),
						0,
						size.y / 2 - card_height,
						0,
						0
					)


					params.setMargins(0, size.y / 2 - card_height, 0, 0)
					// Returning true lets this frame draw with the new margins.
					return true
				}
			})
		} else {
			// Landscape mirrors the portrait logic along the x axis, using a 300dp banner width
			// and left margins.
			params.setMargins(size.x / 3, 0, 0, 0)
			val vto = findViewById<CardView>(R.id.cardView).viewTreeObserver
			vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
				override fun onPreDraw(): Boolean {
					val obs =
						findViewById<CardView>(R.id.cardView).viewTreeObserver
					if (obs.isAlive) {
						findViewById<CardView>(R.id.cardView).viewTreeObserver
							.removeOnPreDrawListener(this)
					}
					val card_width = if (!isPro(this@NotificationActivity)) {
						if (AppHelper.canShowAds(this@NotificationActivity)
							&& AppHelper.hasMinutesPassed(AppHelper.getLastAdClick(this@NotificationActivity), 15)
						)
							(findViewById<CardView>(R.id.cardView).width + ViewUtils.dpToPx(
								300
							)) / 2 else findViewById<CardView>(R.id.cardView).width / 2
					} else {
						findViewById<CardView>(R.id.cardView).width / 2
					}

					val adView = findViewById<RelativeLayout>(R.id.ad_view)
					bannerManager.attachToLayout(
						adView,
						findViewById<CardView>(R.id.cardView),
						size.x / 2 - card_width,
						0,
						0,
						0
					)

					params.setMargins(size.x / 2 - card_width, 0, 0, 0)
					return true
				}
			})
		}

		if (intent != null) {
			// A missing path extra makes the non-null assertion throw during onCreate.
			path = intent.getStringExtra("path")!!
			Glide.with(this).load(path).centerCrop()
				.into(findViewById<ImageView>(R.id.iv_video))
			isVideo = intent.getBooleanExtra("is_video", false)
		}

		// Codes 0 and 1 both finish, 2 opens the media, 3 shares it and 4 asks to delete it.
		findViewById<View>(R.id.rl_notification).setOnClickListener(
			ActionClickListener(0, this)
		)
		findViewById<View>(R.id.iv_close).setOnClickListener(
			ActionClickListener(1, this)
		)
		findViewById<View>(R.id.iv_video).setOnClickListener(
			ActionClickListener(2, this)
		)

		val play_icon = findViewById<ImageView>(R.id.iv_play)
		if (isVideo) {
			ViewUtils.showView(play_icon)
		} else {
			ViewUtils.hideView(play_icon)
		}

		if (!isVideo) {
			val tv_save_title = findViewById<TextView>(R.id.tv_title)
			tv_save_title.text = getString(R.string.screenshot_saved)
		}

		findViewById<View>(R.id.iv_share).setOnClickListener(
			ActionClickListener(3, this)
		)

		findViewById<View>(R.id.iv_delete).setOnClickListener(
			ActionClickListener(4, this)
		)
	}

	override fun onDestroy() {
		super.onDestroy()

		// Releases the banner's ad view together with the activity.
		bannerManager.adView.destroy()
	}

	override fun onPause() {
		super.onPause()

		// Pro users skip the pause call on the ad view.
		if (!isPro(bannerManager.activity)) {
			bannerManager.adView.pause()
		}
	}


    override fun onResume() {
        super.onResume()

        bannerManager.updateBanner(AppHelper.hasMinutesPassed(AppHelper.getLastAdClick(this), 15))
    }

    override fun onStop() {
        super.onStop()

        // The card does not outlive losing visibility, including when the player, editor or
        // another screen covers it.
        finish()
    }
	

	/**
	 * Dispatches a tap by the action code it was built with, always acting on the owning
	 * activity's current path and isVideo.
	 */
	class ActionClickListener(private val action: Int, private val mActivity: NotificationActivity) :
		View.OnClickListener {
		override fun onClick(v: View) {
			when (action) {
				0 -> {
					mActivity.finish()
				}
				1 -> {
					mActivity.finish()
				}
				2 -> {
					// A video opens in VideoPlayerActivity; an image opens in the editor with path
					// as source and a new .jpg as output.
					if (mActivity.isVideo) {
						val path = mActivity.path
						val intent = Intent(mActivity, VideoPlayerActivity::class.java)
						intent.putExtra("path", path)
						mActivity.startActivity(intent)
					} else {
						val path = mActivity.path
						val editFolder: Any
						// Scoped storage writes the edit to the app cache; otherwise it goes to
						// the screenshot folder, which is created if missing, and a failed mkdirs
						// shows a toast and aborts.
						if (ViewUtils.isScopedStorage()) {
							editFolder = mActivity.cacheDir
						} else {
							val xDirectory =
								File(mActivity.getSaveScreenshotFolder())
							if (!xDirectory.exists()) {
								val mkdirs = xDirectory.mkdirs()
								if (!mkdirs) {
									ViewUtils.showToast(
										mActivity,
										mActivity.getString(
											R.string.cannot_edit_screenshot
										)
									)
									return
								}
							}
							editFolder = xDirectory.absolutePath
						}

						// editFolder is joined as text, so a File or a path string both yield
						// folder/name.jpg.
						val openImagePath = "" + editFolder + "/" +
								ViewUtils.generateFileName() + ".jpg"

						val intent = Intent(mActivity, EditImageActivity::class.java)
						// Each of these extras turns on one editor tool for this session.
						intent.putExtra("add_text_feature", true)
						intent.putExtra("paint_feature", true)
						intent.putExtra("rotate_feature", true)
						intent.putExtra("crop_feature", true)
						intent.putExtra("brightness_feature", true)
						intent.putExtra("saturation_feature", true)
						if (path.isBlank()) {
							throw Exception("Output image path required. Use withOutputPath(path) to provide the output image path.")
						}
						intent.putExtra("source_path", path)
						if (openImagePath.isBlank()) {
							throw Exception("Output image path required. Use withOutputPath(path) to provide the output image path.")
						}
						intent.putExtra("output_path", openImagePath)
						EditImageActivity.start(mActivity, intent, 132)
					}
				}
				3 -> {
					val path = mActivity.path
					// The shared stream uri and mime type both come from ViewUtils, worked out
					// from the stored path.
					val builder = ShareCompat.IntentBuilder.from(mActivity)
					builder.setStream(ViewUtils.getShareUri(mActivity, path))
					val type = ViewUtils.getMimeType(path)
					builder.setType(type)
					val title = "Share video..."
					builder.setChooserTitle(title)
					builder.startChooser()
				}
				4 -> {
					val path = mActivity.path
					// The confirmation text comes from resources, while the path is captured now
					// for the callback.
					val message = mActivity.getString(R.string.proceed_with_deletion)
					// Deletion runs only after the user confirms, through deleteMedia with
					// the current path.
					ConfirmDialog(
						mActivity, message, callback = {
							deleteMedia(mActivity, path)
						}
					)
				}
			}
		}
	}

}
