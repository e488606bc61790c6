/*
 * Builds a Glide cache key that pairs the app-version signature with the current night-mode bits,
 * so resources cached in day and night mode are stored and found apart. create reads both values
 * from a Context, and updateDiskCacheKey, equals and hashCode each use both fields, keeping disk
 * and memory lookups in step.
 */
package app.cachekey;

import android.content.Context;
import android.content.res.Configuration;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ApplicationVersionSignature;
import com.bumptech.glide.util.Util;

public  final class  UiModeKey implements Key {

  private final int uiMode;
  private final Key delegate;

  private UiModeKey(int uiMode, Key delegate) {
    this.uiMode = uiMode;
    this.delegate = delegate;
  }

  public static Key create(Context context) {
    Key delegate = ApplicationVersionSignature.obtain(context);
    // The mask keeps only the night bits, so other uiMode changes, such as the UI type bits, leave
    // the key unchanged.
    int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    return new UiModeKey(uiMode, delegate);
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    delegate.updateDiskCacheKey(messageDigest);

    // Integer.SIZE / Byte.SIZE is 32 / 8 = 4, so the int goes in as 4 big-endian bytes after the
    // delegate's bytes.
    messageDigest.update(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(uiMode).array());
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof UiModeKey) {
      UiModeKey other = (UiModeKey) o;
      // equals and hashCode use the same two fields, so equal keys always hash alike.
      return uiMode == other.uiMode && delegate.equals(other.delegate);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Util.hashCode(delegate, uiMode);
  }


}
