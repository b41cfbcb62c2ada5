// Stand-in for Fragmentation's SwipeBackActivity (with SupportActivity's back handling): an AppCompatActivity whose
// content can be swiped away from the left edge, and whose back press goes through onBackPressedSupport.
package me.yokeyword.fragmentation_swipeback;

import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import me.yokeyword.fragmentation.SwipeBackLayout;

public class SwipeBackActivity extends AppCompatActivity {
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) swipeBackLayout = new SwipeBackLayout(this);
        return swipeBackLayout;
    }

    public void setSwipeBackEnable(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!getSwipeBackLayout().onTouch(ev)) return super.dispatchTouchEvent(ev);
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Unlike Fragmentation's SupportActivity, which first offers the back press to the active
        // fragment's onBackPressedSupport, this stub passes it straight to the activity's
        // onBackPressedSupport.
        onBackPressedSupport();
    }

    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }
}
