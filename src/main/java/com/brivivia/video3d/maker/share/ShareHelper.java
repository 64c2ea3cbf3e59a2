package com.brivivia.video3d.maker.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.brivivia.video3d.maker.R;

import java.io.File;

/**
 * Hands a file to another app through the system's "send" chooser.
 */
public class ShareHelper {

    /** Authority of the FileProvider declared in the manifest. */
    private static final String FILE_PROVIDER_AUTHORITY = "com.brivivia.video3d.maker.fileprovider";

    /**
     * Sends a file; its type follows from its extension (any type when unknown).
     */
    public static void shareFile(Activity activity, Uri file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        share(activity, null, null, activity.getString(R.string.share_chooser_title), file,
                (mimeType != null) ? mimeType : "*/*");
    }

    /**
     * @param subject  - EXTRA_SUBJECT, or null for none
     * @param text     - EXTRA_TEXT, or null for none
     * @param title    - title of the chooser
     * @param stream   - the file to send
     * @param mimeType - its type
     */
    public static void share(Activity activity, String subject, String text, String title, Uri stream, String mimeType) {
        // Other apps can't read this app's files by path: a file Uri becomes a content Uri of the
        // FileProvider, which they are granted to read.
        if ("file".equals(stream.getScheme())) {
            stream = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, new File(stream.getPath()));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, stream);
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(Intent.createChooser(intent, title));
    }
}
