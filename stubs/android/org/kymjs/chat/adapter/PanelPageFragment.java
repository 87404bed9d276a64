// Stand-in for the chat emoji/function panel: one page of the panel (emoji keys, face pictures or function buttons), built in code.
package org.kymjs.chat.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.kymjs.chat.OnOperationListener;
import org.kymjs.chat.bean.Emojicon;
import org.kymjs.chat.bean.Faceicon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PanelPageFragment extends Fragment {
    private static final String[] EMOJI = {
            "😀", "😁", "😂", "😃", "😄", "😅", "😆",
            "😉", "😊", "😋", "😎", "😍", "😘", "😐",
            "😑", "😏", "😣", "😥", "😮", "😪", "😫",
            "😌", "😛", "😜", "😝", "😒", "😓", "😔",
            "😲", "😞", "😟", "😤", "😢", "😭", "😱",
            "👍", "👎", "👏", "🙏", "💪", "🌹", "🎉"};

    private OnOperationListener listener;

    public PanelPageFragment() {
    }

    static PanelPageFragment emoji() {
        return page("emoji", null, null);
    }

    static PanelPageFragment faces(String folder) {
        return page("faces", folder, null);
    }

    static PanelPageFragment functions(String[] names) {
        return page("functions", null, names);
    }

    private static PanelPageFragment page(String kind, String folder, String[] names) {
        Bundle args = new Bundle();
        args.putString("kind", kind);
        args.putString("folder", folder);
        args.putStringArray("functions", names);
        PanelPageFragment fragment = new PanelPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    void setOnOperationListener(OnOperationListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle args = requireArguments();
        String kind = args.getString("kind");
        if ("functions".equals(kind)) {
            return functionPage(context, args.getStringArray("functions"));
        }
        if ("faces".equals(kind)) {
            return facePage(context, args.getString("folder"));
        }
        return emojiPage(context);
    }

    private View emojiPage(Context context) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        GridView grid = grid(context, 7);
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, EMOJI) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = (TextView) super.getView(position, convertView, parent);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.selectedEmoji(new Emojicon(EMOJI[position]));
                }
            }
        });
        page.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout keys = new LinearLayout(context);
        keys.setGravity(Gravity.END);
        Button delete = new Button(context);
        delete.setText("删除");
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.selectedBackSpace(new Emojicon(""));
                }
            }
        });
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.sendEmoji();
                }
            }
        });
        keys.addView(delete);
        keys.addView(send);
        page.addView(keys, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return page;
    }

    private View facePage(final Context context, String folder) {
        final List<String> paths = new ArrayList<>();
        File[] files = folder != null ? new File(folder).listFiles() : null;
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && !file.isHidden()) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        GridView grid = grid(context, 4);
        final int size = Math.round(64 * context.getResources().getDisplayMetrics().density);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
                cell.setLayoutParams(new GridView.LayoutParams(size, size));
                cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                cell.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.selectedFace(new Faceicon(paths.get(position)));
                }
            }
        });
        return grid;
    }

    private View functionPage(Context context, String[] names) {
        GridView grid = grid(context, 4);
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                names != null ? names : new String[0]) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = (TextView) super.getView(position, convertView, parent);
                cell.setGravity(Gravity.CENTER);
                cell.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.selectedFunction(position);
                }
            }
        });
        return grid;
    }

    private static GridView grid(Context context, int columns) {
        GridView grid = new GridView(context);
        grid.setNumColumns(columns);
        grid.setGravity(Gravity.CENTER);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        return grid;
    }
}
