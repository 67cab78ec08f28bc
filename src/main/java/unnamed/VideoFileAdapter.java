/*
 * Shows each BencodeFileItem of a list as one row of the platform's simple_list_item_1 layout.
 * getView lets ArrayAdapter build or reuse the TextView, then a fresh inner ItemHolder sets that
 * row's text and click listener from the adapter's item and listener for the position, so a
 * recycled row always gets the current item's.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.j.android.ezt.core.BencodeFileItem;

import java.util.List;

// Lists files by name; a tap on a row reaches the listener with that file.
public class VideoFileAdapter extends ArrayAdapter<BencodeFileItem> {
    private final ItemHolder.OnItemClickListener listener;

    public VideoFileAdapter(List<BencodeFileItem> files, ItemHolder.OnItemClickListener listener, ViewGroup parent) {
        super(parent.getContext(), android.R.layout.simple_list_item_1, files);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        new ItemHolder(view, position);
        return view;
    }

    public class ItemHolder {
        public interface OnItemClickListener {
            void onFileItemSelected(int position, BencodeFileItem item);
        }

        ItemHolder(TextView view, int position) {
            String path = getItem(position).getPath();
            // Only the last path segment is shown, so "a/b.mkv" becomes "b.mkv"; a path with no
            // slash gives index -1 + 1 = 0, the whole path.
            view.setText(path.substring(path.lastIndexOf('/') + 1));
            view.setOnClickListener(v -> listener.onFileItemSelected(position, getItem(position)));
        }
    }
}
