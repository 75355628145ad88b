/*
 * Draws a vertical section-index bar down the right side of a ListView and a centred preview of
 * the touched section, and turns touches on the bar into setSelection jumps. The host view
 * forwards onSizeChanged, draw and onTouchEvent; onSizeChanged builds the bar rectangle, so it has
 * to run before the first draw or touch. Sections come from the adapter's SectionIndexer,
 * optionally with a header entry added in front. Touch handling also casts the indexer to
 * ContactsAdapter to read its show-if-empty flag.
 */
package com.talderex.group.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.talderex.group.adapter.ContactsAdapter;
import com.talderex.group.adapter.ContactsAdapter.Section;

public class IndexScroller {
	
	private int mCurrentSection = -1;//当前选中的节索引(在IndexList中的index, 不是item的position)
	private boolean mIsIndexing = false;//是否正在滚动
	private float mIndexbarWidth;//索引条的宽度
	private float mIndexbarMargin;//索引条的内边距
	private int mListViewWidth;//ListView的宽度
	private int mListViewHeight;//ListView的高度
	private float mPreviewPadding;//Preview的内边距
	private float mDensity;//屏幕密度因子
	private float mScaledDensity;//字体大小缩放因子
	private ListView mListView = null;
	private SectionIndexer mIndexer = null;
	private Section[] mSections = null;//表示A-Z的数组
	/**
	 * Null until onSizeChanged runs; draw, contains and getSectionByPoint all read it.
	 */
	private RectF mIndexbarRect;
	private String mScrollHeaderText;//列首的文字
	/**
	 * Read only inside setAdapter, so it and the header text must be set before setAdapter. The
	 * constructor calls setAdapter before either can be set, so the header entry appears only
	 * after setAdapter is called again.
	 */
	private boolean mCanScrollHeaderView;

	/**
	 * Bar sizes are in dp: at density 2 the bar is 40 px wide with 10 px margin and 10 px preview
	 * padding.
	 */
	public IndexScroller(Context context, ListView lv) {
		mDensity = context.getResources().getDisplayMetrics().density;
		mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		mListView = lv;
		// The ListView must already have its adapter, or mSections stays null here.
		setAdapter(mListView.getAdapter());

		mIndexbarWidth = 20 * mDensity;
		mIndexbarMargin = 5 * mDensity;
		mPreviewPadding = 5 * mDensity;
	}
	
	public RectF getRect() {
	    return mIndexbarRect;
	}

	/**
	 * An adapter that is not a SectionIndexer leaves the earlier indexer and sections in place.
	 */
	public void setAdapter(Adapter adapter) {
		if (adapter instanceof SectionIndexer) {
			mIndexer = (SectionIndexer) adapter;
			mSections = (Section[]) mIndexer.getSections();
			
			// 当列表第一个view为headerView时
			if (mCanScrollHeaderView) {
				// Header mode adds one entry with count 1 in front, so mSections[i] matches
				// indexer section i-1. For example, 26 letters become 27 entries.
				Section[] newSections = new Section[mSections.length + 1];
				newSections[0] = new Section(mScrollHeaderText, 1);
				System.arraycopy(mSections, 0, newSections, 1, mSections.length);
				mSections = newSections;
			}
		}
	}

	public void setFastScrollToHeaderView(boolean canFastScrollToHeaderView) {
		this.mCanScrollHeaderView = canFastScrollToHeaderView;
	}

	public void setScrollHeaderText(String header) {
		this.mScrollHeaderText = header;
	}

	/**
	 * The preview is drawn only while a valid section is selected, which lasts from ACTION_DOWN
	 * until ACTION_UP.
	 */
	public void draw(Canvas canvas) {

		// Draw the background
		drawPanel(canvas);
		drawPanelText(canvas);
		if (mSections != null && mCurrentSection >= 0
				&& mCurrentSection < mSections.length
				&& mSections[mCurrentSection] != null) {
			drawSelectText(canvas, mSections[mCurrentSection].getTitle());
		}
	}

