/*
 * Wraps a VerticalSeekBar, found by id once inflation finishes, and draws a numeric height scale
 * of tick marks and labels beside it. drawScale paints the scale into a cached ARGB bitmap.
 * ensureBitmap calls it only when the canvas size changed or needsRedraw was set by setHeights,
 * and onDraw then copies the bitmap to the screen. onMeasure widens the layout to the seek bar
 * width plus room for labels. onFinishInflate must run before measuring or drawing, because
 * heightSeekBar and layoutParams are only set there.
 */
package com.evveza.meteoearth.views.layerview.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.evveza.meteoearth.utils.VerticalSeekBar;
import com.mg.framework.talnelio.model.Converter;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.R;

public class LabeledHeightSeekBar extends RelativeLayout {

  /**
   * Value printed on the first mark, and the offset subtracted from every later label.
   */
  private float minHeight = 10f;
  /**
   * Total value span, divided by the per-mark step to get the number of marks.
   */
  private float heightRange = 9200f;
  /**
   * Twice the seek bar's thumb offset; half of it is trimmed from the bottom and half from the top
   * so the marks span the thumb's travel.
   */
  private int thumbInset = 0;
  /**
   * Pixel width reserved to the right of the seek bar for labels, from measuring a wide sample
   * string.
   */
  private int labelWidth = 0;
  /**
   * Set when the scale content or bitmap size changes; cleared once the bitmap has been repainted.
   */
  private boolean needsRedraw = true;
  private Bitmap bitmap;
  private Canvas bitmapCanvas;
  private TextPaint textPaint;
  private VerticalSeekBar heightSeekBar;
  private LayoutParams layoutParams;

  public LabeledHeightSeekBar(Context context) {
    super(context);
    init();
  }

  public LabeledHeightSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LabeledHeightSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    int additionalTextHeight = getContext().getResources().getDimensionPixelSize(R.dimen.seekbar_additionalTextHeight) / 2;

    // A ViewGroup skips onDraw by default, so without this the scale would never be painted.
    setWillNotDraw(false);

    setLayerType(LAYER_TYPE_HARDWARE, null);

    textPaint = new TextPaint(TextPaint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(0xFFFFFFFF);
    textPaint.setTextSize(additionalTextHeight);
    labelWidth = (int) textPaint.measureText("- 30000");
  }

  private void drawScale(Canvas canvas) {
    // Clear everything first
    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

    // Marks run from the bottom up, so height is negative: canvas 500, thumbInset 40 gives start
    // 480 and height 20 - 480 = -460.
    int start = canvas.getHeight() - thumbInset / 2;
    int height = thumbInset  / 2 - start;
    float lineHeight = textPaint.getTextSize();
    boolean isMetric = Settings.getInstance().getAltitudeUnit() == Converter.ALTI_M;
    // Value step between neighbouring marks: 200 for metres, 1000 for any other altitude unit.
    final int valsPerHundredMeters = isMetric ? 200 : 1000;

    // Example: heightRange 9200 in metres gives 46 marks, and -460 / 46 = -10 px between marks.
    float markCount = heightRange / valsPerHundredMeters;
    float linesPerHundredMeters = height / markCount;

    boolean drawNMarks = false;
    // Spacing is negative, so -10 px qualifies here and unlabelled minor ticks are drawn between
    // the labelled ones.
    if (linesPerHundredMeters <= -5) {
      // There is a huge amount of space between the marked lines, draw a few more.
      drawNMarks = true;
    }

    // Draw lines and values
    float y = start;
    float d = minHeight;

    // Label only every nth line so that the labels do not overlap
    int nth = 5;
    // nth doubles while the mark spacing is no larger in magnitude than lineHeight / nth, stopping
    // at 320 at most; with -10 px spacing and a 20 px line, -10 >= -4 fails and nth stays 5.
    while (linesPerHundredMeters >= -lineHeight / nth && nth < 300)
      nth *= 2;

    // Only whole marks are drawn; the inclusive loop below draws markCount + 1 lines, from the
    // bottom to the top.
    markCount = (float) Math.floor(markCount);

    for (int i = 0; i <= markCount; i++) {
      if (i % nth == 0) {
        // Draw text as every nth line starting from the first
        CharSequence number = String.format("%.0f", d - (i == 0 ? 0f : minHeight));
        // The label sits 10 px right of the seek bar, with its baseline half a line below the tick
        // so the text is roughly centred on it.
        canvas.drawText(number, 0, number.length(), heightSeekBar.getWidth() + 10, Math.round(y + lineHeight / 2), textPaint);
        // Labelled ticks run from the seek bar's centre to 5 px past its right edge; minor ticks
        // stop 4 px short of that edge.
        canvas.drawLine(heightSeekBar.getWidth() / 2, Math.round(y), heightSeekBar.getWidth() + 5, Math.round(y), textPaint);
      } else if (drawNMarks) {
        canvas.drawLine(heightSeekBar.getWidth() / 2, Math.round(y), heightSeekBar.getWidth() - 4, Math.round(y), textPaint);
      }

      d += valsPerHundredMeters;
      y += linesPerHundredMeters;
    }
  }

