// Stand-in for the Android support library's RecyclerView: a FrameLayout hosting a ListView,
// fed by the RecyclerView.Adapter through a private BaseAdapter bridge.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    final ListView listView;
    private Adapter adapter;
    private Bridge<?> bridge;
    private LayoutManager layoutManager;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (bridge != null) {
                bridge.notifyDataSetChanged();
            }
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observable.unregisterObserver(observer);
        }
        this.adapter = adapter;
        if (adapter == null) {
            bridge = null;
            listView.setAdapter(null);
        } else {
            adapter.observable.registerObserver(observer);
            bridge = newBridge(adapter);
            // Rows show through the ListView even when no LayoutManager is set, while the library
            // lays out nothing without one.
            listView.setAdapter(bridge);
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    // Both cases drop the old rows: ListView.setAdapter clears its recycled views.
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            // A manager already attached elsewhere is silently taken over, where the library
            // throws IllegalArgumentException.
            layout.recyclerView = this;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Bridge<?> newBridge(Adapter adapter) {
        return new Bridge<>((Adapter<ViewHolder>) adapter);
    }

    private static final class Bridge<VH extends ViewHolder> extends BaseAdapter {

        private final Adapter<VH> adapter;

        Bridge(Adapter<VH> adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // A row is reused with the holder that made it.
        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder;
            if (convertView != null) {
                holder = (VH) convertView.getTag();
            } else {
                // The view type is always 0, so every row shares one holder kind, unlike the
                // library, which asks the adapter for each position's type.
                holder = adapter.onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private final DataSetObservable observable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            observable.notifyChanged();
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
