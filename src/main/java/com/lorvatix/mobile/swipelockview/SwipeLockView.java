/*
 * Turns touches on a three-by-three grid into a swipe pattern, passes each touched cell's tag to a
 * SwipeLockCryptor, and draws the path, circles and arrows. onTouchEvent sends each gesture
 * through handleActionDown, handleActionMove and handleActionUp. These call detectAndAddHit, which
 * appends the cell to mPatternforDraw, updates the turn count nodesize and feeds the cryptor. On
 * lift, notifyPatternDetected checks the point and turn counts and reports to the listener. A
 * Timer then posts to PatternResetHandler, which saves the pattern into mPatternforError and
 * clears the display. All drawing goes to an offscreen bitmap created in onSizeChanged, which
 * onDraw copies to the screen.
 */
package com.lorvatix.mobile.swipelockview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorvatix.mobile.log.MLog;
import com.lorvatix.mobile.swipelockcryptor.SwipeLockCryptor;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("ALL")
public class SwipeLockView extends View {
	/**
	 * The four modes are consecutive values, so setPathMode can range-check them; only SP_SS_NL
	 * makes the path visible.
	 */
	public final static int NP_SS_SL = 1001; // 不显示滑动路径，显示选中点

    public final static int NP_NL_SS = 1002; // 不显示滑动路径

	public final static int NP_NL_NS = 1003; // 不显示滑动路径，选中时不振动

	public final static int SP_SS_NL = 1004; // 显示滑动路径

	/**
	 * Upper limit on counted turns; checkResult and notifyPatternDetected reject both a larger
	 * nodesize and a larger required minimum.
	 */
	private final static int MaxKinkPointCount = 7;

	private static final String VERSION_2 = "v3.0.1.1";

	private Paint mBgPaint, mBCirclePaint, mSCirclePaint, mArrowPaint, mPathPaint;

	/**
	 * Tags of the cells hit in the current gesture, in touch order; isCellDetected searches it, so
	 * a cell can join only once per gesture.
	 */
	private ArrayList<Integer> mPatternforDraw = new ArrayList<Integer>(9);

	/**
	 * Copy of the last finished pattern, kept after mPatternforDraw is reset so results and the
	 * error display can still use it.
	 */
	private ArrayList<Integer> mPatternforError = new ArrayList<Integer>(9);

	private SwipeLockListener mSwipeLockListener;

	private SwipeLockCryptor mSwipeLockCryptor;

	private boolean mIsShowarrows = true;

	/**
	 * Last cell that triggered the hidden-path vibration, so each newly selected cell vibrates
	 * once instead of on every redraw.
	 */
	private int moveCell = -1;

	/**
	 * previousDisapper becomes false on touch-down and true when the reset message runs;
	 * handleActionDown resets the view first if a previous pattern is still shown.
	 */
	private boolean mIsPathVisible = true, mPatternInProgress = false, previousDisapper = true;

	/**
	 * Reset to 0 on each touch-down and raised only by CalculationNode.
	 */
	private int nodesize = 0; //断点数

	/**
	 * Last finger position; stays -1 until the first touch.
	 */
	private float mInProgressX = -1;

	private float mInProgressY = -1;

	/**
	 * A sliding window of the centers of the three most recent hit cells, used to detect turns.
	 */
	private float firstNodeX, firstNodeY, secondNodeX, secondNodeY, thirdNodeX, thirdNodeY; // 三个断点坐标

	/**
	 * Zero means the circle radius comes from mRadiusFactor; values larger than half a cell also
	 * fall back to it.
	 */
	private float mBCircleSize = 0.0f;

	private int mBCircleColor = Color.argb(255, 68, 193, 230), mHighlightColor = Color.argb(255, 0, 170, 255),
			mErrorColor = Color.argb(255, 248, 69, 69);

	private int mMinSwipePointCount, mMinKinkPointCount;

	private int mViewWidth, mViewHeight;

	/**
	 * Both are set to the same value, so each of the nine cells is square.
	 */
	private float mSquareWidth, mSquareHeight;

	/**
	 * Offsets that center the square grid along the longer side of the view.
	 */
	private float mTopMargin;

	private float mWidthMargin;

	/**
	 * Path stroke width is mSquareWidth * 0.05 * 0.25 * 2; with a 300 px cell that is 7.5 px.
	 */
	private float mDiameterFactor = 0.05f;

	/**
	 * Default circle radius is min cell side * 0.6 / 2, which is 90 px for a 300 px cell.
	 */
	private float mRadiusFactor = 0.6f;

	private final Path mCurrentPath = new Path();

	private final Rect mInvalidate = new Rect();

	private final Rect mTmpInvalidateRect = new Rect();

	/**
	 * Delays before the shown pattern is cleared, after normal input and after an error display;
	 * zero posts the reset at once.
	 */
	private long mPathDuration = 0, mErrorPathDuration = 0;

	private Timer mTimer;

	private TimerTask mTimerTask;

	/**
	 * True while taking input; false while the error display is shown, which switches drawing to
	 * mErrorColor and mWrongBitmap.
	 */
	private boolean mIsInputState = true;

	/**
	 * mHitFactor1 sets the share of a cell's row or column band that counts as a hit; mHitFactor2
	 * sets a smaller hit square used only for the center cell.
	 */
	private float mHitFactor1 = 0.6f, mHitFactor2 = 0.4f;

	/**
	 * Offscreen canvas over mBitmap; it is null until onSizeChanged runs, and resetPattern points
	 * it at a fresh bitmap.
	 */
	private Canvas mCanvas;

	private Bitmap mBitmap;

	boolean mVibrator = false;

	long mVibratorTime = 0;

	/**
	 * Reused destination rectangle for scaling the circle icons.
	 */
	Rect dst = new Rect();

	/**
	 * Icon drawing is used only when both mNormalBitmap and mWrongBitmap are set (see
	 * isHaveBitmap).
	 */
	private Bitmap mNormalBitmap = null;

	private Bitmap mWrongBitmap = null;

	private int munShowMode = SP_SS_NL;

    private String mServerRandom;

	/**
	 * Holds the cryptor failure caught during the current gesture; if the count checks pass,
	 * notifyPatternDetected reports it instead of code 0.
	 */
	private CodeException exception = null;

    /**
     * Cell tag for each grid position (index row * 3 + col), filled from the cryptor on
     * touch-down; null entries mean a position's tag is its index.
     */
    private Integer[] itemTags = new Integer[9];

	Context mContext;

	/**
	 * Non-null while an error display is pending, which makes showErrorStatewithColor return
	 * without doing anything.
	 */
	private Timer mErrorTimer = null;

	private TimerTask mTimerErrorTask;

