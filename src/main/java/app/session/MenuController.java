/*
 * Builds a sliding side menu for a web activity by wrapping the activity's existing content inside
 * a SlidingMenu and loading the menu fragment into it. setUp must run after the content view is
 * set, since it moves the first child of the content frame. The menu opens only through the
 * button's click toggle, because finger sliding is disabled.
 */
package app.session;

import android.content.res.TypedArray;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;

import app.belmetra.BaseWebActivity;
import app.flags.FeatureFlag;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.obvono.jinga.prod.R;
import com.obvono.nuaandroid.fragments.BaseMenuFragment;

public class MenuController {
    public BaseWebActivity activity;
    public SlidingMenu slidingMenu;

    public MenuController(BaseWebActivity activity) {
        this.activity = activity;
    }

    public void setUp(ImageButton menuButton) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width in pixels; for example, 1080 yields the 270-pixel behind offset below.
        int width = size.x;
        slidingMenu = new SlidingMenu(activity, null);
        // TOUCHMODE_NONE means no swipe on the content opens the menu.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffset(width / 4);    // a quarter of the screen width stays uncovered by the menu

        if (slidingMenu.getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        } else {
            // The theme's window background is read so the moved content keeps a background when
            // it has none of its own; the TypedArray must be recycled after use.
            TypedArray typedArray = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
            int background = typedArray.getResourceId(0, 0);
            typedArray.recycle();
            slidingMenu.actionbarOverlay = false;
            // Re-parenting: the content frame's first child is removed, the menu takes its slot,
            // and the child becomes the menu's content.
            ViewGroup decorView = activity.findViewById(android.R.id.content);
            View decorChild = decorView.getChildAt(0);
            decorView.removeView(decorChild);
            decorView.addView(slidingMenu);
            slidingMenu.setContent(decorChild);

            if (decorChild.getBackground() == null) {
                decorChild.setBackgroundResource(background);
            }

        }
        // The menu layout must be set before showMenuFragment, which replaces the menu_frame
        // container this layout provides.
        slidingMenu.setMenu(R.layout.menu_frame);

        slidingMenu.setSlidingEnabled(false);
        if (FeatureFlag.isEnabled(2, activity)) {
            // Flag 2 puts the menu on the right; otherwise the library's default mode stays.
            slidingMenu.setMode(SlidingMenu.RIGHT);
        }

        // The button starts invisible, so it cannot be tapped until it is shown elsewhere; its
        // listener toggles the menu.
        menuButton.setVisibility(View.INVISIBLE);
        menuButton.setOnClickListener(new MenuToggleListener(this));
        showMenuFragment();
    }


    public void showMenuFragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        // replace drops any earlier menu fragment in the container, and commit runs
        // asynchronously.
        fm.beginTransaction().replace(R.id.menu_frame, new BaseMenuFragment()).commit();
    }
}
