/*
 * Shows a list of FormatItem entries in a RecyclerView, one row per item with its title and a
 * check icon chosen from the item's check flag. Row clicks are forwarded by position to an
 * OnItemClickListener set from outside, which is expected to change the items' check flags and
 * then call setNewData so every row is bound again.
 */
package lm.tozmart.camera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lm.tozmart.camera.R;
import lm.tozmart.camera.bean.FormatItem;
import lm.tozmart.camera.listener.OnItemClickListener;

public class GenericListAdapter extends RecyclerView.Adapter<GenericListAdapter.GenericViewHolder> {

    private Context mContext;
    /**
     * May be null, in which case getItemCount reports zero rows; the list is kept by reference, so
     * changes the caller makes to it show on the next rebind.
     */
    private List<FormatItem> dataList;
    /**
     * Optional; while it is null, row clicks do nothing.
     */
    private OnItemClickListener itemClickListener;

    public GenericListAdapter(Context mContext, List<FormatItem> dataList) {
        this.mContext = mContext;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_camera_select, parent, false);
        return new GenericViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GenericViewHolder holder, int position) {
        FormatItem item = dataList.get(position);
        holder.tvTitle.setText(item.getTitle());
        // Both branches set an image because row views are recycled and would otherwise keep the
        // icon of the item they showed before.
        if (item.isCheck()) {
            holder.checkImage.setImageResource(R.drawable.icon_right);
        } else {
            holder.checkImage.setImageResource(R.drawable.icon_check_confirm);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // The listener is read at click time, so one set after binding still receives
                    // clicks.
                    itemClickListener.onItemClick(view, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return null == dataList ? 0 : dataList.size();
    }

    static class GenericViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        ImageView checkImage;
        View rootView;

        public GenericViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            tvTitle = itemView.findViewById(R.id.txt_camera_desc);
            checkImage = itemView.findViewById(R.id.checkBox);
        }
    }

    public void setNewData(List<FormatItem> dataList) {
        this.dataList = dataList;
        // Rebinds every row, since the caller may have changed any item's check flag.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
