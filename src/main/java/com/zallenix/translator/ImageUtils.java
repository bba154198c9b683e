/*
 * Blurs a bitmap in place with RenderScript's intrinsic blur, and creates ARGB_8888 bitmaps filled
 * with a single given color.
 */
package com.zallenix.translator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class ImageUtils {

  public static Bitmap applyBlur(Context context, Bitmap original, float radius) {
    // Each call creates its own RenderScript context and destroys every object it made before
    // returning.
    RenderScript renderScript = RenderScript.create(context);
    Allocation input = Allocation.createFromBitmap(renderScript, original);
    Allocation output = Allocation.createTyped(renderScript, input.getType());
    ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
    // ScriptIntrinsicBlur accepts radii above 0 and up to 25.
    blurScript.setRadius(radius);
    blurScript.setInput(input);
    blurScript.forEach(output);
    // The blurred pixels overwrite original, so the returned bitmap is the same object the caller
    // passed in.
    output.copyTo(original);
    blurScript.destroy();
    input.destroy();
    output.destroy();
    renderScript.destroy();
    return original;
  }

  public static Bitmap createWhiteBitmap(int width, int height, int color) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(color);
    return bitmap;
  }
}
