/*
 * Hosts a bottom sheet: the child views tagged content, header, stub and title are regrouped at
 * inflation into a draggable drawer frame and a title bar frame, with two gradient shadow views. A
 * ViewDragHelper moves the drawer vertically. Each position change stores mTop, updates the title
 * paint and the position class, and requests a layout that places the drawer at mTop. On release,
 * the fling's end point is projected and fixPosition snaps to the bottom, middle or top anchor,
 * after which the listener gets the settled position. Attachment must come before layout: setup
 * arms the one-time initial layout, which parks the drawer below the view and posts the slide to
 * the initial position.
 */
package catfish.android.lib.CFBottomDrawerLayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

public class CFBottomDrawerLayout extends ViewGroup {

	private static final String TAG = CFBottomDrawerLayout.class.getSimpleName();
	/**
	 * Passed to ViewDragHelper.create; a value of 1 keeps the helper's default touch slop.
	 */
	private static final float SENSITIVITY = 1f;

	/**
	 * Position codes set by checkDrawerPosition and passed to the listener. OVERFLOW means the
	 * drawer top is above the top anchor, and NONE means the drawer lies between anchor bands.
	 */
	public static final int POSITION_NONE = -1;
	public static final int POSITION_BOTTOM = 0;
	public static final int POSITION_TOP = 1;
	public static final int POSITION_MIDDLE = 2;
	public static final int POSITION_OVERFLOW = 3;

	/**
	 * Interface definition for a callback to be invoked when a bottom sheet is established in some position.
	 */
	public interface OnPositionFixedListener
	{
		public void onPositionFixed(int position);
	}

	/**
	 * Paints a vertical gradient from transparent to translucent black over its whole height. A
	 * negative direction puts the dark end at the bottom; any other value puts it at the top.
	 */
	private class ShadowView extends View
	{
		private Paint mPaint = new Paint();
		private LinearGradient mGrad;
		private int mDirection = 0;
		private Rect mRect;

		public ShadowView(Context context, int direction) {
			super(context);
			mDirection = direction;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			int y0 = mDirection < 0 ? 0 : h;
			int y1 = mDirection < 0 ? h : 0;

		    mGrad = new LinearGradient(0, y0, 0, y1,
		    		0x00000000, 0x30000000, Shader.TileMode.CLAMP);
		    mPaint.setShader(mGrad);

		    mRect = new Rect(0, 0, w, h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawRect(mRect, mPaint);
		}
	}

	/**
	 * Stacks header, stub and content itself: header and stub share the top edge, and content
	 * starts just below the header.
	 */
	private class DrawerFrameLayout extends FrameLayout
	{
		public DrawerFrameLayout(Context context)
		{
			super(context);
			setBackgroundColor(0xfff0f0f0);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Header and stub get an unbounded height so that they report their natural heights.
			mHeader.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mStub.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int stubHeight = mStub.getMeasuredHeight();
			int headerHeight = getHeaderHeight();
			// Only the first measure after setup records the stub's natural height, which becomes
			// the peek height kept visible at the bottom anchor.
			if (mInitialLayout) mStubHeight = stubHeight;
			// A header taller than the stub stretches the stub to the header's height so that it
			// covers the header, while mStubHeight keeps the earlier value. E.g. with stub 80 and
			// header 120, the stub becomes 120 tall and the peek stays 80.
			if (headerHeight > mStubHeight && headerHeight > stubHeight)
				mStub.getLayoutParams().height = headerHeight;

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int headerHeight = getHeaderHeight();
			int stubHeight = mStub.getMeasuredHeight();

			// While the header is a child of the outer layout during overflow, it is not
			// positioned here.
			if (mHeader.getParent() == this)
				mHeader.layout(l, 0, r, headerHeight);

			mStub.layout(l, 0, r, stubHeight);
			mContent.layout(l, headerHeight, r, headerHeight + mContent.getMeasuredHeight());
		}
	}

	/**
	 * Wraps the title view and, behind it, paints the bottom mOverlap rows in the header colour.
	 * The paint is a solid band that fades out over the last 16dp, so the rising header appears to
	 * fill the title bar.
	 */
	private class TitleBarFrameView extends FrameLayout
	{
		private Paint mPaintGrad = new Paint();
		private Paint mPaintSolid = new Paint();
		private LinearGradient mGrad;
		private int mOverlap = 0;
		/**
		 * Relies on mDensity, which the outer constructor sets before onFinishInflate creates this
		 * frame.
		 */
		private int mGradHeight = (int)dpToPixel(16);
		private Rect mRectClip;
		private Rect mRectSolid;
		private Rect mRectGrad;

