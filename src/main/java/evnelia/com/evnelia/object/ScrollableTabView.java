/*
 * Shows a horizontally scrolling strip of text tabs. setTabTitles stores the titles and RTL flag,
 * then rebuilds one TabButton per title inside a single horizontal LinearLayout. Tapping a tab
 * calls setSelectedIndex, which restyles every button, notifies the TabListener, and animates the
 * scroll so the chosen tab moves toward the screen's horizontal center. setTabTitles must run
 * before setSelectedIndex, because the selection loop relies on tabCount and the container's
 * children. In RTL mode the strip instead jumps to its right end after each layout, and the
 * animation does not scroll.
 */
package evnelia.com.evnelia.object;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ordertiger.R;

import java.util.List;

public class ScrollableTabView extends HorizontalScrollView {

	public interface TabListener {
		public void onClick(int index);
	}
	
	private List<String> tabTitles;
	/**
	 * refreshViews reads this when rebuilding, so a selection made before setTabTitles carries
	 * over into the new buttons.
	 */
	private int selectedIndex = 0;
	private TabListener mTabListener;
	private LinearLayout container;
	/**
	 * Set by refreshViews from the title list and used by setSelectedIndex as the bound of its
	 * loop over container children.
	 */
	private int tabCount;
	/**
	 * TabButton.setSelected applies the selected background through this field rather than to
	 * itself, so it is assigned to a button just before each setSelected call.
	 */
	private TabButton button;
	private boolean isRTL = false;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Every layout pass in RTL mode snaps to the right end, so the first titles in the list
		// appear at the right edge.
		if(isRTL) {
			fullScroll(View.FOCUS_RIGHT);
		}
	}

	public ScrollableTabView(Context context) {
		this(context, null);
	}
	
	public ScrollableTabView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

    private void init() {
    	setHorizontalScrollBarEnabled(false);
    	
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        
        setPadding(dpAsPixels(10), 0, dpAsPixels(10), 0);
        
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        
        addView(container);
        
    }

    private void refreshViews() {
    	container.removeAllViews();

    	tabCount =tabTitles.size();

        for (int i = 0; i < tabCount; i++) {
        	button = new TabButton(getContext(), tabTitles.get(i));
            button.setSelected(i == selectedIndex);
            // Copied into a final local so each click listener captures its own index rather than
            // the loop variable.
            final int tabIndex = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(tabIndex, true);
                }
            });
            container.addView(button);
        }
    }
    
    public void setTabListener(TabListener listener) {
    	mTabListener = listener;
    }
    
    public void setSelectedIndex(int index, boolean allowOnClickEvent) {
        selectedIndex = index;

        for (int i = 0; i < tabCount; i++) {

            button = (TabButton) container.getChildAt(i);

			// Each button first gets this background; setSelected(true) then replaces it on the
			// chosen one through the shared button field.
			button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_orders_tab_checked_click));
            button.setSelected(selectedIndex == i);
        }
        
        if(allowOnClickEvent) {
        	if(mTabListener != null) {
        		mTabListener.onClick(index);
        	}
        }
        
        TabButton tab;
        try{
             tab = (TabButton) container.getChildAt(index);
        }catch (Exception e){
            return;
        }


		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		if (tab != null) {
	    	final int startX = getScrollX();

			// distance from the current scroll position to the one that centers the tab on screen
			final int dx = tab.getLeft() - (displayMetrics.widthPixels / 2 - tab.getWidth()/2) - startX;
	    	
			// The timer lasts |dx| milliseconds and ticks every 20 ms, so the scroll moves about
			// one pixel per elapsed millisecond.
			new CountDownTimer(Math.abs(dx), 20){

				@Override
				public void onTick(long millisUntilFinished) {
					// Elapsed milliseconds become pixels moved: with dx = 460 and 200 ms left, x =
					// startX + 260. A negative dx subtracts the same amount instead.
					int x = (int) (dx > 0 ? (startX+(Math.abs(dx) - millisUntilFinished)) : (startX - (Math.abs(dx) - millisUntilFinished)));
					if(!isRTL) {
						scrollTo(x, 0);
					}
				}

				@Override
				public void onFinish() {
				}
				
			}.start();
		}
		
    }
	
	private class TabButton extends LinearLayout {
		    		
		private String title = "";
		private TextView tvTabTitle;
		private View indicator;
		
		public TabButton(Context context, String title) {
			super(context);
			this.title = title;
			init();
		}
		
		private void init() {
			Context context = getContext();

			// layout params
			setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);

			tvTabTitle = new TextView(context);
			tvTabTitle.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			tvTabTitle.setAllCaps(true);
			// Spaces on both sides add a little extra width around the title.
			tvTabTitle.setText(" " + title + " ");
			tvTabTitle.setGravity(Gravity.CENTER);
			tvTabTitle.setTextScaleX(1.1f);
			tvTabTitle.setTextSize(15);
			tvTabTitle.setPadding(dpAsPixels(15), dpAsPixels(3), dpAsPixels(15), dpAsPixels(4));

			tvTabTitle.setPadding(dpAsPixels(15), dpAsPixels(15), dpAsPixels(15), dpAsPixels(15));
			addView(tvTabTitle);

			// The false branch does not touch the outer button field, so this works before that
			// field refers to this button.
			setSelected(false);

			setBackgroundResource(R.drawable.selector_transparent_button);
		}

		@Override
		public void setSelected(boolean s) {
			if (s) {
				tvTabTitle.setTextColor(getContext().getResources().getColor(R.color.tabColor));
				// The background goes through the outer field, which the callers point at this
				// button beforehand.
				button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_tab_orders));
			} else {
				tvTabTitle.setTextColor(getContext().getResources().getColor(com.fenretia.R.color.grey));
				tvTabTitle.setBackgroundResource(R.color.transparent);
			}
		}
		
	}
	
	protected int dpAsPixels(float dp) {
	    // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.625 gives
	    // 26.25 + 0.5 = 26.75, which becomes 26.
	    return (int)(dp * getResources().getDisplayMetrics().density + .5f);
	}
	
	public int getTabCount() {
		return tabCount;
	}

	public void setTabCount(int tabCount) {
		// This changes only the loop bound used by setSelectedIndex; the next refreshViews
		// overwrites it with the size of the title list.
		this.tabCount = tabCount;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public List<String> getTabTitles() {
		return tabTitles;
	}

	public void setTabTitles(List<String> tabTitles, boolean rtl) {
		this.tabTitles = tabTitles;
		this.isRTL = rtl;
		
		refreshViews();
	}

}
