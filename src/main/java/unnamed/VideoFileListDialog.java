/*
 * Builds an AlertDialog around an inflated layout whose file_list ListView is filled by a
 * VideoFileAdapter. newInstance copies the files into an ArrayList so they fit the arguments
 * Bundle as a Serializable, and stores the layout id beside them. It keeps the listener in a plain
 * field. onCreateDialog reads both arguments back to build the view.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.j.android.ezt.core.BencodeFileItem;
import com.jhp.a.ts.R;

import java.util.ArrayList;
import java.util.List;

// The list of a torrent's video files to pick one from.
public class VideoFileListDialog extends DialogFragment {
    private VideoFileAdapter.ItemHolder.OnItemClickListener listener;

    public static VideoFileListDialog newInstance(List<BencodeFileItem> files, int layout,
                                                  VideoFileAdapter.ItemHolder.OnItemClickListener listener) {
        VideoFileListDialog dialog = new VideoFileListDialog();
        Bundle args = new Bundle();
        args.putSerializable("files", new ArrayList<>(files));
        args.putInt("layout", layout);
        dialog.setArguments(args);
        // Only the Bundle is restored when the platform recreates the fragment from its arguments,
        // so a recreated instance has a null listener.
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(getArguments().getInt("layout"), null);
        List<BencodeFileItem> files = (List<BencodeFileItem>) getArguments().getSerializable("files");
        ListView list = (ListView) view.findViewById(R.id.file_list);
        list.setAdapter(new VideoFileAdapter(files, listener, list));
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }
}

