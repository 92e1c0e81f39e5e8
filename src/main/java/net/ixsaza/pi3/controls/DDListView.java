package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place. A touch that isOnDragPosition accepts
 * picks up its row (only while a drag or drop listener is set); a picture of the row follows the
 * finger, the list scrolls near its edges, and on release the drop listener gets the row's old
 * and new position. Positions count adapter rows, headers left out.
 */
public class DDListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface DragListener {
		void drag(int from, int to);
	}

	DropListener mDropListener;
	DragListener mDragListener;
	int mFloatGravity = Gravity.TOP | Gravity.LEFT;

	boolean mDragging;
	int mDragFrom;
	int mDragPos;
	int mTouchY;
	int mGrabOffset;
	Bitmap mFloatBitmap;
	Paint mFloatPaint;

	public DDListView(Context context) {
		super(context);
		mFloatPaint = new Paint();
		mFloatPaint.setAlpha(0xC0);
	}

	/** Whether a touch at x, y (list coordinates) picks up the row under it. */
	public boolean isOnDragPosition(int x, int y) {
		return true;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	/**
	 * Where the dragged picture sits: LEFT, RIGHT or CENTER_HORIZONTAL across the list, and TOP
	 * (the row keeps the place where it was grabbed), CENTER_VERTICAL or BOTTOM against the finger.
	 */
	public void setFloatGravity(int gravity) {
		mFloatGravity = gravity;
	}

	private int getItemCountOnly() {
		return getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}

	/** The adapter row under y, clamped to the rows there are. */
	private int rowAt(int y) {
		int pos = pointToPosition(getWidth() / 2, y);
		if (pos == INVALID_POSITION) pos = pointToPosition(getWidth() / 2, y - getDividerHeight());
		if (pos == INVALID_POSITION) {
			View first = getChildAt(0);
			pos = (first != null && y < first.getTop()) ? getFirstVisiblePosition() : getCount() - 1;
		}
		pos -= getHeaderViewsCount();
		int max = getItemCountOnly() - 1;
		if (pos > max) pos = max;
		if (pos < 0) pos = 0;
		return pos;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (mDropListener != null || mDragListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			int row = pos - getHeaderViewsCount();
			if (pos != INVALID_POSITION && row >= 0 && row < getItemCountOnly() && isOnDragPosition(x, y)) {
				View item = getChildAt(pos - getFirstVisiblePosition());
				if (item != null && startDrag(item, row, y)) {
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean startDrag(View item, int row, int y) {
		if (item.getWidth() <= 0 || item.getHeight() <= 0) return false;
		mFloatBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mFloatBitmap);
		item.draw(c);
		mDragging = true;
		mDragFrom = row;
		mDragPos = row;
		mTouchY = y;
		mGrabOffset = y - item.getTop();
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mTouchY = (int) ev.getY();
			int pos = rowAt(mTouchY);
			if (pos != mDragPos) {
				if (mDragListener != null) mDragListener.drag(mDragPos, pos);
				mDragPos = pos;
			}
			scrollNearEdges(mTouchY);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mTouchY = (int) ev.getY();
			int to = rowAt(mTouchY);
			stopDrag();
			if (mDropListener != null && to != mDragFrom) {
				mDropListener.drop(mDragFrom, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	/** Within the top or bottom sixth the list scrolls, faster nearer the edge. */
	private void scrollNearEdges(int y) {
		int h = getHeight();
		int zone = h / 6;
		if (zone <= 0) return;
		int speed = 0;
		if (y < zone) {
			speed = -(zone - y) / 2 - 1;
		} else if (y > h - zone) {
			speed = (y - (h - zone)) / 2 + 1;
		}
		if (speed != 0) {
			smoothScrollBy(speed, 30);
		}
	}

	private void stopDrag() {
		mDragging = false;
		if (mFloatBitmap != null) {
			mFloatBitmap.recycle();
			mFloatBitmap = null;
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging && mFloatBitmap != null) {
			int bw = mFloatBitmap.getWidth();
			int bh = mFloatBitmap.getHeight();
			int left;
			switch (mFloatGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.RIGHT:
				left = getWidth() - bw;
				break;
			case Gravity.CENTER_HORIZONTAL:
				left = (getWidth() - bw) / 2;
				break;
			default:
				left = 0;
			}
			int top;
			switch (mFloatGravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				top = mTouchY - bh / 2;
				break;
			case Gravity.BOTTOM:
				top = mTouchY - bh;
				break;
			default:
				top = mTouchY - mGrabOffset;
			}
			canvas.drawBitmap(mFloatBitmap, left, top, mFloatPaint);
		}
	}
}
