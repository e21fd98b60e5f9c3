/*
 * Feeds a grid with blank, fixed-size ImageView cells that show a crosshair drawable unless the
 * post-V24 new-model flag is set. The cell count is zero until setIconCount is called, and the
 * items carry no data, only their position as id.
 */
package com.sec.knox.foldercontainer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class AddIconAdapter extends BaseAdapter {
    private Context mContext;
    private int width;
    private int height;
    private boolean isKnoxVersionPostV24AndNewModel = false;
    private int iconCount;

    public AddIconAdapter(Context cont) {
        mContext = cont;
        width = mContext.getResources().getInteger(R.integer.garden_cross_width);
        height = mContext.getResources().getInteger(R.integer.garden_cross_height);
        isKnoxVersionPostV24AndNewModel = Utils.isKnoxVersionPostV24AndNewModel();
    }

    @Override
    public int getCount() {
        return iconCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Counts the cells left after whole pages, multiplied by cells per page minus one. For 10
     * icons at 5 per page, 10%5==0 gives (2-1)*4=4; for 7 icons, 7/5=1 gives 1*4=4. A
     * cellsper1stpage of zero throws ArithmeticException.
     */
    public void setIconCount(int count, int cellsper1stpage) {
        int noOfAccessPP = cellsper1stpage - 1;
        if (count % cellsper1stpage == 0) {
            iconCount = (count / cellsper1stpage) - 1;
        } else {
            iconCount = (count / cellsper1stpage);
        }
        iconCount = iconCount * noOfAccessPP;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled view keeps its size and image; only a newly made one gets the garden cross
        // dimensions.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            ViewGroup.LayoutParams param = new AbsListView.LayoutParams(width, height);
            imageView.setLayoutParams(param);
        } 
        else {
            imageView = (ImageView) convertView;
        }
        if(!isKnoxVersionPostV24AndNewModel) {
            imageView.setImageResource(R.drawable.gardening_crosshairs);
        }		
        return imageView;
    }
}
