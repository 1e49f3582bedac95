package com.garlaro.android.commons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Adds a faded, upside-down copy of the bottom third of a bitmap below it.
 */
public final class BitmapReflection {

  private BitmapReflection() {
  };

  public static final Bitmap addReflection(Bitmap in) {

    int w = in.getWidth();
    int h = in.getHeight();
    // With fewer than 3 rows, h / 3 is 0 and there is no strip to mirror, so the input is returned
    // unchanged.
    if (h < 3) {
      return in;
    } else {
      int reflectionGap = 8;

      Matrix matrix = new Matrix();
      matrix.preScale(1, -1);

      // The bottom third, flipped vertically, below the gap. For h = 300 the strip is rows 200 to
      // 299, and the result is 408 rows tall.
      Bitmap reflectionImage = Bitmap.createBitmap(in, 0, h - h / 3, w, h / 3,
          matrix, false);

      Bitmap bitmapWithReflection = Bitmap.createBitmap(w, h + reflectionGap + h / 3,
          Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(bitmapWithReflection);
      canvas.drawBitmap(in, 0, 0, null);
      Paint defaultPaint = new Paint();
      canvas.drawRect(0, h, w, h + reflectionGap, defaultPaint);

      canvas.drawBitmap(reflectionImage, 0, h + reflectionGap, null);

      Paint paint = new Paint();
      // The gradient alpha runs from 0x70 to 0. With DST_IN only that alpha is kept on the pixels
      // below h, so the reflection fades out.
      LinearGradient shader = new LinearGradient(0, in.getHeight(), 0,
          bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff,
          0x00ffffff, Shader.TileMode.CLAMP);
      paint.setShader(shader);
      // Set the Transfer mode to be porter duff and destination in
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

      // Draw a rectangle using the paint with our linear gradient
      canvas.drawRect(0, h, w, bitmapWithReflection.getHeight()
          + reflectionGap, paint);

      return bitmapWithReflection;
    }
  }
}
