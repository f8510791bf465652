/*
 * Binds each RowData to a row view showing the position number, a type swatch, the model name, the
 * option text with its codes spelled out, a codec derived from the cell serial, and three status
 * icons tinted by match state. items holds the same list reference that goes to the ArrayAdapter
 * constructor, so getView reads the entries the adapter counts. Recycled views are rewritten on
 * each call.
 */
package jp.ne.velvevio.hallqr2.replacment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ne.velvevio.hallqr2.R;

/**
 * ListView adapter
 */
public class MachineAdapter extends ArrayAdapter<RowData> {
    private LayoutInflater inflater;
    private ArrayList<RowData> items;

    /**
     * The list is kept raw and unchecked; items is the caller's list itself, not a copy.
     */
    public MachineAdapter(Context context, int textViewResourceId, ArrayList objects) {
        super(context, textViewResourceId, objects);
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated without a parent, so the row root's layout attributes are not resolved
            // against the ListView.
            view = inflater.inflate(R.layout.row, null);
        }
        TextView positionNo = (TextView) view.findViewById(R.id.positionNo);
        TextView psType = (TextView) view.findViewById(R.id.psType);
        TextView modelName = (TextView) view.findViewById(R.id.modelName);
        TextView option = (TextView) view.findViewById(R.id.option);
        TextView codec = (TextView) view.findViewById(R.id.codec);
        int[] imageNo = {R.id.image1, R.id.image2, R.id.image3};

        RowData data = items.get(position);

        positionNo.setText(String.valueOf(data.getPositionNo()));

        // A row with no type is drawn empty: dark swatch, blank texts and all three icons cleared.
        // Because views are recycled, every field must be reset here. The early return also keeps
        // the later getPsType calls from running on null.
        if (data.getPsType() == null) {
            psType.setBackgroundColor(Color.DKGRAY);
            modelName.setText("");
            option.setText("");
            codec.setText("");
            for (int i = 0; i < imageNo.length; i++) {
                ImageView image = (ImageView) view.findViewById(imageNo[i]);
                image.setImageResource(0);
            }
            return view;
        }

        // "P", in any case, gives red; any other non-null type gives blue.
        psType.setBackgroundColor(data.getPsType().equalsIgnoreCase("P") ? Color.RED : Color.BLUE);

        try {
            modelName.setText(data.getModelName());
        } catch (NullPointerException e) {
        }

        // 撤去・新品・中古・店間の表示を追加
        String insertStr = data.getOption()
                .replace("-9", "撤去")
                .replace("-1", "新品")
                .replace("-2", "中古")
                .replace("-3", "店間");
        // getOption is called with no null guard, so a row that reaches this point must have an
        // option string. Each code is replaced at every occurrence, for example "-1" becomes "新品".
        option.setText(insertStr);

        // The type is upper-cased before SerialType sees it, so "p" and "P" are handled alike.
        SerialType serialType = new SerialType(data.getCellSerial(), data.getPsType().toUpperCase());

        if (serialType.getCodec() != SerialType.CODEC_NONE) {
            codec.setTextColor(serialType.getColor());
        }
        // The codec is stored on the row before the icon loop, which reads it back with getCodec
        // to pick icon 1.
        data.setCodec(serialType.getCodec());
        codec.setText(serialType.getCodec());

        // Icons 0, 1 and 2 follow the row's status indexes. A status of S_NONE hides the icon. On
        // "S" rows, icon 1 is hidden unless separatable is "1", and it is an unmarked circle unless
        // the codec is NKS.
        for (int i = 0; i < imageNo.length; i++) {
            int icon = R.drawable.ic_circle;
            if (data.getStatus(i) == RowData.S_NONE) {
                icon = 0;
            } else {
                if (i == 1 && data.getPsType().equalsIgnoreCase("S")) {
                    if (data.getSeparatable().equals("1")) {
                        if (data.getCodec() == SerialType.CODEC_NKS) {
                            icon = R.drawable.ic_circle;
                        } else {
                            icon = R.drawable.ic_circle_nomarked;
                        }
                    } else {
                        icon = 0;
                    }
                }
            }

            ImageView image = (ImageView) view.findViewById(imageNo[i]);
            image.setImageResource(icon);

            // Only visible icons are tinted. SRC_IN keeps the icon's shape and replaces its colors
            // with the chosen one. Any status other than the five listed falls back to the last
            // color.
            if (icon != 0) {
                // 一致状況による色の設定
                int status = data.getStatus(i);
                int color;
                if (status == RowData.S_MATCHED) {
                    color = 0xCC74D400;
                } else if (status == RowData.S_MATCH_ROUGH) {
                    color = 0xCCB8D200;
                } else if (status == RowData.S_UNMATCHED) {
                    color = 0xCCC00000;
                } else if (status == RowData.S_VISUAL_OK) {
                    color = 0xCC2A87D4;
                } else if (status == RowData.S_VISUAL_NG) {
                    color = 0xCCFD7E00;
                } else {
                    color = 0xCCC0C0C0;
                }
                image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        return view;
    }
}
