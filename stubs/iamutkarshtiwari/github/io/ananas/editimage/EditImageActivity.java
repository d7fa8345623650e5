// Stand-in for the Ananas image editor's EditImageActivity (not served here): no editing; it copies the
// picture at extra "source_path" (a content:// URI, read through the content resolver, or a file path)
// unchanged to extra "output_path" and returns RESULT_OK with that path (RESULT_CANCELED when the copy
// fails). start(activity, intent, requestCode) starts it for a result.
package iamutkarshtiwari.github.io.ananas.editimage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EditImageActivity extends Activity {
    public static void start(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String source = getIntent().getStringExtra("source_path");
        String output = getIntent().getStringExtra("output_path");
        try {
            File out = new File(output);
            File dir = out.getParentFile();
            if (dir != null) dir.mkdirs();
            try (InputStream in = source.startsWith("content://")
                    ? getContentResolver().openInputStream(Uri.parse(source)) : new FileInputStream(source);
                 OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
            }
            setResult(RESULT_OK, new Intent().putExtra("output_path", output));
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
