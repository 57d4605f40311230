/*
 * Base row for the home screen. It inflates a category header and a strip of cells, sizes the
 * cells from the screen width, and gives subclasses helpers to create and add clickable cells. The
 * header comes from an image resource, or from getCategoryView when that resource is -1. Cells are
 * added by addInitialCellsView, posted so it runs after construction, and a click on any cell
 * starts its ripple and passes the cell's Integer tag to onEntryItemClick.
 */
package com.galnovan.boxassistant.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovan.boxassistant.R;

public abstract class HomeEntryView extends FrameLayout {

	private LayoutInflater inflater;

	protected LinearLayout llcells;
	private int blankSize;

	protected int[] cellWH = new int[2];
	protected int verSpacing;
	protected int horSpacing;

	public HomeEntryView(Context context) {
		super(context);
		init();
	}

	abstract protected void addInitialCellsView();

	abstract protected View getCategoryView();

	/**
	 * Return -1 to use getCategoryView instead; both are called during superclass construction,
	 * before subclass fields are initialized.
	 */
	abstract protected int getCategoryImageResource();

	abstract protected void onEntryItemClick(View item, int id);

	private void init() {
		View.inflate(getContext(), R.layout.home_entry_view, this);
		computeSize();
		llcells = (LinearLayout) findViewById(R.id.home_entry_cells_layout);
		FrameLayout fl = (FrameLayout) findViewById(R.id.home_entry_category_title);
		fl.addView(makeCategoryView(), new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Posting defers the subclass hook until the constructor chain has finished, so subclass
		// fields are set by the time it runs.
		post(new Runnable() {
			public void run() {
				addInitialCellsView();
			}
		});
	}

	private View makeCategoryView() {
		View view = null;
		if (getCategoryImageResource() != -1) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout vv = (LinearLayout) inflater.inflate(
					R.layout.home_entry_category, null);
			ImageView img = (ImageView) vv
					.findViewById(R.id.home_entry_category_imageview);
			img.setImageResource(getCategoryImageResource());
			view = vv;
		}else{
			view = getCategoryView();
		}
		return view;
	}

	private void computeSize() {
		final int HOME_CELL_NUM_HOR = 4; // 横向子项数量

		Context context = getContext();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int nWidth = wm.getDefaultDisplay().getWidth();
		int parentPaddingLeft = 0;
		int parentPaddingRight = 0;
		int cells_real_width = (int) (((nWidth - parentPaddingLeft - parentPaddingRight) * 0.9f) + 0.5f);
		horSpacing = context.getResources().getDimensionPixelSize(
				R.dimen.home_content_item_padding);
		verSpacing = this.dp2px(11);
		// Eight spacings cover the left and right margins of four cells, and dividing by 4.4
		// leaves 0.4 of a cell spare. At 1080 px wide there are 972 usable, and with 10 px spacing
		// (972 − 80) / 4.4 gives 202; the height is then 202 × 4/3 + 0.5, truncated to 269.
		int cellWidth = (int) ((cells_real_width - horSpacing * (HOME_CELL_NUM_HOR * 2))
				/ (HOME_CELL_NUM_HOR + 0.4f));
		// 计算适配高度
		int cellHeight = (int) (cellWidth * 4.0f / 3.0f + 0.5f);
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.home_entry_tv_icon);
		int innerw = bmp.getWidth();
		// Scales 7 icon pixels to the cell width: a 140 px wide icon and a 202 px cell give 202 ×
		// 7 / 140 + 0.5 → 10, which is used as each cell's left and top icon padding.
		blankSize = (int) (cellWidth * 7.0f / (innerw * 1.0f) + 0.5f);
		cellWH[0] = cellWidth;
		cellWH[1] = cellHeight;
	}

	/**
	 * Matches the vertical margins in addCell, so HomeContent can size a row from it as cell
	 * height plus two verSpacing.
	 */
	public int getEntryHeight() {
		return cellWH[1] + verSpacing + verSpacing;
	}

	protected int dp2px(float dp) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	protected HomeContentItem createHomeContentItem() {
		if (inflater == null) {
			inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		HomeContentItem item = (HomeContentItem) inflater.inflate(
				R.layout.home_content_item, null);
		item.setOnClickListener(clickListener);
		item.setIconPadding(blankSize, blankSize, 0, 0);
		return item;
	}

	/**
	 * Every cell must carry an Integer tag before it is clicked; a missing tag fails on unboxing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			HomeContentItem item = (HomeContentItem) v;
			item.startClickAnimation();
			onEntryItemClick(v, (Integer) v.getTag());
		}
	};

	protected void addCell(HomeContentItem child) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				cellWH[0], cellWH[1]);
		lp.leftMargin = lp.rightMargin = horSpacing;
		lp.topMargin = lp.bottomMargin = verSpacing;
		llcells.addView(child, lp);
	}

}
