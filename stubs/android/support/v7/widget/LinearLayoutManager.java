// Stand-in for the Android support library's LinearLayoutManager: a vertical list, backed by
// the ListView inside the stand-in RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    // ListView.setSelection remembers the position when called before layout.
    public void scrollToPosition(int position) {
        // Before a RecyclerView attaches this manager the position is dropped, while the library
        // keeps it pending for the first layout.
        if (recyclerView != null) {
            recyclerView.listView.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        ListView list = recyclerView.listView;
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return first + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