	/**
	 * Returns true for a DOWN inside the bar and for every MOVE while indexing, and false
	 * otherwise, including on UP.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		boolean state = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (contains(event.getX(), event.getY())) {
				mIsIndexing = true;
				mCurrentSection = getSectionByPoint(event.getY());
				
				if (mCurrentSection >= 0
						&& mCurrentSection < mSections.length
						&& mSections[mCurrentSection] != null) {
					// A section with no items does not move the list unless the adapter's
					// getShowIfEmpty is true; in that case the list is only redrawn.
					if (mSections[mCurrentSection].getCount()>0 || ((ContactsAdapter)mIndexer).getShowIfEmpty())
					{
						int sIndex;
						// In header mode, entry 0 jumps to the very top and the other entries step
						// back one to reach the indexer's section. Header views are added because
						// indexer positions count only adapter rows: with 2 headers and a section
						// at 10, the selection is 12.
						if (mCanScrollHeaderView) {
							if (mCurrentSection == 0) {
								sIndex = 0;
							} else {
								sIndex = mIndexer.getPositionForSection(mCurrentSection - 1)
										+ mListView.getHeaderViewsCount();
							}
						} else {
							sIndex = mIndexer.getPositionForSection(mCurrentSection)
							+ mListView.getHeaderViewsCount();							
						}
					mListView.setSelection(sIndex);
					}
					else
					{
						// Redraws so the preview shows the touched letter even though the list
						// stays where it is.
						mListView.invalidate();
					}							
				}
				state = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// MOVE events count only after a DOWN inside the bar; moving outside the bar keeps the
			// last section chosen.
			if (mIsIndexing) {
				// If this event moves inside index bar
				if (contains(event.getX(), event.getY())) {
					mCurrentSection = getSectionByPoint(event.getY());
					if (mCurrentSection >= 0
							&& mCurrentSection < mSections.length
							&& mSections[mCurrentSection] != null) {
						if (mSections[mCurrentSection].getCount()>0 || ((ContactsAdapter)mIndexer).getShowIfEmpty())
						{
							int sIndex;
							if (mCanScrollHeaderView) {
								if (mCurrentSection == 0) {
									sIndex = 0;
								} else {
									sIndex = mIndexer
											.getPositionForSection(mCurrentSection - 1)
											+ mListView.getHeaderViewsCount();
								}
							} else {
								sIndex = mIndexer
										.getPositionForSection(mCurrentSection)
										+ mListView.getHeaderViewsCount();
							}
						mListView.setSelection(sIndex);
						}
						else
						{
							mListView.invalidate();
						}
						
					}
				}
				state = true;
			}

			break;
		// Clearing the section to -1 stops draw from showing the preview.
		case MotionEvent.ACTION_UP:
			if (mIsIndexing) {
				mIsIndexing = false;
				mCurrentSection = -1;
			}
			break;
		}
		return state;
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Uses the new size: w=720 with oldw=1080 gives 720.
		mListViewWidth = w;
		mListViewHeight = h;

		// The bar is inset by the margin from the right, top and bottom. For example, w=720,
		// h=1280 and density 2 give left 670, right 710, top 10 and bottom 1270.
		mIndexbarRect = new RectF(mListViewWidth - mIndexbarMargin
				- mIndexbarWidth, mIndexbarMargin, mListViewWidth
				- mIndexbarMargin, mListViewHeight - mIndexbarMargin);// 右侧素引滚动条的四边距离
	}

	/**
	 * There is no right-edge check, so any x at or past the bar's left edge counts.
	 */
	private boolean contains(float x, float y) {
		// Determine if the point is in index bar region, which includes the
		// right margin of the bar
		return x >= mIndexbarRect.left
				&& y >= mIndexbarRect.top
				&& y <= mIndexbarRect.top + mIndexbarRect.height();
	}

	/**
	 * Splits the bar's inner height into equal slots, one per section; touches in the top or
	 * bottom margin snap to the first or last entry. For example, top 10, height 1260, margin 10
	 * and 27 sections give slots of 1240/27 ≈ 45.9, so y=120 maps to 100/45.9 → 2.
	 */
	private int getSectionByPoint(float y) {
		// 去掉第一个以及倒数第一个多余的margin
		if (mSections == null || mSections.length == 0)
			return 0;
		if (y < mIndexbarRect.top + mIndexbarMargin)
			return 0;
		if (y >= mIndexbarRect.top + mIndexbarRect.height() - mIndexbarMargin)
			return mSections.length - 1;
		// 素引条的有效高度
		return (int) ((y - mIndexbarRect.top - mIndexbarMargin) / ((mIndexbarRect
				.height() - 2 * mIndexbarMargin) / mSections.length));

	}

