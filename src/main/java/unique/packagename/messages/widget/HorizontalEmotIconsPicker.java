package unique.packagename.messages.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.itelcommunication.itel.R;
import com.voipswitch.logging.Logger;

public class HorizontalEmotIconsPicker extends ViewPager {

	private EmotIconsAdapter adapter;

	public HorizontalEmotIconsPicker(Context context) {
		super(context);
		initAdapter(context);
	}

	public HorizontalEmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAdapter(context);
	}

	private void initAdapter(Context context){
		adapter = new EmotIconsAdapter(context);
		this.setAdapter(adapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int iconSize = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_width);
		int iconHeightSize = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_height);
		int iconPadding = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_padding);
		int maxH = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_max_height);
		
		// Each column takes the icon width plus padding on both sides. A width of 480 with icon 40
		// and padding 4 gives 480/48 = 10 columns; a width narrower than one column still has one.
		int columns = Math.max(1, widthSize / (iconSize + 2 * iconPadding));
		// Lines needed for every icon are split across two pages. For example, 45 icons at 10 per
		// line need 5 lines, so each page holds ceil(5/2) = 3 rows, and no more rows than fit in
		// the maximum height.
		int lines = (int) Math.ceil((double)adapter.icons.length / columns);
		int rows = (int) Math.ceil((double)lines / 2);
		rows = Math.min(rows, (maxH - (2*iconPadding) * 2) / (iconHeightSize + 2*iconPadding));
		
		// With icon height 40 and padding 4, 3 rows give 3*48 plus 4*4 of vertical padding, which
		// is 160.
		int height = rows * (iconHeightSize +  2*iconPadding) + (2*iconPadding) * 2;
		
		Logger.log();
		
		// EXACTLY replaces whatever height the parent offered.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Paging is recomputed on every measure. With 30 icons per page, 45 icons give 45/30 = 1
		// plus a remainder, so pageCount is 2.
		adapter.iconsPerPage = rows * columns;
		adapter.columns = columns;
		adapter.iconWidth = iconSize;
		adapter.iconHeight = iconHeightSize;
		adapter.iconPadding = iconPadding;
		adapter.pageCount = adapter.icons.length/adapter.iconsPerPage;
		if(adapter.icons.length % adapter.iconsPerPage > 0){
			adapter.pageCount++;
		}
		adapter.notifyDataSetChanged();
	}

	public void setEmotIconPickedListener(EmotIconPickedListener l) {
		adapter.listener = l;
	}
	
	@Override
    protected void onDetachedFromWindow() {
		// The pick listener is cleared on detach, so the adapter keeps no reference to it
		// afterwards.
		adapter.listener=null;
        super.onDetachedFromWindow();
    }
}
