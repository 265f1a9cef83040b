/*
 * Shows read values in a RecyclerView, one row per entry of items, each paired with the label at
 * the same index of the read_ic_labels string array. The items array is public and can be replaced
 * or edited in place, and refresh then redraws every row, because notifyDataSetChanged gives no
 * finer change information.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.or.zaltatro.shinsei.ixsavan.R;

/**
 * 読取結果（氏名、生年月日、住所、免許証番号、公安委員会）を見出し付きで並べる。
 */
public final class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.Holder> {
    public String[] items;

    public AddressAdapter(String[] items) {
        this.items = items;
    }

    public final void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_read_result, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The label array is looked up on every bind, so it must have at least as many entries as
        // items, or this throws ArrayIndexOutOfBoundsException.
        holder.label.setText(holder.itemView.getResources().getStringArray(R.array.read_ic_labels)[position]);
        holder.value.setText(items[position]);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        public final TextView label;
        public final TextView value;

        public Holder(View view) {
            super(view);
            label = view.findViewById(R.id.item_label);
            value = view.findViewById(R.id.item_value);
        }
    }
}