	public SwipeLockView(Context context) throws CodeException {
		super(context);
		mContext = context;
		init();
	}

	public SwipeLockView(Context context, AttributeSet attrs) throws CodeException {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * Checks for a null serverRandom before init runs, and passes it to the cryptor only after
	 * init has created the cryptor.
	 */
	public SwipeLockView(Context context, String serverRandom) throws CodeException {
		super(context);
		if (serverRandom == null) {
			throw new CodeException(-1342111738);
		}
		mContext = context;
		init();
		if (mSwipeLockCryptor == null) {
			throw new CodeException(-1342111740);
		}

		mServerRandom = serverRandom;
		mSwipeLockCryptor.setServerRandom(serverRandom);
	}

	@SuppressLint("NewApi")
    private void init() throws CodeException {

		// The cast requires the view's context to be an Activity; FLAG_SECURE keeps the window out
		// of screenshots and non-secure displays.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}

		MLog.loadMLogLibrary();
		String path = File.separator + "cfcalog.log";
		// The log file goes in the app's private files directory.
		MLog.init(mContext.getFilesDir().getAbsolutePath() + path, 100 * 1024);

		mBgPaint = new Paint();
		mBCirclePaint = new Paint();
		mSCirclePaint = new Paint();
		mArrowPaint = new Paint();
		mPathPaint = new Paint();

		mPathPaint.setAntiAlias(true);
		mPathPaint.setDither(true);
		mPathPaint.setColor(mHighlightColor);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);

		// Each view gets its own cryptor instance; construction fails if none can be made.
		mSwipeLockCryptor = SwipeLockCryptor.createInstance(getContext());
		if (mSwipeLockCryptor == null) {
			throw new CodeException(-1342111740);
		}
	}

	public void setPathDuration(long duration, boolean error) throws CodeException {
		// Negative delays are rejected; the error flag chooses which of the two delays is set.
		if (duration < 0) {
			throw new CodeException(-1342111738);
		}
		if (error) {
			this.mErrorPathDuration = duration;
		} else {
			this.mPathDuration = duration;
		}
	}

	public void setCipherType(int encryptType) throws CodeException {
		// Only 0 and 1 are accepted; the value is passed to the cryptor as a key selector.
		if (encryptType != 0
                && encryptType != 1) {
			throw new CodeException(-1342111738);
		}
		if (mSwipeLockCryptor == null) {
			throw new CodeException(-1342111740);
		}
		mSwipeLockCryptor.setPublicKey(encryptType);
	}

	public void setPathMode(int showMode) throws CodeException {
		// Values outside NP_SS_SL..SP_SS_NL are rejected; all modes other than SP_SS_NL hide the
		// path.
		if (showMode > SP_SS_NL || showMode < NP_SS_SL) {
			throw new CodeException(-1342111727);
		}

		if (showMode == SP_SS_NL) {
			mIsPathVisible = true;
		} else {
			mIsPathVisible = false;
		}
		munShowMode = showMode;
	}

	public void setSwipeLockListener(SwipeLockListener swipeLockListener) {
		mSwipeLockListener = swipeLockListener;
	}

	public void setIsShowArrows(boolean isShowArrows) {
		mIsShowarrows = isShowArrows;
	}

	public void setMinSwipePointCount(int minSwipePointCount) throws CodeException {
		// Allowed range is 0 to 9 inclusive, matching the nine cells.
		if (minSwipePointCount < 0 || minSwipePointCount > 9) {
			throw new CodeException(-1342111738);
		}
		mMinSwipePointCount = minSwipePointCount;
	}

	public void setMinKinkPointCount(int minKinkPointCount) throws CodeException {
		// Values from 8 to 9 pass here but are rejected later by checkResult and
		// notifyPatternDetected, since they exceed MaxKinkPointCount.
		if (minKinkPointCount < 0 || minKinkPointCount > 9) {
			throw new CodeException(-1342111738);
		}
		mMinKinkPointCount = minKinkPointCount;
	}

	public void setServerRandom(String serverRandom) throws CodeException {
		if (serverRandom == null) {
			throw new CodeException(-1342111738);
		}
		if (mSwipeLockCryptor == null) {
			throw new CodeException(-1342111740);
		}
		this.mServerRandom = serverRandom;

		mSwipeLockCryptor.setServerRandom(serverRandom);
	}