		public TitleBarFrameView(Context context)
		{
			super(context);
			setOverlap(0);
		}

		public void setOverlap(int overlap)
		{
			// Negative input is clamped to 0, so only disableOverlap can set the -1 state that
			// paints the whole frame.
			mOverlap = overlap >= 0 ? overlap : 0;
			calcDrawMetrics(getWidth(), getHeight());
			invalidate();
		}

		public void disableOverlap()
		{
			if (mOverlap < 0) return;
			mOverlap = -1;
			mRectSolid = new Rect(0, 0, getWidth(), getHeight());
			invalidate();
		}

		private void calcDrawMetrics(int w, int h)
		{
			// The solid band ends 16dp above the bottom and the gradient band fills the rest; the
			// clip keeps only the lowest ofs rows, capped at the frame height. E.g. with h 56 and
			// overlap 36, rows 20 to 56 are painted.
			int solidHeight = h - mGradHeight;
			mRectSolid = new Rect(0, 0, w, solidHeight);
			mRectGrad = new Rect(0, solidHeight, w, h);
			int ofs = mOverlap > h ? h : mOverlap;
			mRectClip = new Rect(0, h - ofs, w, h);

		    // The end colour is the same colour with alpha cleared, so the band fades to
		    // transparent.
		    mGrad = new LinearGradient(0, solidHeight, 0, h,
		    		mTitleColor, mTitleColor & 0xffffff, Shader.TileMode.CLAMP);
		    mPaintGrad.setShader(mGrad);
			mPaintSolid.setColor(mTitleColor);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			calcDrawMetrics(w, h);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {

			// The fill is painted before the children so the title view stays on top. An overlap
			// of 0 paints nothing and -1 paints the full frame solid.
			if (mShrinkHeader)
			{
				if (mOverlap == -1)
					canvas.drawRect(mRectSolid, mPaintSolid);
				else if (mOverlap != 0)
				{
					canvas.save();
					canvas.clipRect(mRectClip);
					canvas.drawRect(mRectSolid, mPaintSolid);
					canvas.drawRect(mRectGrad, mPaintGrad);
					canvas.restore();
				}

			}
			super.dispatchDraw(canvas);
		}

	}

	/**
	 * Header colour used by the title frame; setup replaces it when the header background is a
	 * ColorDrawable.
	 */
	protected int mTitleColor = 0xff4285f4;
	protected DrawerFrameLayout mDrawer;
	protected TitleBarFrameView mTitleFrame;
	protected View mContent;
	protected View mHeader;
	protected View mTitle;
	protected View mStub;
	protected View mShadowDrawer;
	protected View mShadowTitle;
	/**
	 * Peek height recorded by the drawer's first measure; it defines the bottom anchor.
	 */
	protected int mStubHeight;
	private int mDrawerPosition = POSITION_NONE;
	/**
	 * Anchor region the drawer last entered. It is left unchanged while the position is NONE, and
	 * it picks the reference anchor in fixPosition and the action in headerClickAction.
	 */
	private int mDrawerDomain = 0;
	/**
	 * Drawer top in this layout's coordinates; onLayout places the drawer here.
	 */
	protected int mTop;
	/**
	 * While true, an upward drag stops at the middle anchor. It is set whenever the drawer's
	 * target is the bottom.
	 */
	private boolean mDrawerMiddleLock;
	protected int mDragPositionBottom;
	protected int mDragPositionTop;
	protected int mDragPositionMiddle;
	/**
	 * Projected or requested final top, handed to fixPosition when the helper goes idle.
	 */
	private int mFlingY = 0;
	private ViewDragHelper mViewDragHelper;
	private float mDensity;
	/**
	 * Four times the touch slop; this is the distance from the domain anchor needed to snap to
	 * another anchor.
	 */
	private int mPagingSlop;
	private float mInitialMotionY;
	private boolean mInitialLayout = false;
	protected int mDrawerHeight;
	/**
	 * Top at which the drawer's bottom meets this layout's bottom; it is the highest point an
	 * unlocked drag may reach.
	 */
	protected int mDragPositionContentBottom;
	protected int mDragRange;
	/**
	 * True only inside onViewReleased, while a fling is projected and aborted.
	 */
	private boolean mSettling = false;
	/**
	 * True while a slide started by fixPosition runs, so the idle that ends it reports to the
	 * listener instead of snapping again.
	 */
	private boolean mFixing = false;
	private int mInitialPosition = POSITION_NONE;
	private boolean mMatchParent = true;
	private boolean mShrinkHeader = true;
	private boolean mEnableHeaderClickAction = true;
	private OnPositionFixedListener mPositionFixedListener = null;