	private int mPanelColor = Color.GRAY;//滚动条未选中颜色
	private int mPanelSelected = Color.BLACK;//滚动条选中时颜色
	private int mPanelTextColor = Color.WHITE;//滚动条英文文字的颜色
	/**
	 * Darker while indexing; a new Paint is made on every draw.
	 */
	private void drawPanel(Canvas canvas) {
		Paint indexbarPaint = new Paint();
		// Draw indexbar background
		indexbarPaint
				.setColor(mIsIndexing ? mPanelSelected
						 : mPanelColor);
		// setColor also sets alpha, so the translucency has to be applied after it.
		indexbarPaint.setAlpha(64);
		indexbarPaint.setAntiAlias(true);
		// 绘制圆角矩形,5,5表示x和y方向的圆角半径
		canvas.drawRoundRect(mIndexbarRect, 5 * mDensity, 5 * mDensity,
				indexbarPaint);
	}

	private void drawSelectText(Canvas canvas, String text) {
		Paint previewPaint = new Paint();
		previewPaint.setColor(Color.BLACK);
		previewPaint.setAlpha(96);
		previewPaint.setAntiAlias(true);
		previewPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

		// Preview will locate in the middle of the list
		// 素引条选框toast的区域
		Paint previewTextPaint = new Paint();
		previewTextPaint.setColor(mPanelTextColor);
		previewTextPaint.setAntiAlias(true);
		// 选中框英文字母尺寸大小
		previewTextPaint.setTextSize(50 * mScaledDensity);
		float previewTextWidth = previewTextPaint.measureText(text);
		// The preview is a square whose side is the text height plus padding on both sides,
		// centred in the list.
		float previewSize = 2 * mPreviewPadding + previewTextPaint.descent()
				- previewTextPaint.ascent();
		RectF previewRect = new RectF((mListViewWidth - previewSize) / 2,
				(mListViewHeight - previewSize) / 2,
				(mListViewWidth - previewSize) / 2 + previewSize,
				(mListViewHeight - previewSize) / 2 + previewSize);//选中toast的四边边距
		canvas.drawRoundRect(previewRect, 5 * mDensity, 5 * mDensity,
				previewPaint);
		// Centres the text horizontally; subtracting the negative ascent puts the baseline one
		// text height below the top padding, and the ±1 moves it one pixel left and down.
		canvas.drawText(
				text,
				previewRect.left + (previewSize - previewTextWidth) / 2 - 1,
				previewRect.top + mPreviewPadding - previewTextPaint.ascent()
						+ 1, previewTextPaint);
	}

	private void drawPanelText(Canvas canvas) {
		Paint indexPaint = new Paint();
		// Draw letters
		indexPaint.setColor(mPanelTextColor);
		indexPaint.setAlpha(255);
		indexPaint.setAntiAlias(true);
		// 素引条左侧字母尺寸大小
		indexPaint.setTextSize(12 * mScaledDensity);

		// Uses the same slot height as getSectionByPoint, so each drawn letter sits over the slot
		// that selects it.
		float sectionHeight = (mIndexbarRect.height() - 2 * mIndexbarMargin)
				/ mSections.length;//每一个字母的高度
		// Centres the text height vertically within its slot.
		float paddingTop = (sectionHeight - (indexPaint.descent() - indexPaint
				.ascent())) / 2;
		for (int i = 0; i < mSections.length; i++) {
			// A null entry still takes up its slot, so the entries below it do not shift up.
			if (mSections[i] != null) {
				float paddingLeft = (mIndexbarWidth - indexPaint
						.measureText(mSections[i].getTitle())) / 2;
				canvas.drawText(
						mSections[i].getTitle(),
						mIndexbarRect.left + paddingLeft,
						mIndexbarRect.top + mIndexbarMargin + sectionHeight
								* i + paddingTop - indexPaint.ascent(),
						indexPaint);
			}
		}
	}
	

}