	/**
	 * 清除已输入的内容并重置图案。
	 */
	public void clear() throws CodeException {
		// Wipes the cryptor's input and the drawn pattern and cancels both timers; mErrorTimer is
		// nulled so a later error display is not blocked, and mPatternforError is kept.
		if (mSwipeLockCryptor == null) {
			throw new CodeException(-1342111740);
		}
		mSwipeLockCryptor.clearAllCharacters();
		resetPattern();
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mErrorTimer != null) {
			mErrorTimer.cancel();
			mErrorTimer = null;
		}
	}

	public void setBCircleColor(int bCircleColor) {
		mBCircleColor = bCircleColor;
	}

	public void setBCircleSize(float circleSize) {
		mBCircleSize = circleSize;
	}

	public void setHighlightColor(int highlightColor) {
		mHighlightColor = highlightColor;
	}

	/**
	 * Shows the last pattern in the given color and returns early while an error display is
	 * already pending.
	 */
	public void showErrorStatewithColor(int color) throws CodeException {
		if (mErrorTimer != null) return;
		if(mPatternforError.size() == 0 && mPatternforDraw.size() == 0) {
			throw new CodeException(-1342111736);
		} else {
			mErrorColor = color;
			mPatternInProgress = false;
			mIsInputState = false;
			// If the reset already ran, the pattern is restored from mPatternforError so it can be
			// drawn again.
			if (mPatternforDraw.size() == 0)
				copyList(mPatternforError, mPatternforDraw);

			// Clears the offscreen pixels so the pattern is redrawn in the error color instead of
			// over the old strokes.
			mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
			invalidate();

			// mIsInputState is false here, so this schedules the error timer using
			// mErrorPathDuration.
			setPathdurationTimer();

			if (mPatternforError != null) {
				// The saved copy is dropped, and the reset handler does not save it again while in
				// error state.
				mPatternforError.clear();
			}

			if (mVibrator) {
				Vibrate();
			}
		}
	}

	/**
	 * Compares this view's input with another view's input through the cryptor handles; the other
	 * view's getSwipeLockCryptor must return a SwipeLockCryptor.
	 */
	public boolean checkInputValueMatch(SwipeLockView LockView) throws CodeException {
		return mSwipeLockCryptor.checkInputValueMatch(((SwipeLockCryptor) LockView
				.getSwipeLockCryptor()).getHandle());
	}

	/**
	 * The point count is taken from whichever list is non-empty; if both hold cells it stays 0.
	 * The result gets its length and turn count before the checks, which run in order: too few
	 * points, a required minimum above 7, too few turns, then too many turns.
	 */
	private <T extends BaseResult> void checkResult(T result) throws CodeException {
		int swipePointCount = 0;
		if (mPatternforDraw.size() == 0) {
			swipePointCount = mPatternforError.size();
		} else if (mPatternforError.size() == 0) {
			swipePointCount = mPatternforDraw.size();
		}

		result.setInputLength(swipePointCount);
		result.setBreakpoint(nodesize);
		if (swipePointCount < mMinSwipePointCount) {
			throw new CodeException(-1342111736);
		}
		if (mMinKinkPointCount > MaxKinkPointCount) {
			throw new CodeException(-1342111728);
		}
		if (nodesize < mMinKinkPointCount) {
			throw new CodeException(-1342111735);
		}
		if (nodesize > MaxKinkPointCount) {
			throw new CodeException(-1342111728);
		}
	}

	/**
	 * Uses padding value 1 with the caller's hash choice; checkResult throws before any encryption
	 * if the counts fail.
	 */
	public SwipeLockResult getBase64EncryptedHashValueWithHashAlg(HashType hashType, HashDataFormatType hashDataFormatType) throws CodeException {
		SwipeLockResult lockResult = new SwipeLockResult();
		checkResult(lockResult);
		lockResult.setEncryptInput(mSwipeLockCryptor.getEncryptedValue(1, hashType, hashDataFormatType));
		lockResult.setRandomEncryptInput(mSwipeLockCryptor.getEncryptRandomNumber());
		return lockResult;
	}

    /**
     * The hash type is fixed to SHA-1 and the format to Base64; only the padding is the caller's
     * choice.
     */
    public SwipeLockResult getBase64EncryptedValue(int padding) throws CodeException {
		SwipeLockResult lockResult = new SwipeLockResult();
		checkResult(lockResult);
		lockResult.setEncryptInput(mSwipeLockCryptor.getEncryptedValue(padding, HashType.SIPKIT_HASH_SHA1, HashDataFormatType.SIPKIT_HASH_FORMAT_BASE64));
		lockResult.setRandomEncryptInput(mSwipeLockCryptor.getEncryptRandomNumber());
		return lockResult;
    }

	public SwipeLockHashResult getPlainDataHashValue() throws CodeException {
		SwipeLockHashResult hashResult = new SwipeLockHashResult();
		checkResult(hashResult);
		hashResult.setPlainDataHashValue(mSwipeLockCryptor.getPlainDataHashValue());
		return hashResult;
	}

	public void setVibrator(boolean isvibrator, long vibrationTime) {
		mVibrator = isvibrator;
		mVibratorTime = vibrationTime;
	}

	public void setBCircleIcon(Bitmap normalBitmap, Bitmap wrongBitmap) {
		mNormalBitmap = normalBitmap;
		mWrongBitmap = wrongBitmap;
	}

	private void resetPattern() {
		// Recycles the old bitmap and starts a blank one, so every stroke drawn through mCanvas
		// disappears; nothing is allocated before the first layout.
		mPatternforDraw.clear();
		mIsInputState = true;
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		if (mViewWidth > 0 && mViewHeight > 0) {
			// Uses the full view size, matching the bitmap allocated in onSizeChanged.
			mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			if (mCanvas != null) {
				mCanvas.setBitmap(mBitmap);
			}
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Grid size excludes padding, but the margins below use the raw size; for 1080 x 1400 with
		// no padding, mTopMargin is 160 and each cell is 360.
		mViewWidth = w - getPaddingRight() - getPaddingLeft();
		mViewHeight = h - getPaddingBottom() - getPaddingTop();

		if (h > w) {
			mTopMargin = (h - w) / 2;
			mWidthMargin = 0;
		} else {
			mWidthMargin = (w - h) / 2;
			mTopMargin = 0;
		}

		mSquareWidth = mSquareHeight = Math.min(mViewWidth / 3.0f, mViewHeight / 3.0f);

		// Each size change allocates a new bitmap and canvas, so earlier offscreen drawing is
		// lost.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mCanvas.drawColor(Color.TRANSPARENT);
	}

	/**
	 * Runs the same checks as checkResult, but on mPatternforDraw, and reports the first failure
	 * to the listener instead of throwing. Without a listener it does nothing.
	 */
	private void notifyPatternDetected() {

		if (mSwipeLockListener != null) {
			if (mPatternforDraw.size() < mMinSwipePointCount) {
				mSwipeLockListener.onSwipeFinish(this, new CodeException(-1342111736));
				return;
			}
			if (mMinKinkPointCount > MaxKinkPointCount) {
				mSwipeLockListener.onSwipeFinish(this, new CodeException(-1342111728));
				return;
			}
			if (nodesize < mMinKinkPointCount) {
				mSwipeLockListener.onSwipeFinish(this, new CodeException(-1342111735));
				return;
			}

			if (nodesize > MaxKinkPointCount) {
				mSwipeLockListener.onSwipeFinish(this, new CodeException(-1342111728));
				return;
			}
			if (exception == null) {
				mSwipeLockListener.onSwipeFinish(this, new CodeException(0));
			} else {
				mSwipeLockListener.onSwipeFinish(this, exception);
			}

		}
	}

	private int detectAndAddHit(float x, float y) {
		final int cellTag = checkForNewHit(x, y);
		if (cellTag != -1) {

			// The cell is added before CalculationNode so the count it receives is 1-based and
			// includes this cell.
			addCellToPattern(cellTag);

			if (mSwipeLockCryptor != null)
			CalculationNode(cellTag, mPatternforDraw.size());
			// A cryptor failure is stored rather than thrown, so touch handling continues and the
			// failure is reported on lift.
			try {
				mSwipeLockCryptor.updateEncryptedData(cellTag);
			} catch (CodeException e) {
				exception = e;
			}

			return cellTag;
		}
		return -1;
	}

	private void addCellToPattern(int cellTag) {
		mPatternforDraw.add(cellTag);
	}

	/**
	 * Replaces the contents of target with those of data.
	 */
	private synchronized void copyList(ArrayList<Integer> data, ArrayList<Integer> target) {
		target.clear();
		for (Integer cellTag : data) {
			target.add(cellTag);
		}
	}

	private int checkForNewHit(float x, float y) {

		final int row = getRowHit(y);
		if (row < 0) {
			return -1;
		}

		final int column = getColumnHit(x);
		if (column < 0) {
			return -1;
		}
		// The center cell needs a smaller hit square of mHitFactor2; with 300 px cells that is a
		// 120 px square instead of a 180 px band, so diagonal swipes through the middle are less
		// likely to pick it.
		if (row == 1 && column == 1) {
			float hitSize = mSquareHeight * mHitFactor2;
			// 正中心原点
			float xCenterX = getPaddingLeft() + mWidthMargin + (mSquareWidth - hitSize) / 2f + mSquareWidth;
			float yCenterY = getPaddingTop() + mTopMargin + (mSquareHeight - hitSize) / 2f + mSquareHeight;

			if (x < xCenterX || x > xCenterX + hitSize || y < yCenterY || y > yCenterY + hitSize) return -1;
		}

		final int cellTag = getCellTag(row, column);
		// A cell already in the pattern counts as no hit.
		if (isCellDetected(cellTag)) {
			return -1;
		}
		return cellTag;
	}

	private int getRowHit(float y) {

		final float squareHeight = mSquareHeight;
		// Only the middle part of each row is hit-sensitive; with 300 px cells and no offsets,
		// rows 0 to 2 cover y 60 to 240, 360 to 540 and 660 to 840, so y = 300 gives -1.
		float hitSize = squareHeight * mHitFactor1;
		float offset = getPaddingTop() + mTopMargin + (squareHeight - hitSize) / 2f;

		for (int i = 0; i < 3; i++) {
			final float hitTop = offset + squareHeight * i;
			if (y >= hitTop && y <= hitTop + hitSize) {
				return i;
			}
		}

		return -1;
	}

	private int getColumnHit(float x) {

		final float squareWidth = mSquareWidth;
		float hitSize = squareWidth * mHitFactor1;

		// Same banding as getRowHit, applied horizontally with the width margin.
		float offset = getPaddingLeft() + mWidthMargin + (squareWidth - hitSize) / 2f;
		for (int i = 0; i < 3; i++) {

			final float hitLeft = offset + squareWidth * i;
			if (x >= hitLeft && x <= (hitLeft + hitSize)) {
				return i;
			}
		}

		return -1;
	}

	private int getCellTag(int row, int col) {
		// Maps a grid position to its tag, or to the position index when no tag layout was loaded.
		return itemTags[row * 3 + col] != null ? itemTags[row * 3 + col] : row * 3 + col;
	}

	private int getCol(int cellTag) {
		// Looks up the position holding the tag and returns its column; without a loaded layout,
		// tag 7 gives column 1. A tag not found maps to position 0.
		if (itemTags[0] == null) return cellTag % 3;
		int col = 0;
		for (int i = 0; i < 9; i++) {
			if (itemTags[i] == cellTag) {
				col = i;
				break;
			}
		}
		return col % 3;
	}

	private int getRow(int cellTag) {
		// Same reverse lookup as getCol, returning the row; tag 7 gives row 2 without a layout.
		if (itemTags[0] == null) return cellTag / 3;
		int row = 0;
		for (int i = 0; i < 9; i++) {
			if (itemTags[i] == cellTag) {
				row = i;
				break;
			}
		}
		return row / 3;
	}

	private boolean isCellDetected(int cellTag) {
		return mPatternforDraw.contains(cellTag);
	}

	private int getDetectedCellTag(int index) {
		// Returns -1 for an index outside the pattern.
		if (index >= 0 && index < mPatternforDraw.size()) {
			return mPatternforDraw.get(index);
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		// Down, up, move and cancel are all consumed; a cancel during a gesture discards the
		// partial pattern.
		case MotionEvent.ACTION_DOWN:
			handleActionDown(event);
			return true;

		case MotionEvent.ACTION_UP:
			handleActionUp();
			return true;

		case MotionEvent.ACTION_MOVE:
			handleActionMove(event);
			return true;

		case MotionEvent.ACTION_CANCEL:
			if (mPatternInProgress) {
				mPatternInProgress = false;
				resetPattern();
			}
			return true;

			default:
				return false;
		}
	}

	private void handleActionDown(MotionEvent event) {

		// A pattern still on screen, or left in the list, is cleared and its pending timers are
		// stopped before new input starts.
		if (!previousDisapper || mPatternforDraw.size() > 0) {
			mPatternInProgress = false;
			invalidate();
			resetPattern();
			if (mTimer != null) {
				mTimer.cancel();
			}
			if (mErrorTimer != null) {
				mErrorTimer.cancel();
				mErrorTimer = null;
			}
		}
		mPatternforError.clear();

		previousDisapper = false;
		nodesize = 0;
		exception = null;
		if (mSwipeLockCryptor == null) {
			exception = new CodeException(-1342111740);
		}
		try {
			// The cryptor's input is cleared and the tag layout reloaded on every touch-down; a
			// layout shorter than nine entries leaves the previous tags in place.
			mSwipeLockCryptor.clearAllCharacters();
			int[] itemTag = mSwipeLockCryptor.getItemTag();
			if (itemTag.length >= 9) {
				for (int i = 0; i < 9; i++) {
					itemTags[i] = itemTag[i];
				}
			}
		} catch (CodeException e) {
			exception = e;
		}

		if (mSwipeLockListener != null) {
			mSwipeLockListener.onSwipeStart();
		}

		final float x = event.getX();
		final float y = event.getY();
		final int cellHit = detectAndAddHit(x, y);
		if (cellHit != -1) {
			mPatternInProgress = true;
			mIsInputState = true;
		}
		// Only the hit cell's square is redrawn.
		if (cellHit != -1) {
			final float centerX = getCenterXForColumn(getCol(cellHit));
			final float centerY = getCenterYForRow(getRow(cellHit));
			final float cellWidth = mSquareWidth;
			final float cellHeight = mSquareHeight;

			final int left = (int) (centerX - cellWidth / 2f);
			final int top = (int) (centerY - cellHeight / 2f);
			final int right = (int) (centerX + cellWidth / 2f);
			final int bottom = (int) (centerY + cellHeight / 2f);
			invalidate(left, top, right, bottom);
		}
		mInProgressX = x;
		mInProgressY = y;
	}

	private void handleActionMove(MotionEvent event) {

		// Half the path stroke width, used to pad the dirty rectangle.
		final float radius = mSquareWidth * mDiameterFactor * 0.25f;
		final int historySize = event.getHistorySize();
		mTmpInvalidateRect.setEmpty();
		// Historical samples are processed in order before the current point, so cells crossed
		// between two move events are still detected.
		for (int i = 0; i < historySize + 1; i++) {
			final float x = i < historySize ? event.getHistoricalX(i) : event.getX();
			final float y = i < historySize ? event.getHistoricalY(i) : event.getY();

			final int cellHit = detectAndAddHit(x, y);
			final int patternSize = mPatternforDraw.size();

			if (cellHit != -1) {
				// The first cell may be reached during a move rather than on touch-down; that is
				// when the pattern starts.
				if (patternSize == 1) {
					mPatternInProgress = true;
				}
			}

			if (mPatternInProgress && patternSize > 0) {
				final int lastCellTag = getDetectedCellTag(mPatternforDraw.size() - 1);
				final float lastCellCenterX = getCenterXForColumn(getCol(lastCellTag));
				final float lastCellCenterY = getCenterYForRow(getRow(lastCellTag));

				// Adjust for drawn segment from last cell to (x,y). Radius
				// accounts for line width.
				float left = Math.min(lastCellCenterX, x) - radius;
				float right = Math.max(lastCellCenterX, x) + radius;
				float top = Math.min(lastCellCenterY, y) - radius;
				float bottom = Math.max(lastCellCenterY, y) + radius;

				// Invalidate between the pattern's new cell and the pattern's
				// previous cell
				if (cellHit != -1) {

					// Adjust for the final dot hit.
					final float width = mSquareWidth * 0.5f;
					final float height = mSquareHeight * 0.5f;

					final float cellHitCenterX = getCenterXForColumn(getCol(cellHit));
					final float cellHitCenterY = getCenterYForRow(getRow(cellHit));

					// The newly hit cell's square, plus 5 dp, is added to the dirty area.
					left = Math.min(cellHitCenterX - width, left) - dip2px(5);
					right = Math.max(cellHitCenterX + width, right) + dip2px(5);
					top = Math.min(cellHitCenterY - height, top) - dip2px(5);
					bottom = Math.max(cellHitCenterY + height, bottom) + dip2px(5);
				}
			mTmpInvalidateRect.union(Math.round(left), Math.round(top),
					Math.round(right), Math.round(bottom));
			}
		}
		mInProgressX = event.getX();
		mInProgressY = event.getY();
		// Redraws the union of last move's area and this one, so the previous segment is
		// repainted, then keeps this area for the next move.
		mInvalidate.union(mTmpInvalidateRect);
		invalidate(mInvalidate);
		mInvalidate.set(mTmpInvalidateRect);
	}

	private void handleActionUp() {
		if (mSwipeLockCryptor == null) {
			mSwipeLockListener.onSwipeFinish(this,
					new CodeException(-1342111736));
		}
		// A lift with no cell hit does nothing.
		if (!mPatternforDraw.isEmpty()) {
			mPatternInProgress = false;
			notifyPatternDetected();
			// In error state the display is left to the error timer. With the path hidden, the
			// pattern is saved and cleared at once; otherwise it stays visible for mPathDuration.
			if (mIsInputState) {
				if (mIsPathVisible) {
					invalidate();
					setPathdurationTimer();
				} else {
					copyList(mPatternforDraw, mPatternforError);
					resetPattern();
				}
			}
		}
	}

	/**
	 * Timer threads only post message 0; the reset itself runs in PatternResetHandler on the
	 * thread that created the view. The input branch cancels any error timer, and the error branch
	 * cancels the input timer.
	 */
	private void setPathdurationTimer() {
		if(mIsInputState) {
			if (mErrorTimer != null) {
				mErrorTimer.cancel();
				mErrorTimer = null;
			}
			mTimer = new Timer();
			mTimerTask = new TimerTask() {
				public final void run() {
					mhandler.sendEmptyMessage(0);
					mTimer.cancel();
				}
			};
			mTimer.schedule(mTimerTask, mPathDuration);
		} else {
			if (mTimer != null) mTimer.cancel();
			mErrorTimer = new Timer();
			mTimerErrorTask = new TimerTask() {
				public final void run() {
					mhandler.sendEmptyMessage(0);
					mErrorTimer.cancel();
					mErrorTimer = null;
				}
			};
			mErrorTimer.schedule(mTimerErrorTask, mErrorPathDuration );
		}
	}

	public interface SwipeLockListener {
		void onSwipeStart();
		void onSwipeFinish(SwipeLockView swipeLockView, CodeException e);
	}

	/**
	 * Holds the view weakly; if the view has been collected, the message is ignored.
	 */
	static final class PatternResetHandler extends Handler {
		private WeakReference<SwipeLockView> viewRef;
		PatternResetHandler(SwipeLockView view) {
			viewRef = new WeakReference<SwipeLockView>(view);
		}
		@Override
		public final void handleMessage(Message msg) {
			SwipeLockView view = viewRef.get();
			if (view == null) {
				return;
			}
			if(msg.what == 0){
				view.previousDisapper = true;
				// In input state the pattern is saved before reset so results can still be read.
				// In error state the copy was already cleared by showErrorStatewithColor.
				if(view.mIsInputState){
					view.copyList(view.mPatternforDraw, view.mPatternforError);
				}
				view.resetPattern();
			}
		}
	}

	PatternResetHandler mhandler = new PatternResetHandler(SwipeLockView.this);

	private float getCenterXForColumn(int column) {
		// With 300 px cells and no padding or margin, column 2 is centered at 750.
		return getPaddingLeft() + mWidthMargin + column * mSquareWidth + mSquareWidth / 2f;
	}

	private float getCenterYForRow(int row) {
		return getPaddingTop() + mTopMargin + row * mSquareHeight + mSquareHeight / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final float squareWidth = mSquareWidth;
		final float squareHeight = mSquareHeight;

		// Same stroke width formula as in handleActionMove.
		float radius = (squareWidth * mDiameterFactor * 0.25f);
		mPathPaint.setStrokeWidth(radius * 2);
		final Path currentPath = mCurrentPath;
		currentPath.rewind();

		final int paddingTop = getPaddingTop();
		final int paddingLeft = getPaddingLeft();

		final int count = mPatternforDraw.size();
		// With the path hidden, the highlight color is overwritten by the circle color, and the
		// change persists across later mode changes.
		if (!mIsPathVisible) mHighlightColor = mBCircleColor;

		// The path is drawn when visible, and also during the error display in hidden-path modes.
		if (mIsPathVisible || (!mIsPathVisible && !mIsInputState)) {
			if (!mIsInputState) {
				mPathPaint.setColor(mErrorColor);
			} else {
				mPathPaint.setColor(mHighlightColor);
			}

			for (int i = 0; i < count; i++) {
				final int cellTag = getDetectedCellTag(i);
				final float centerX = getCenterXForColumn(getCol(cellTag));
				final float centerY = getCenterYForRow(getRow(cellTag));
				if (i == 0) {
					currentPath.moveTo(centerX, centerY);
				} else {
					currentPath.lineTo(centerX, centerY);
				}
			}

			if (mPatternInProgress) {
				currentPath.moveTo(mInProgressX, mInProgressY);
			}
			mCanvas.drawPath(currentPath, mPathPaint);
		}

		// Read as (mode is not NP_SS_SL and input state) or error state; only NP_SS_SL in input
		// state draws circles directly on the screen canvas each frame, so they never persist in
		// the bitmap.
		if (munShowMode != NP_SS_SL && mIsInputState || !mIsInputState) {
			for (int i = 0; i < 3; i++) {

				float topY = paddingTop + i * squareHeight + mTopMargin;

				for (int j = 0; j < 3; j++) {
					float leftX = paddingLeft + j * squareWidth + mWidthMargin;
					drawCircle(mCanvas, (int) leftX, (int) topY, isCellDetected(getCellTag(i, j)), getCellTag(i, j));
				}
			}
		} else {
			for (int i = 0; i < 3; i++) {

				float topY = paddingTop + i * squareHeight + mTopMargin;

				for (int j = 0; j < 3; j++) {
					float leftX = paddingLeft + j * squareWidth + mWidthMargin;
					drawCircle(canvas, (int) leftX, (int) topY, isCellDetected(getCellTag(i, j)), getCellTag(i, j));
				}
			}
		}

		// Arrows are drawn only without icons, and either in error state or with a visible path
		// and arrows turned on.
		if (!isHaveBitmap() && ((mIsPathVisible && mIsShowarrows) || !mIsInputState)) {
			for (int i = 0; i < count - 1; i++) {
				int cellFirstTag = getDetectedCellTag(i);
				int cellSecondTag = getDetectedCellTag(i + 1);

				if (!isCellDetected(cellSecondTag))
					break;

				drawArrow(mCanvas, cellFirstTag, cellSecondTag);
			}
		}

		// Everything drawn through mCanvas reaches the screen only through this copy.
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mPatternforDraw != null)
			mPatternforDraw.clear();
		if (mPatternforError != null)
			mPatternforError.clear();
	}

	/**
	 * Draws a filled triangle near the start cell pointing toward the next cell. length is the
	 * circle diameter, so with length 180 the tip sits 72 px from the center and the half-base is
	 * 18 px. Three template triangles point right, left, up and down; diagonal moves rotate a
	 * template.
	 */
	private void drawArrow(Canvas canvas, int from, int to) {
		final int toRow = getRow(to);
		final int toCol = getCol(to);
		int fromRow = getRow(from);
		int fromCol = getCol(from);

		float startX = getCenterXForColumn(fromCol);
		float startY = getCenterYForRow(fromRow);

		int deltaX = toCol - fromCol;
		int deltaY = toRow - fromRow;

		mArrowPaint.setAntiAlias(true);
		mArrowPaint.setStrokeWidth(dip2px(1));
		mArrowPaint.setStyle(Paint.Style.FILL);
		// The final length of line
		float length;
		if (mBCircleSize == 0.0f) {
			length = Math.min(mSquareHeight, mSquareWidth) * mRadiusFactor;
		} else if (mBCircleSize > Math.min(mSquareHeight, mSquareWidth) / 2f) {
			length = Math.min(mSquareHeight, mSquareWidth) * mRadiusFactor;
		} else {
			length = 2 * mBCircleSize;
		}
		float arrow_base = length * 0.1f;
		Path path = new Path();
		path.rewind();

		float locationX1 = startX + length * 0.4f;
		float locationX2 = locationX1 - arrow_base;
		float locationY1 = startY + arrow_base;
		float locationY2 = startY - arrow_base;

		float dstX1 = startX - length * 0.4f;
		float dstX2 = dstX1 + arrow_base;
		float dstY1 = startY - length * 0.4f;
		float dstY2 = dstY1 + arrow_base;

		float adsX1 = startX + arrow_base;
		float adsX2 = startX - arrow_base;
		float adsY1 = startY + length * 0.4f;
		float adsY2 = adsY1 - arrow_base;

		if (deltaY == 0) {

			if (deltaX > 0) {
				path.moveTo(locationX1, startY);
				path.lineTo(locationX2, locationY1);
				path.lineTo(locationX2, locationY2);
				path.close();
			} else {
				path.moveTo(dstX1, startY);
				path.lineTo(dstX2, locationY1);
				path.lineTo(dstX2, locationY2);
				path.close();
			}

		} else if (deltaX == 0) {

			if (deltaY > 0) {
				path.moveTo(startX, adsY1);
				path.lineTo(adsX1, adsY2);
				path.lineTo(adsX2, adsY2);
				path.close();
			} else {
				path.moveTo(startX, dstY1);
				path.lineTo(adsX1, dstY2);
				path.lineTo(adsX2, dstY2);
				path.close();
			}

		} else { // diagonal
			// A 45 degree move uses cos = sin of about 0.707. Moves like two across and one down
			// use cos of about 0.894 and a sine half of that, about 0.447, so the arrow tilts by
			// atan(1/2).
			float cosValue = (float)(0.5 * Math.sqrt(2));
			float cosValue1 = cosValue;
			if (Math.abs(deltaY) != Math.abs(deltaX)) {
				cosValue = (float)(0.4 * Math.sqrt(5));
				cosValue1 = 0.5f * cosValue;
			}
			if (deltaY > 0) {
				if (deltaX > 0) {
					// A move of two columns and one row rotates the right-pointing template. Other
					// down-right moves rotate the down template the other way, so (1, 2) ends
					// pointing along (0.447, 0.894).
					if(deltaY == 1 && deltaX == 2) {
						drawArrowAntiClock(path, startX, startY, locationX1, startY,
								locationX2, locationY1, locationX2, locationY2, cosValue, cosValue1);
					} else {
						drawArrowAntiClock(path, startX, startY, startX, adsY1,
								adsX1, adsY2, adsX2, adsY2, cosValue, -cosValue1);
					}
				} else {
					if(deltaY == 1 && deltaX == -2) {
						drawArrowAntiClock(path, startX, startY, dstX1, startY,
								dstX2, locationY1, dstX2, locationY2, cosValue, -cosValue1);
					} else {
						drawArrowAntiClock(path, startX, startY, startX, adsY1,
								adsX1, adsY2, adsX2, adsY2, cosValue, cosValue1);
					}
				}
			} else {
				if (deltaX > 0) {
					if(deltaY == -1 && deltaX == 2) {
						drawArrowAntiClock(path, startX, startY, locationX1, startY,
								locationX2, locationY1, locationX2, locationY2, cosValue, -cosValue1);
					} else {
						drawArrowAntiClock(path, startX, startY, startX, dstY1,
								adsX1, dstY2, adsX2, dstY2, cosValue, cosValue1);
					}
				} else {
					if(deltaY == -1 && deltaX == -2) {
						drawArrowAntiClock(path, startX, startY, dstX1, startY,
								dstX2, locationY1, dstX2, locationY2, cosValue, cosValue1);
					} else {
						drawArrowAntiClock(path, startX, startY, startX, dstY1,
								adsX1, dstY2, adsX2, dstY2, cosValue, -cosValue1);
					}
				}
			}
		}

		if (mIsInputState) {
			mArrowPaint.setColor(mHighlightColor);
		} else {
			mArrowPaint.setColor(mErrorColor);
		}
		canvas.drawPath(path, mArrowPaint);

	}

	private void drawArrowAntiClock(Path path, float startX, float startY, float valueX1, float valueY1, float valueX2, float valueY2,
									float valueX4, float valueY4, float cos, float sin) {
		// Rotates each point about the start center using x' = cos*dx - sin*dy and y' = cos*dy +
		// sin*dx; since screen y grows downward, a positive sin turns points clockwise on screen.
		float targetZoomOritationX = cos * (valueX1 - startX) - sin * (valueY1 - startY);
		float targetZoomOritationY = cos * (valueY1 - startY) + sin * (valueX1 - startX);

		float offsetX = startX + targetZoomOritationX;
		float offsetY = startY + targetZoomOritationY;

		path.moveTo(offsetX, offsetY);

		targetZoomOritationX = cos * (valueX2 - startX) - sin * (valueY2 - startY);
		targetZoomOritationY = cos * (valueY2 - startY) + sin * (valueX2 - startX);

		offsetX = startX + targetZoomOritationX;
		offsetY = startY + targetZoomOritationY;

		path.lineTo(offsetX, offsetY);

		targetZoomOritationX = cos * (valueX4 - startX) - sin * (valueY4 - startY);
		targetZoomOritationY = cos * (valueY4 - startY) + sin * (valueX4 - startX);

		offsetX = startX + targetZoomOritationX;
		offsetY = startY + targetZoomOritationY;

		path.lineTo(offsetX, offsetY);

		path.close();
	}

	private void drawCircle(Canvas canvas, int leftX, int topY, boolean partOfPattern, int CellTag) {

		final float squareWidth = mSquareWidth;
		final float squareHeight = mSquareHeight;

		float radius;
		if (mBCircleSize == 0.0f) {
			radius = Math.min(squareHeight, squareWidth) * mRadiusFactor / 2;
		} else if (mBCircleSize > Math.min(mViewHeight, mViewWidth) / 3 / 2) {
			radius = Math.min(squareHeight, squareWidth) * mRadiusFactor / 2;
		} else {
			radius = mBCircleSize;
		}
		float selectmradius = 0.35f * radius;

		float centerX = leftX + squareWidth / 2f;
		float centerY = topY + squareHeight / 2f;

		mBgPaint.setAlpha(255);
		mBgPaint.setAntiAlias(true);
		mBgPaint.setStyle(Paint.Style.FILL);
		// CLEAR mode makes this paint erase pixels; drawn at radius - 1, it removes the path
		// strokes inside a selected circle before the inner dot is drawn.
		mBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		mBCirclePaint.setAntiAlias(true);
		mBCirclePaint.setStrokeWidth(dip2px(1));
		mBCirclePaint.setStyle(Paint.Style.STROKE);

		mSCirclePaint.setAntiAlias(true);
		mSCirclePaint.setStrokeWidth(dip2px(1));
		mSCirclePaint.setStyle(Paint.Style.FILL);

		if (!partOfPattern) {
			mBCirclePaint.setColor(mBCircleColor);
			canvas.drawCircle(centerX, centerY, radius, mBCirclePaint);
			return;
		} else if (!mIsPathVisible && moveCell != CellTag && mIsInputState && !isNewCell(CellTag)) {
			mBCirclePaint.setColor(mBCircleColor);
			canvas.drawCircle(centerX, centerY, radius, mBCirclePaint);
			return;
		} else {
			if (mPatternInProgress) {
				// The first time a new cell is drawn with the path hidden, the phone vibrates for
				// 100 ms (except in NP_NL_NS) and the earlier selected discs are erased.
				if (!mIsPathVisible && moveCell != CellTag) {
					moveCell = CellTag;
					if (munShowMode != NP_NL_NS) {
						UnVisibleVibrate();
					}
					ClearCircleBg();
				}
				mBCirclePaint.setColor(mHighlightColor);
				mSCirclePaint.setColor(mHighlightColor);
			} else if (!mIsInputState) {
				mBCirclePaint.setColor(mErrorColor);
				mSCirclePaint.setColor(mErrorColor);
			} else if (mIsInputState) {
				mBCirclePaint.setColor(mHighlightColor);
				mSCirclePaint.setColor(mHighlightColor);
			}

			if (!isHaveBitmap()) {
				if (mIsPathVisible || !mIsInputState) {
					canvas.drawCircle(centerX, centerY, radius - 1, mBgPaint);
					canvas.drawCircle(centerX, centerY, selectmradius, mSCirclePaint);
				} else if (munShowMode == NP_SS_SL) {
					canvas.drawCircle(centerX, centerY, selectmradius, mSCirclePaint);
				}
				canvas.drawCircle(centerX, centerY, radius, mBCirclePaint);
			} else {

				DrawFilter localDrawFilter = new PaintFlagsDrawFilter(0,
						Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				canvas.setDrawFilter(localDrawFilter);
				// The icon is scaled into the circle's square bounding box of side 2 * radius.
				dst.left = (int) (centerX - radius);
				dst.top = (int) (centerY - radius);
				dst.right = (int) (centerX + radius);
				dst.bottom = (int) (centerY + radius);
				if (mIsInputState) {
					// In input state the normal icon is shown only in modes NP_SS_SL and SP_SS_NL;
					// the wrong icon is shown for every mode in error state.
					if (munShowMode == NP_SS_SL || munShowMode == SP_SS_NL) {
						canvas.drawBitmap(mNormalBitmap, null, dst, null);
					}
				} else {
					canvas.drawBitmap(mWrongBitmap, null, dst, null);
				}
			}
		}
	}

	private boolean isHaveBitmap() {

		if (mNormalBitmap != null && mWrongBitmap != null) {
			return true;
		} else {
			return false;
		}
	}

	private int dip2px(float dpValue) {
		final float scale = getContext().getResources().getDisplayMetrics().density;

		// Rounds to the nearest pixel; at density 2.625, 5 dp gives 13.
		return (int) (dpValue * scale + 0.5f);
	}

	private void Vibrate() {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(500);
	}

	private void UnVisibleVibrate() {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(100);
	}

	/**
	 * @param id
	 *            点的位置
	 * @param number
	 *            手指移动到第几个点
	 */
	private void CalculationNode(int id, int number) {
		if (id == -1)
			return;
		int row = getRow(id);
		float nextX = getCenterXForColumn(getCol(id));
		float nextY = getCenterYForRow(row);

		switch (number) {
		case 0:
			break;
		case 1:
			firstNodeX = nextX;
			firstNodeY = nextY;
			break;
		case 2:
			secondNodeX = nextX;
			secondNodeY = nextY;
			break;
		case 3:
			thirdNodeX = nextX;
			thirdNodeY = nextY;
			break;

		default:
			// After the third cell, the window shifts so it always holds the three most recent
			// centers.
			firstNodeX = secondNodeX;
			firstNodeY = secondNodeY;
			secondNodeX = thirdNodeX;
			secondNodeY = thirdNodeY;
			thirdNodeX = nextX;
			thirdNodeY = nextY;
			break;
		}
		if(number >= 3) {
			if (firstNodeX == secondNodeX && thirdNodeX == secondNodeX) {
				if (rounding2(thirdNodeY) == rounding2((secondNodeY + firstNodeY) / 2)
						|| rounding2(firstNodeY) == rounding2((secondNodeY + thirdNodeY) / 2)) {
					nodesize += 1;
				}
			} else if (firstNodeY == secondNodeY && thirdNodeY == secondNodeY) {
				if (rounding2(thirdNodeX) == rounding2((secondNodeX + firstNodeX) / 2)
						|| rounding2(firstNodeX) == rounding2((secondNodeX + thirdNodeX) / 2)) {
					nodesize += 1;
				}
			} else {
				// For slanted lines, both slopes must match before the midpoint tests apply;
				// otherwise the triple is a turn.
				if (rounding2((thirdNodeY - secondNodeY) / (thirdNodeX - secondNodeX)) == rounding2((secondNodeY - firstNodeY) / (secondNodeX - firstNodeX))
						&& rounding2((thirdNodeY - firstNodeY) / (thirdNodeX - firstNodeX)) == rounding2((secondNodeY - firstNodeY) / (secondNodeX - firstNodeX))) {
					if (rounding2(thirdNodeX) == rounding2((secondNodeX + firstNodeX) / 2)
							&& rounding2(thirdNodeY) == rounding2((secondNodeY + firstNodeY) / 2)) {
						nodesize += 1;
					}
					if (rounding2(firstNodeX) == rounding2((secondNodeX + thirdNodeX) / 2)
							&& rounding2(firstNodeY) == rounding2((secondNodeY + thirdNodeY) / 2)) {
						nodesize += 1;
					}
				} else {
					nodesize += 1;
				}
			}
		}

	}

	/**
	 * 
	 * @return SwipeLockCryptor
	 */
	public Serializable getSwipeLockCryptor() {
		return mSwipeLockCryptor;
	}

	/**
	 * prevent the path re visible
	 */
	private boolean isNewCell(int cellTag) {
		// Skips the last element, so the most recently added cell still counts as new.
		for (int i = 0; i < mPatternforDraw.size() - 1; i++) {
			if (mPatternforDraw.get(i) == cellTag) {
				return false;
			}
		}
		return true;
	}

    /**
     * Relies on mBgPaint's CLEAR mode, which drawCircle sets before calling this, to erase every
     * selected disc from the offscreen bitmap.
     */
    private void ClearCircleBg() {
        for (int i = 0; i < mPatternforDraw.size(); i++) {
            float selectmradius;
            if (mBCircleSize == 0.0f) {
                selectmradius = Math.min(mSquareWidth, mSquareHeight) * mRadiusFactor / 2;
            } else if (mBCircleSize > Math.min(mViewHeight, mViewWidth) / 3 / 2) {
                selectmradius = Math.min(mSquareWidth, mSquareHeight) * mRadiusFactor / 2;
            } else {
                selectmradius = mBCircleSize;
            }
            int cellTag = getDetectedCellTag(i);
            float centerX = getCenterXForColumn(getCol(cellTag));
            float centerY = getCenterYForRow(getRow(cellTag));
            mCanvas.drawCircle(centerX, centerY, selectmradius - 1, mBgPaint);
        }
        invalidate();
    }

	private float rounding2(float value) {
		// Rounds to two decimals; 12.345 becomes 12.35.
		return Math.round(value * 100) / 100f;
	}

	/**
	 * Renders the current pattern as a small image of size dp. Despite their names, squareHeight
	 * is the cell side (widthSize / 3) and squareWidth the circle radius (widthSize / 9). At 180
	 * px, cells are 60 px, circles have radius 20 and centers sit at 30, 90 and 150. Selected
	 * cells are filled with highlightColor and the rest outlined with leverColor; the image reads
	 * only mPatternforDraw, so after a reset every circle is outlined.
	 */
	public Bitmap getThumbnailsBitmap(int size, int leverColor, int highlightColor) {
		
		int widthSize = dip2px(size);
		Canvas myCanvas = new Canvas();
		Bitmap myBitmap = Bitmap.createBitmap(widthSize, widthSize, Bitmap.Config.ARGB_8888);

		final int squareWidth = widthSize / 9;
		final int squareHeight = widthSize / 3;
		
		Paint mBitmaltPaint = new Paint();
		Paint mBitmaltBgPaint = new Paint();
		mBitmaltBgPaint.setColor(highlightColor);
		mBitmaltBgPaint.setStrokeWidth(squareWidth);
		mBitmaltBgPaint.setStyle(Paint.Style.FILL);
		mBitmaltBgPaint.setAntiAlias(true);

		mBitmaltPaint.setColor(leverColor);
		mBitmaltPaint.setStrokeWidth(dip2px(1));
		mBitmaltPaint.setStyle(Paint.Style.STROKE);
		mBitmaltPaint.setAntiAlias(true);
		myCanvas.setBitmap(myBitmap);
		
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				myCanvas.save();
				if (mPatternforDraw != null && mPatternforDraw.size() > 0 && isCellDetected(getCellTag(i, j))) {
					myCanvas.drawCircle(j * squareHeight + squareHeight / 2, i
							* squareHeight + squareHeight / 2, squareWidth,
							mBitmaltBgPaint);
				} else {
					myCanvas.drawCircle(j * squareHeight + squareHeight / 2, i
							* squareHeight + squareHeight / 2, squareWidth,
							mBitmaltPaint);
				}
				myCanvas.restore();
			}
		}
		return myBitmap;

	}

    public String getVersion() {
        // Returns the constant VERSION_2 string.
        return VERSION_2;
    }
}