	public CFBottomDrawerLayout(Context context) {
		super(context);
		initializeOnConstructor();
	}

	public CFBottomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeOnConstructor();
	}

	public CFBottomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeOnConstructor();
	}

	public CFBottomDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initializeOnConstructor();
	}

	private float dpToPixel(float dp) {
		return dp * mDensity;
	}

	/**
	 * Runs from every constructor, so dpToPixel works in the inner views created at inflation.
	 */
	private void initializeOnConstructor() {
		mPagingSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 4;
		mDensity = getContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Runs on each attach. It re-arms the initial layout, so the next layout parks the drawer and
	 * slides again to the initial position, and it builds a new drag helper whose callback drives
	 * all drawer movement.
	 */
	private void setup() {
		mInitialLayout = true;

		// ドロワー色初期化
		Drawable d = mHeader.getBackground();
		if (d instanceof ColorDrawable)
		{
			// A ColorDrawable is drawn into a 1x1 bitmap to read its colour. That colour is used
			// for the title bar's solid fill and gradient. The header's own bounds are restored.
			Rect bounds = d.copyBounds();
			d.setBounds(new Rect(0, 0, 1, 1));
			Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			d.draw(c);
			mTitleColor = b.getPixel(0, 0);
			b.recycle();
			d.setBounds(bounds);
		}

		mViewDragHelper = ViewDragHelper.create(this, SENSITIVITY, new ViewDragHelper.Callback() {
			private CFBottomDrawerLayout self = CFBottomDrawerLayout.this;

			@Override
			public boolean tryCaptureView(View view, int pointerId) {
				// Only the drawer frame can be dragged.
				return self.mDrawer == view;
			}

			@Override
			public void onViewPositionChanged (View changedView, int left, int top, int dx, int dy)
			{
				// During the projection in onViewReleased, the helper's abort reports the fling's
				// end point here; it is only recorded, not applied.
				if (mSettling)
				{ mFlingY = top; return; }

				// The helper has already moved the drawer. Storing the top keeps onLayout placing
				// it there, then the title paint and the position class are updated.
				self.mTop = top;
				self.setTitleOverlap();
				self.checkDrawerPosition(mTop);
				requestLayout();
			}

			@Override
			public void onViewCaptured(View capturedChild, int activePointerId)
			{
				super.onViewCaptured(capturedChild, activePointerId);
			}

			@Override
			public void onViewReleased(View releasedChild, float xvel, float yvel)
			{
				// In overflow the fling runs freely between the content-bottom top and the top
				// anchor, without projection.
				if (mDrawerPosition == POSITION_OVERFLOW)
					self.mViewDragHelper.flingCapturedView(0, mDragPositionContentBottom, 0, mDragPositionTop);
				else
				{
					// A fling is started only to learn where it would end within the top and
					// bottom anchors. Abort ends it at once without moving the drawer, and with
					// mSettling set, that end point lands in mFlingY. The idle state that abort
					// enters then lets fixPosition snap from the projected point.
					mSettling = true;
					self.mViewDragHelper.flingCapturedView(0, mDragPositionTop, 0, mDragPositionBottom);
					self.mViewDragHelper.abort();
					mSettling = false;
				}
				postInvalidate();
			}

			@Override
			public int getViewVerticalDragRange(View view) {
				return self.mDragRange;
			}

			@Override
			public int clampViewPositionVertical(View view, int top, int dy)
			{
				// While locked, the drawer can rise only to the middle anchor; otherwise it can
				// rise to the content-bottom top, which for long content lies above the top
				// anchor. It never goes below the bottom anchor.
				int topLimit = self.mDrawerMiddleLock ? self.mDragPositionMiddle : self.mDragPositionContentBottom;
				int bottomLimit = self.mDragPositionBottom;
				return Math.min(Math.max(top, topLimit), bottomLimit);
			}

			@Override
			public void onViewDragStateChanged(int state)
			{
				super.onViewDragStateChanged(state);

				// Acts only when the helper becomes idle while not overflowing.
				if (state != ViewDragHelper.STATE_IDLE || mDrawerPosition == POSITION_OVERFLOW) return;

				// The first idle after a drag or slide asks fixPosition for a snap. If a slide
				// starts, mFixing stays set, and the idle at its end reports to the listener. If
				// the drawer is already on target, the listener fires at once.
				boolean r = true;
				if (!mFixing)
				{
					mFixing = true;
					r = fixPosition(mFlingY);
				}
				if (r)
				{
					mFixing = false;
					if (null != mPositionFixedListener)
						mPositionFixedListener.onPositionFixed(mDrawerPosition);

				}


			}

		});
	}

	private int getHeaderHeight()
	{
		// A missing or GONE header counts as 0 height.
		if (mHeader == null) return 0;
		return mHeader.getVisibility() == View.GONE ? 0 : mHeader.getMeasuredHeight();
	}

	private void setTitleOverlap()
	{
		// The title fill follows the drawer only when the top anchor is negative, i.e. the header
		// is taller than the title bar while shrinking.
		boolean autoTitle = mDragPositionTop < 0;
		// At or above the top anchor, the title frame is painted whole; the title shadow appears
		// once the drawer reaches this layout's top edge.
		if (mTop <= mDragPositionTop)
		{
			if (autoTitle) mTitleFrame.disableOverlap();
			if (mTop <= 0 && mShadowTitle.getVisibility() == View.GONE)
				mShadowTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			// Below the top anchor, the overlap is how far the drawer top has risen into the title
			// bar. E.g. with title 56 and mTop 20, the bottom 36 rows are painted; an mTop of 56
			// or more gives 0.
			if (autoTitle) mTitleFrame.setOverlap(mTitle.getHeight() - mTop);
			if (mTop > 0 && mShadowTitle.getVisibility() == View.VISIBLE)
				mShadowTitle.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// パーツ確定
		mContent = findViewWithTag("content");
		mHeader = findViewWithTag("header");
		mStub = findViewWithTag("stub");
		mTitle = findViewWithTag("title");

		Context context = getContext();
		// （必要な）パーツ作成・追加
		mDrawer = new DrawerFrameLayout(context);
		mShadowDrawer = new ShadowView(context, -1);
		mShadowTitle = new ShadowView(context, 1);
		mTitleFrame = new TitleBarFrameView(context);

		addView(mDrawer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(mShadowDrawer);
		addView(mShadowTitle);
		addView(mTitleFrame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// 子ビュー移動
		removeView(mTitle);
		mTitleFrame.addView(mTitle);

		removeView(mContent);
		removeView(mHeader);
		removeView(mStub);
		// In this order, the stub draws over the header inside the drawer.
		mDrawer.addView(mContent);
		mDrawer.addView(mHeader);
		mDrawer.addView(mStub);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setup();
	}

	@Override
	public void computeScroll() {
		// Advances a running settle each frame; every step passes through onViewPositionChanged.
		if (mViewDragHelper.continueSettling(true))
		{ postInvalidate(); }
	}


	public void setInitialPosition(int position) {
		mInitialPosition = position;
	}

	public void setMatchParent(boolean matchParent) {
		mMatchParent = matchParent;
	}

	public boolean isMatchParent() {
		return mMatchParent;
	}

	public void setShrinkHeader(boolean shrinkHeader) {
		mShrinkHeader = shrinkHeader;
	}

	public boolean isShrinkHeader() {
		return mShrinkHeader;
	}

	public void setEnableHeaderClickAction(boolean enabled) {
		mEnableHeaderClickAction = enabled;
	}

	public boolean isEnabledHeaderClickAction() {
		return mEnableHeaderClickAction;
	}

	
	public void setHeaderVisibility(boolean visible) {
    	mHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
	

	/**
	 * Codes other than bottom, top and middle are ignored.
	 */
	public void slideTo(int position) {
		switch (position)
		{
		case POSITION_BOTTOM: smoothSlideTo(mDragPositionBottom); break;
		case POSITION_TOP: smoothSlideTo(mDragPositionTop); break;
		case POSITION_MIDDLE: smoothSlideTo(mDragPositionMiddle); break;
		}
	}

	public void smoothSlideTo(int yPosition)
	{
		// Top padding is added here, and fixPosition compares mTop with the padded target, so
		// anchors are relative to the padded top.
		mFlingY = yPosition + getPaddingTop();
		// A started settle is driven by computeScroll; when it ends, the idle callback runs
		// fixPosition on mFlingY.
		if (mViewDragHelper.smoothSlideViewTo(mDrawer, mDrawer.getLeft(), mFlingY))
		{
			postInvalidate();
		}
	}

	public void setOnPositionFixedListener(OnPositionFixedListener listener)
	{
		mPositionFixedListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent MV)
	{
		final int action = MV.getAction() & MotionEvent.ACTION_MASK;

		// Release or cancel resets the helper's gesture state.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mViewDragHelper.cancel();
			return super.onInterceptTouchEvent(MV);
		}

		final float x = MV.getX();
		final float y = MV.getY();

		if (action == MotionEvent.ACTION_DOWN) {
			mInitialMotionY = y;
			mViewDragHelper.isViewUnder(mDrawer, (int) x, (int) y);
		}

		return mViewDragHelper.shouldInterceptTouchEvent(MV);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent MV)
	{
		mViewDragHelper.processTouchEvent(MV);
		final int action = MV.getAction() & MotionEvent.ACTION_MASK;
		final float x = MV.getX();
		final float y = MV.getY();

		// Header bounds are in drawer coordinates, so y is shifted by the drawer's top.
		boolean isHeaderHit = mViewDragHelper.isViewUnder(mHeader, (int)x, (int)y - mDrawer.getTop());
		boolean isDrawerHit = mViewDragHelper.isViewUnder(mDrawer, (int)x, (int)y);
		if (action == MotionEvent.ACTION_DOWN) {
			mInitialMotionY = y;
		} else if (action == MotionEvent.ACTION_UP) {
			// ヘッダがクリックされたらアニメーション発動
			final float dy = y - mInitialMotionY;
			final int slop = mViewDragHelper.getTouchSlop();
			// A tap moves less than the touch slop vertically; only then does a release on the
			// header toggle the drawer.
			boolean isIsolatedHeaderClick = Math.abs(dy) < Math.abs(slop);
			if (isIsolatedHeaderClick && isHeaderHit)
				headerClickAction();
			performClick();
		}

		// Only touches over the drawer are consumed; elsewhere the event is declined.
		return isDrawerHit && isViewHit(mDrawer, (int)y);
	}

	/**
	 * Chooses the anchor to snap to from finalY and the current domain, starts the slide if the
	 * drawer is not already there, and returns whether it is there.
	 */
	private boolean fixPosition(int finalY)
	{
		if (mDrawerPosition == POSITION_OVERFLOW) return true;

		int distance = 0;
		switch (mDrawerDomain)
		{
		case POSITION_BOTTOM: distance = finalY - mDragPositionBottom; break;
		case POSITION_TOP: distance = finalY - mDragPositionTop; break;
		case POSITION_MIDDLE: distance = finalY - mDragPositionMiddle; break;
		case POSITION_OVERFLOW: distance = finalY - mDragPositionTop; break;
		}

		// Moving at least mPagingSlop from the domain's anchor counts as a page turn. E.g. touch
		// slop 8 gives 32; in the middle domain at 500, a finalY of 460 gives distance -40,
		// upward, so the target is top.
		boolean canSlide = Math.abs(distance) >= Math.abs(mPagingSlop);
		boolean isUpward = distance < 0;
		int y = mDragPositionTop;

		switch (mDrawerDomain)
		{
		case POSITION_BOTTOM:
			y = canSlide && isUpward ? mDragPositionMiddle : mDragPositionBottom;
			break;

		case POSITION_MIDDLE:
			y = canSlide ? (isUpward ? mDragPositionTop : mDragPositionBottom) : mDragPositionMiddle;
			break;

		case POSITION_TOP:
		case POSITION_OVERFLOW:
			// From top or overflow, only a downward page turn leaves, going to whichever of middle
			// and bottom is nearer finalY; otherwise the target stays top.
			if (canSlide && !isUpward)
			{
				float distC = Math.abs(finalY - mDragPositionMiddle);
				float distP = Math.abs(finalY - mDragPositionBottom);
				y = distC < distP ? mDragPositionMiddle : mDragPositionBottom;
			}
			break;

		}

		mDrawerMiddleLock = y == mDragPositionBottom;
		boolean result = mTop == getPaddingTop() + y;
		if (!result) smoothSlideTo(y);
		return result;
	}

	private void headerClickAction()
	{
		// When header click actions are disabled, a header tap does nothing.
		if (!mEnableHeaderClickAction) return;

		// From the bottom domain a tap opens to the middle and unlocks; from any other domain it
		// closes to the bottom and locks the middle.
		if (mDrawerDomain == POSITION_BOTTOM)
		{
			smoothSlideTo(mDragPositionMiddle);
			mDrawerMiddleLock = false;
		}
		else
		{
			smoothSlideTo(mDragPositionBottom);
			mDrawerMiddleLock = true;
		}
	}

	/**
	 * Compares in screen coordinates: y, local to this layout, is shifted by this layout's screen
	 * top and tested against the view's span.
	 */
	private boolean isViewHit(View view, int y)
	{
		int[] locThis = new int[2];
		getLocationOnScreen(locThis);
		int[] locView = new int[2];
		view.getLocationOnScreen(locView);
		int yView = locThis[1] + y;
		return yView >= locView[1] && yView < locView[1] + view.getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children get an unspecified height, so the drawer reports its full content height, which
		// may exceed this layout.
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);

		measureChildren(widthMeasureSpec, heightSpec);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		initialLayout(l, t, r, b);

		int titleHeight = mTitle.getMeasuredHeight();
		int headerHeight = getHeaderHeight();
		// When matching parent, the drawer content fills at least the layout height minus the
		// shorter of title and header. E.g. with height 1000, title 56 and header 120: 944 content
		// rows, drawer 1064.
		int h = b - t - Math.min(titleHeight, headerHeight);
		int contentHeight = mContent.getMeasuredHeight();
		int drawerContentHeight = mMatchParent && contentHeight < h ? h : contentHeight;
		mDrawerHeight = headerHeight + drawerContentHeight;

		mTitleFrame.layout(0, 0, r, titleHeight);
		mDrawer.layout(0, mTop, r, mTop + mDrawerHeight);

		// A 6dp drawer shadow sits just above the drawer top; a 4dp title shadow sits below the
		// title bar, or below the header when not shrinking.
		mShadowDrawer.layout(0, (int)(mTop - dpToPixel(6)), r, mTop);
		mShadowTitle.layout(0, mShrinkHeader ? titleHeight : headerHeight, r,
				(int)(mShrinkHeader ? titleHeight + dpToPixel(4) : headerHeight + dpToPixel(4)));

		// Anchors are recomputed on every layout from the new drawer height.
		calcDragRange();
	}

	private void calcDragRange()
	{
		// The top anchor puts the drawer's bottom on the layout's bottom. When matching parent, or
		// when that value is negative, it becomes title minus header height while shrinking (the
		// header tucks under the title), else 0. Continuing 1000/56/120 with stub 80: top -64,
		// bottom 920, range 984, middle 500.
		mDragPositionTop = getHeight() - mDrawerHeight;
		if (mMatchParent || mDragPositionTop < 0)
		{
			mDragPositionTop = mShrinkHeader ? mTitle.getMeasuredHeight() - getHeaderHeight() : 0;
		}
		mDragPositionBottom = getHeight() - mStubHeight;
		mDragRange = mDragPositionBottom - mDragPositionTop;
		mDragPositionContentBottom = getHeight() - mDrawerHeight;
		// The middle anchor is never above the top anchor.
		mDragPositionMiddle = getHeight() / 2;
		if (mDragPositionMiddle < mDragPositionTop)
			mDragPositionMiddle = mDragPositionTop;
	}

	/**
	 * Runs once per arming by setup. It computes the drawer height and anchors, parks the drawer
	 * top at this layout's bottom edge, and posts the slide to mInitialPosition so that it runs
	 * after this layout pass.
	 */
	private boolean initialLayout(final int l, final int t, final int r, final int b)
	{
		if (!mInitialLayout) return false;
		mInitialLayout = false;

		int titleHeight = mTitle.getMeasuredHeight();
		int headerHeight = getHeaderHeight();
		// Only the title height is subtracted here; onLayout recomputes the drawer height with its
		// own rule right after.
		int h = b - t - titleHeight;
		int contentHeight = mContent.getMeasuredHeight();
		int drawerContentHeight = mMatchParent && contentHeight < h ? h : contentHeight;
		mDrawerHeight = headerHeight + drawerContentHeight;

		calcDragRange();

		mTop = b - t;
		mDrawerPosition = POSITION_BOTTOM;
		mDrawerMiddleLock = true;
		mTitle.setVisibility(View.GONE);
		mShadowTitle.setVisibility(View.GONE);

		mDrawer.post(new Runnable()
		{
			@Override
			public void run() {
				switch (mInitialPosition)
				{
				case POSITION_TOP:
					slideTo(POSITION_TOP);
					mDrawerMiddleLock = false;
					break;
				case POSITION_MIDDLE:
					slideTo(POSITION_MIDDLE);
					mDrawerMiddleLock = false;
					break;
				default:
					slideTo(POSITION_BOTTOM);
					mDrawerMiddleLock = true;
					break;
				}

			}});
		return true;
	}

	protected void checkDrawerPosition(int top) {

		float grav_height = dpToPixel(16);

		int position = POSITION_NONE;

		float middleHeightDistance = mDragPositionMiddle - mDragPositionTop;
		float heightStep = middleHeightDistance / 2;
		// The top band reaches below the top anchor by half the top-to-middle gap, at most 16dp;
		// middle and bottom allow 1 pixel, and tops between the bands give NONE. E.g. at density 2
		// the step is 32, so with the top anchor at -64, tops from -65 to -32 count as top.
		if (heightStep > grav_height) heightStep = grav_height;

		if ((top <= mDragPositionTop + heightStep) && (top >= mDragPositionTop - 1))
			position = POSITION_TOP;
		else if (Math.abs(top - mDragPositionMiddle) <= 1)
			position = POSITION_MIDDLE;
		else if (top >= mDragPositionBottom - 1)
		{
			position = POSITION_BOTTOM;
		}
		else if (top < mDragPositionTop - 1)
			position = POSITION_OVERFLOW;

		if (mDrawerPosition == position) return;

		boolean autoTitle = mDragPositionTop < 0;

		// Entering bottom fades the stub in and leaving bottom fades it out. Entering top fades
		// the title in unless the drawer returns from overflow, and leaving top for anything but
		// overflow fades it out; both happen only when autoTitle and shrinking hold.
		if (position == POSITION_BOTTOM)
		{
			mDrawerDomain = position;
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(200);
			mStub.startAnimation(anim);
			mStub.setVisibility(View.VISIBLE);
		}
		else if (mDrawerPosition == POSITION_BOTTOM)
		{
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(200);
			mStub.startAnimation(anim);
			mStub.setVisibility(View.GONE);
		}
		else if (position == POSITION_TOP)
		{
			if (mDrawerDomain != POSITION_OVERFLOW && autoTitle && mShrinkHeader)
			{
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(100);
				mTitle.startAnimation(anim);
				mTitle.setVisibility(View.VISIBLE);
			}
			mDrawerDomain = position;
		}
		else if (mDrawerPosition == POSITION_TOP)
		{
			if (position == POSITION_OVERFLOW)
				mDrawerDomain = position;
			else if (autoTitle && mShrinkHeader)
			{
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(100);
				mTitle.startAnimation(anim);
				mTitle.setVisibility(View.GONE);
			}
		}
		else if (position == POSITION_MIDDLE)
			mDrawerDomain = position;
		else if (mDrawerPosition == POSITION_MIDDLE)
		{
		}
		else if (position == POSITION_OVERFLOW)
		{
			mDrawerDomain = position;
		}

		// Without shrinking, the header leaves the drawer while overflowing, so it no longer
		// scrolls with the long content, and it returns in every other position.
		if (!mShrinkHeader)
			reattatchHeader(position != POSITION_OVERFLOW);

		mDrawerPosition = position;
	}

	/**
	 * Moves the header between the drawer, at index 0 beneath content and stub, and this layout.
	 * Nothing happens when it is already where requested.
	 */
	private void reattatchHeader(boolean drawer)
	{
		boolean isHeaderAttachedOnView = mHeader.getParent() == this;
		if (drawer)
		{
			if (isHeaderAttachedOnView)
			{
				removeView(mHeader);
				mDrawer.addView(mHeader, 0);
			}
		}
		else
		{
			if (!isHeaderAttachedOnView)
			{
				mDrawer.removeView(mHeader);
				addView(mHeader);
			}
		}
	}
}
