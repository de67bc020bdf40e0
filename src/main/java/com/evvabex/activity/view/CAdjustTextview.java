/*
 * A TextView that picks one of three font sizes from how long its text is, compared with how many
 * characters roughly fit across a given width. The owner must call computeLengthThresholds with
 * the available width before setAdjustedText; until then all thresholds are zero. With zero
 * thresholds, any non-empty input text is switched to the small size.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.evvabex.activity.R;

public class CAdjustTextview extends TextView {

  private float smallTextSize;
  private float mediumTextSize;
  private float normalTextSize;
  /**
   * Character limits from computeLengthThresholds, one per size. Because the sizes grow from index
   * 0 to 2, the limits normally shrink from index 0 to 2.
   */
  private int[] lengthThresholds = new int[3];

  public CAdjustTextview(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CAdjustTextview);
    smallTextSize = ta.getDimension(R.styleable.CAdjustTextview_minTextSize, 40f);
    mediumTextSize = ta.getDimension(R.styleable.CAdjustTextview_normalTextSize, 60f);
    // The normal size is whatever size the layout already gave the view, in pixels. getDimension
    // also returns pixels, so the 40 and 60 fallbacks are pixel values.
    normalTextSize = this.getTextSize();
  }

  public void computeLengthThresholds(int viewWidth) {
    // Width divided by font size approximates how many glyphs fit on a line, less 2 as a margin.
    // For width 1080 with sizes 40, 60 and 90 this gives 25, 16 and 10.
    lengthThresholds[0] = (int) (viewWidth / smallTextSize) - 2;
    lengthThresholds[1] = (int) (viewWidth / mediumTextSize) - 2;
    lengthThresholds[2] = (int) (viewWidth / normalTextSize) - 2;
  }

  public void setAdjustedText(String text, boolean isInputText) {
    if (!TextUtils.isEmpty(text) && isInputText) {
      float textSize = getTextSize();
      // With limits 25/16/10, a 5-character input stays normal, 12 characters goes medium, and 20
      // goes small. A length exactly equal to 10 or 16 matches no branch and keeps the current
      // size.
      if (text.length() < lengthThresholds[2] && textSize != normalTextSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
      } else if (text.length() > lengthThresholds[2] && text.length() < lengthThresholds[1]
          && textSize != mediumTextSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
      } else if (text.length() > lengthThresholds[1] && textSize != smallTextSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
      }
    } else if (!TextUtils.isEmpty(text) && !isInputText) {
      float textSize = getTextSize();
      // Non-input text is judged by a third of its length, so 45 characters counts as 15.
      int multiplier = text.length() / 3;
      if (multiplier < lengthThresholds[2] && textSize != normalTextSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
      } else if (multiplier > lengthThresholds[2] && text.length() < lengthThresholds[1]
          && textSize != mediumTextSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
      } else if (multiplier > lengthThresholds[0] && textSize != smallTextSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
      }
    }
    // The text is always applied, even when empty or null. Only sizing is skipped for those.
    setText(text);
  }
}
