/*
 * Draws a map marker bitmap by painting onto a copy of a caller-supplied image: a filled circle, a
 * number, a bitmap icon and an icon-font glyph, each only if its setter was called since the last
 * getInstance. getInstance returns one shared instance and clears the feature bits, so a caller
 * does getInstance, setMarker, the wanted setters, draw, then getMarker. Each enabling setter ORs
 * a bit into mFlag and draw tests the bits in a fixed order, so later layers paint over earlier
 * ones. Colours and the icon bitmap are not cleared between uses.
 */
package org.welvirel.tnd.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import org.welvirel.tnd.app.App;

public class DrawerPOIMarker {
	
	public static final String TAG = DrawerPOIMarker.class.getName();
	
	private static final int FLAG_DRAW_TEXT = (1 << 0);
	private static final int FLAG_DRAW_ICON = (1 << 1);
	private static final int FLAG_FILL_BACKGROUND = (1 << 2);
	private static final int FLAG_DRAW_ICON_FONT = (1 << 3);
	
	private Context mContext;
	private Bitmap  mBackground;
	private Bitmap  mIcon = null;
	private int mSize;
	private int mBackgroundColor;
	private int mTextColor;
	private int mIconFont;
	/**
	 * The default of -1 has all bits set, which as an ARGB colour int is opaque white.
	 */
	private int mIconFontColor = -1;
	private int mFlag;
	private Canvas mCanvas;
	private Paint mPaint = new Paint();
	private Paint mPaintText = new Paint();
	/**
	 * Set by adjustTextSize: the distance from the bitmap's bottom edge to the icon-font baseline
	 * that centres the glyph vertically.
	 */
	int mTextBaseline;
	
	private static DrawerPOIMarker instance;
	
	public static synchronized DrawerPOIMarker getInstance(Context context) {
		if(instance == null) {
			instance = new DrawerPOIMarker(context);
		}
		
		// The Context from the first call is kept; every call clears the feature bits and restores
		// the icon typeface on the shared instance.
		instance.reset();
		
		return instance;
	}
	
	private DrawerPOIMarker(Context context) {
		mContext = context;
		mSize	= 0;
	}
	
	private void reset() {
		mFlag = 0;
		mPaintText.setTypeface(App.iconFont);
	}
	
	public void setSizeOfPOIs(int size) {
		mSize = size;
		mFlag |= FLAG_DRAW_TEXT;
	}
	
	public void setMarker(Bitmap marker) {
		// Draws on a mutable copy, so the passed bitmap stays unchanged; setMarker must run before
		// draw, which uses mCanvas and mBackground.
		mBackground = marker.copy(marker.getConfig(), true);
		if (mCanvas == null) {
			mCanvas = new Canvas();
		}
		mCanvas.setBitmap(mBackground);
	}
	
	public void setFontForMarker(Typeface font) {
		mPaintText.setTypeface(font);
	}
	
	public void setIconFontForMarker(int resId) {
		mIconFont = resId;
		mFlag |= DrawerPOIMarker.FLAG_DRAW_ICON_FONT;
	}
	
	public void setIconFontColor(int color) {
		mIconFontColor = color;
	}
	
	public void setIconForMarker(Bitmap icon) {
		mIcon = icon;
		mFlag |= DrawerPOIMarker.FLAG_DRAW_ICON;
	}
	
