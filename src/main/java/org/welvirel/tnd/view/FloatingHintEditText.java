package org.welvirel.tnd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import org.welvirel.tnd.app.R;

/**
 * An EditText whose hint, once text is typed, stays visible in small type above the text.
 * Styled by the theme's {@code floatingHintEditTextStyle}, else by
 * {@code Widget.FloatingHintEditText}.
 */
public class FloatingHintEditText extends EditText {

	private static final float HINT_SCALE = 0.6f;

	private final Paint mFloatingHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FloatingHintEditText(Context context) {
		this(context, null);
	}

	public FloatingHintEditText(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.floatingHintEditTextStyle, R.style.Widget_FloatingHintEditText);
		mFloatingHintPaint.setTextSize(getTextSize() * HINT_SCALE);
		// room above the text for the floating hint
		setPadding(getPaddingLeft(), getPaddingTop() + (int) Math.ceil(mFloatingHintPaint.getFontSpacing()),
				getPaddingRight(), getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence hint = getHint();
		if (TextUtils.isEmpty(getText()) || TextUtils.isEmpty(hint))
			return;
		mFloatingHintPaint.setColor(getHintTextColors().getColorForState(getDrawableState(),
				getCurrentHintTextColor()));
		float baseline = getScrollY() + getPaddingTop() - mFloatingHintPaint.descent();
		canvas.drawText(hint, 0, hint.length(), getScrollX() + getCompoundPaddingLeft(), baseline,
				mFloatingHintPaint);
	}
}
