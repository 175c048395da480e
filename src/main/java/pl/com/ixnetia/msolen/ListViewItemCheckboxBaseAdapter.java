/*
 * Feeds a ListView with rows built from a list of ListViewItemCB, showing each item's text and
 * checkbox state. The list is held, not copied, so changes the caller makes to it or to its items
 * appear on the next redraw.
 */
package pl.com.ixnetia.msolen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class ListViewItemCheckboxBaseAdapter extends BaseAdapter {
    private Context ctx;
    private List<ListViewItemCB> listViewItemDtoList;

    public ListViewItemCheckboxBaseAdapter(Context ctx, List<ListViewItemCB> listViewItemDtoList) {
        this.ctx = ctx;
        this.listViewItemDtoList = listViewItemDtoList;
    }

    @Override
    public int getCount() {
        return listViewItemDtoList.size();
    }

    @Override
    public Object getItem(int position) {
        return listViewItemDtoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row's position, so ids move when items are removed from the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a new one is inflated without attaching it, because
        // the ListView adds it to the parent itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.list_view_item, parent, false);
        }
        ListViewItemCB itemModel = listViewItemDtoList.get(position);

        CheckBox cb = (CheckBox) convertView.findViewById(R.id.list_view_item_checkbox);
        // The box is set on every call, because a recycled row still shows the state of whatever
        // item it held before.
        cb.setChecked(itemModel.isChecked());
        TextView tv = (TextView) convertView.findViewById(R.id.list_view_item_text);
        tv.setText(itemModel.getItemText());
        return convertView;
    }
}