	public void setIconForMarker(int resId) {
		// Recycles the icon held from an earlier call before it is replaced by the decoded
		// resource.
		if(mIcon != null) {
			if(!mIcon.isRecycled()) {
				mIcon.recycle();
			}
			mIcon = null;
		}
		mIcon = BitmapFactory.decodeResource(mContext.getResources(), resId);
		mFlag |= DrawerPOIMarker.FLAG_DRAW_ICON;
	}
	
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		mFlag |= FLAG_FILL_BACKGROUND;
	}
	
	public void setTextColor(int color) {
		mTextColor = color;
	}
	
	public void draw(boolean selected) {
		mCanvas.save();
		int wView = mBackground.getWidth();
		int hView = mBackground.getHeight();
		
		mPaint.setAntiAlias(true);
		mPaint.setColor(mBackgroundColor);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The count below is measured with this paint, and its copy draws at the same size, so the
		// width used for centring matches what is drawn.
		mPaint.setTextSize(hView / 2);
		
		if((mFlag & FLAG_FILL_BACKGROUND) == FLAG_FILL_BACKGROUND) {
			// The circle sits centred horizontally in the upper part: for an 80x100 marker, centre
			// (40, 30) and radius 20.
			mCanvas.drawCircle(wView / 2, hView / 4 + 5, hView / 5, mPaint);
		}
		
		if((mFlag & FLAG_DRAW_TEXT) == FLAG_DRAW_TEXT) {
			
			Paint paintText = new Paint(mPaint);
			paintText.setColor(mTextColor);
			float wText = mPaint.measureText(mSize + "");
			// Centres the count horizontally with its baseline at mid-height; a text width of 24
			// in an 80-wide marker starts at x = 28.
			mCanvas.drawText(mSize + "", (wView - wText) / 2, hView / 2, paintText);
			
		}
		
		if((mFlag & FLAG_DRAW_ICON) == FLAG_DRAW_ICON) {
			Log.d(TAG, "Test");
			// When selected, the icon's top sits at one twelfth of the height; otherwise the icon
			// is centred both ways.
			if(selected) {
				mCanvas.drawBitmap(mIcon, wView / 2 - mIcon.getWidth() / 2, hView / 12, null);
			} else {
				mCanvas.drawBitmap(mIcon, wView / 2 - mIcon.getWidth() / 2, hView / 2- mIcon.getHeight() / 2, null);
			}
		}
		
		if((mFlag & FLAG_DRAW_ICON_FONT) == FLAG_DRAW_ICON_FONT) {
			String text = App.res.getString(mIconFont);
			adjustTextSize(text);

			mPaintText.setTextAlign(Paint.Align.CENTER);
			mPaintText.setColor(mIconFontColor);
			// Unselected uses the baseline from adjustTextSize, which centres the glyph; selected
			// puts the baseline at mid-height, which raises the glyph.
			if(!selected) {
				mCanvas.drawText(text, wView / 2, hView - mTextBaseline, mPaintText);	
			} else {
				mCanvas.drawText(text, wView / 2, hView / 2, mPaintText);
			}
		}
		
		mCanvas.restore();
		
	}
	
	public Bitmap getMarker() {
		return mBackground;
	}
	
	/**
	 * Scales mPaintText so the glyph's ink height is 30% of the marker height, then sets
	 * mTextBaseline. Empty text returns early, leaving the previous size and baseline.
	 */
	void adjustTextSize(String text) {
		if (text.length() == 0)
			return;

		// Make text paint so big
		mPaintText.setTextSize(100);

		Rect bounds = new Rect();
		mPaintText.getTextBounds(text, 0, text.length(), bounds);
		int hText = bounds.bottom - bounds.top;

		int hView = mBackground.getHeight();

		// Ideal size of letter.
		float size = hView * 0.3F;

		// Ink height grows in proportion to text size, so one measurement at 100 gives the ratio:
		// marker height 100 and measured height 70 yield 30 / 70 * 100 ≈ 42.9.
		float textSize = size / hText * 100;
		mPaintText.setTextSize(textSize);
		mPaintText.setTextScaleX(1);

		mPaintText.getTextBounds(text, 0, text.length(), bounds);
		hView = mBackground.getHeight();

		hText = bounds.bottom - bounds.top;
		// Bounds are relative to the baseline, so drawing at hView - mTextBaseline puts the
		// glyph's top at (hView - hText) / 2: with hText 30, bottom 0 and hView 100, mTextBaseline
		// is 35 and the glyph spans 35 to 65.
		mTextBaseline = bounds.bottom + (hView - hText) / 2;
	}
	
}
