package pupa.android;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws one short line per page under a horizontal pager (a RecyclerView with a
 * LinearLayoutManager) and highlights the line of the page currently shown.
 */
public class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * Screen density, read once when the class loads. All sizes below are in dp.
     */
    private static final float DP = Resources.getSystem().getDisplayMetrics().density;

    /**
     * ARGB colours: black with alpha 0xDE (222/255, about 87%) for the current page and 0x42
     * (66/255, about 26%) for the others.
     */
    private static final int COLOR_ACTIVE = 0xDE000000;
    private static final int COLOR_INACTIVE = 0x42000000;

    /**
     * Height of the band below the pages that holds the lines.
     */
    private final int mIndicatorHeight = (int) (DP * 16);
    private final float mStrokeWidth = DP * 2;
    private final float mLineLength = DP * 16;
    private final float mLinePadding = DP * 4;

    private final Paint mPaint = new Paint();

    public LinePagerIndicatorDecoration() {
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // With no adapter nothing is drawn. With zero items the length is 0 and the loop draws
        // nothing.
        if (parent.getAdapter() == null) {
            return;
        }
        int itemCount = parent.getAdapter().getItemCount();

        // The lines are centred horizontally in the band below the pages.
        float totalLength = mLineLength * itemCount + mLinePadding * Math.max(0, itemCount - 1);
        float startX = (parent.getWidth() - totalLength) / 2f;
        // Vertical middle of the band that getItemOffsets reserves under each page.
        float y = parent.getHeight() - mIndicatorHeight / 2f;

        mPaint.setColor(COLOR_INACTIVE);
        float x = startX;
        for (int i = 0; i < itemCount; i++) {
            c.drawLine(x, y, x + mLineLength, y, mPaint);
            x += mLineLength + mLinePadding;
        }

        // Any other layout manager fails this cast.
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        int activePosition = layoutManager.findFirstVisibleItemPosition();
        if (activePosition == RecyclerView.NO_POSITION) {
            return;
        }
        // Once more than half of the first visible page has scrolled out, the next page is the
        // current one.
        View activeChild = layoutManager.findViewByPosition(activePosition);
        // right·2 < width means less than half of the page is still on screen. For example, a
        // width of 300 and a right edge of 140 give 280 < 300. The last page is never passed.
        if (activeChild != null && activeChild.getRight() * 2 < activeChild.getWidth()
                && activePosition < itemCount - 1) {
            activePosition++;
        }

        mPaint.setColor(COLOR_ACTIVE);
        float activeX = startX + activePosition * (mLineLength + mLinePadding);
        c.drawLine(activeX, y, activeX + mLineLength, y, mPaint);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Leaves room below each page so the lines do not cover its content.
        outRect.bottom = mIndicatorHeight;
    }
}
