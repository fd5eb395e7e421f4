package stubs;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the device's content resolver in one respect: a content URI whose provider is not
 * installed cannot be opened (FileNotFoundException "No content provider"), where Robolectric's
 * hands out a stream that fails on read.
 */
@Implements(ContentResolver.class)
public class ShadowDeviceContentResolver extends ShadowContentResolver {
    @Implementation
    @Override
    protected InputStream openInputStream(Uri uri) throws FileNotFoundException {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && getProvider(uri) == null) {
            throw new FileNotFoundException("No content provider: " + uri);
        }
        return super.openInputStream(uri);
    }
}
