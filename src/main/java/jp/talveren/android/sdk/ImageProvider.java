package jp.talveren.android.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves, read-only, the image files in getImageDirectory() (the photos the camera takes for a
 * mood image) as CONTENT_URI/<file name>.
 */
public class ImageProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://jp.talveren.android.sdk.imageprovider");

	/** The folder the camera saves mood images in; made when missing. */
	public static File getImageDirectory() {
		File aDirectory = new File(Environment.getExternalStorageDirectory(), "talveren/images");
		aDirectory.mkdirs();
		return aDirectory;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File aFile = new File(getImageDirectory(), new File(uri.getLastPathSegment()).getName());
		if (!aFile.isFile()) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(aFile, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
