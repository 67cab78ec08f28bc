package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j.android.ezt.core.BencodeFileItem;

import java.util.List;

// Lists files by name; a tap on a row reaches the listener with that file.
public class VideoFileAdapter extends BaseAdapter {
    private final List<BencodeFileItem> files;
    private final ItemHolder.OnItemClickListener listener;

    public VideoFileAdapter(List<BencodeFileItem> files, ItemHolder.OnItemClickListener listener) {
        this.files = files;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public BencodeFileItem getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            convertView.setTag(new ItemHolder(convertView));
        }
        ((ItemHolder) convertView.getTag()).bind(position, getItem(position));
        return convertView;
    }

    public class ItemHolder implements View.OnClickListener {
        private final TextView name;
        private int position;

        public interface OnItemClickListener {
            void onFileItemSelected(int position, BencodeFileItem item);
        }

        ItemHolder(View view) {
            name = (TextView) view.findViewById(android.R.id.text1);
            view.setOnClickListener(this);
        }

        void bind(int position, BencodeFileItem item) {
            this.position = position;
            String path = item.getPath();
            name.setText(path.substring(path.lastIndexOf('/') + 1));
        }

        @Override
        public void onClick(View v) {
            listener.onFileItemSelected(position, getItem(position));
        }
    }
}