  /**
   * Recreates the bitmap whenever the canvas size differs and recycles the old one first. A new
   * bitmap is blank, so it forces a repaint.
   */
  private void ensureBitmap(Canvas canvas) {
    if (bitmap == null || bitmap.getWidth() != canvas.getWidth() || bitmap.getHeight() != canvas.getHeight()) {
      if (bitmap != null)
        bitmap.recycle();

      bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
      bitmapCanvas = new Canvas(bitmap);
      needsRedraw = true;
    }

    if (needsRedraw) {
      drawScale(bitmapCanvas);
      needsRedraw = false;
    }
  }

  public SeekBar getSeekBar() {
    return heightSeekBar;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Frees the cached bitmap; ensureBitmap builds and paints a new one on the next draw after
    // reattaching.
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
      bitmapCanvas = null;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    synchronized (this) {
      super.onDraw(canvas);

      // Clear everything first
      canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

      // The scale is only repainted when needed; otherwise the cached bitmap is reused as is.
      ensureBitmap(canvas);

      if (bitmap != null)
        canvas.drawBitmap(bitmap, 0f, 0f, null);

    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // Applied to the seek bar on every measure pass: wraps its width and fills the layout's
    // height.
    layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    heightSeekBar = (VerticalSeekBar) findViewById(R.id.heightSeekBar);

    thumbInset = heightSeekBar.getThumbOffset() * 2;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int width;
    int height;

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    // Any width that is not an exact size is computed here rather than taken from the spec.
    boolean widthDeclaredExactly = ((widthMode == MeasureSpec.EXACTLY) && (widthSize != -1));

    if (!widthDeclaredExactly) {
      // resolveSize(MAX_VALUE) yields the spec size under AT_MOST and MAX_VALUE when unspecified.
      // The width is the smaller of that and seek bar plus labels, but never below the suggested
      // minimum. The seek bar width is 0 before its first layout.
      width = Math.max(Math.min(resolveSize(Integer.MAX_VALUE, widthMeasureSpec), heightSeekBar.getWidth() + labelWidth), getSuggestedMinimumWidth());
    } else {
      width = MeasureSpec.getSize(widthMeasureSpec);
    }

    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    boolean heightDeclaredExactly = ((heightMode == MeasureSpec.EXACTLY) && (heightSize != -1));

    if (!heightDeclaredExactly) {
      height = Math.max(resolveSize(Integer.MAX_VALUE, heightMeasureSpec), getSuggestedMinimumHeight());
    } else {
      height = MeasureSpec.getSize(heightMeasureSpec);
    }

    layoutParams.setMargins(0, 0, 0, 0);

    heightSeekBar.setLayoutParams(layoutParams);

    // Measures the children again so the seek bar picks up the params set just above; the layout's
    // own size is then overridden with the computed one.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  /**
   * Sets the range, marks the cached scale stale and asks for a redraw; postInvalidate may be
   * called off the UI thread.
   */
  public void setHeights(float minHeight, float heightRange) {
    this.minHeight = minHeight;
    this.heightRange = heightRange;
    needsRedraw = true;
    postInvalidate();
  }
}
