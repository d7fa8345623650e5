package com.qualedex.record.zoom

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.billing.purchase.ViewUtils
import app.billing.purchase.getSaveScreenshotFolder
import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity

/**
 * Opens the "path" picture in the image editor, which writes the edited copy to a new file;
 * the editor's result is handed back as this activity's own.
 */
class PhotoEditActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val folder = if (ViewUtils.isScopedStorage()) cacheDir.path else getSaveScreenshotFolder()
        val editor = Intent(this, EditImageActivity::class.java)
            .putExtra("source_path", intent.getStringExtra("path"))
            .putExtra("output_path", folder + "/" + ViewUtils.generateFileName() + ".jpg")
        for (feature in listOf("add_text", "paint", "rotate", "crop", "brightness", "saturation")) {
            editor.putExtra(feature + "_feature", true)
        }
        EditImageActivity.start(this, editor, 132)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setResult(resultCode, data)
        finish()
    }
}
