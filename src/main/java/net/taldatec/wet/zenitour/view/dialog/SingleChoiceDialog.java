/*
 * A bottom-anchored, screen-wide dialog that lists items and lets the user pick one. A row's label
 * is the item itself when it is a String, or otherwise the value of the field named by fieldName,
 * read by reflection. Tapping a row only marks it and redraws the list. The chosen index reaches
 * the caller's listener only when confirm is pressed. The list's height is set from one measured
 * row, so at most visibilitySize rows are visible before it scrolls.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import net.taldatec.wet.zenitour.R;

public class SingleChoiceDialog<T> extends Dialog {
    private String title;
    private List<T> list;
    private String fieldName;
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * -1 means nothing is chosen, and confirm does nothing until a row is tapped or setChoiceindex
     * gives an index.
     */
    private int choiceindex = -1;
    private Activity context;
    /**
     * Read only in onCreate, so a change must be made before the dialog is first shown.
     */
    private int visibilitySize = 4;

    public SingleChoiceDialog(Activity context, String title, List<T> list, String fieldName, AdapterView.OnItemClickListener onItemClickListener) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.title = title;
        this.list = list;
        this.fieldName = fieldName;
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Preselects a row; the value is read each time a row is drawn and when confirm is pressed.
     */
    public void setChoiceindex(int choiceindex) {
        this.choiceindex = choiceindex;
    }

    public void setVisibilitySize(int visibilitySize) {
        this.visibilitySize = visibilitySize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_singlechoice);
        WindowManager manager = context.getWindowManager();
        Display d = manager.getDefaultDisplay();  //为获取屏幕宽、
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // The dialog's width becomes the full display width.
        p.width = d.getWidth();
        getWindow().setAttributes(p);
        getWindow().setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.dialog_singlechoice_title_tv)).setText(title);
        findViewById(R.id.dialog_singlechoice_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.dialog_singlechoice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal happens before the callback, which gets a null parent, the confirm
                // button as its view, the chosen index as its position and 0 as its id.
                if (choiceindex != -1) {
                    dismiss();
                    onItemClickListener.onItemClick(null, v, choiceindex, 0);
                }
            }
        });
        ListView listView = (ListView) findViewById(R.id.dialog_singlechoice_lv);
        listView.setItemsCanFocus(false);
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return list == null ? 0 : list.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup viewGroup) {
                // A recycled row is reused and fully relabelled below, so no state from its
                // previous position carries over.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.dialog_singlechoice_item, null);
                }
                T type = list.get(position);
                String name = "";
                if (type instanceof String) {
                    name = type.toString();
                } else {
                    try {
                        // Only fields declared by the item's own class are found; a missing or
                        // unreadable field throws, is printed, dismisses the dialog and leaves
                        // this row blank.
                        Field field = type.getClass().getDeclaredField(fieldName);
                        name = field.get(type).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        dismiss();
                    }
                }
                ((TextView) convertView.findViewById(R.id.dialog_singlechoice_item_tv)).setText(name);
                // The check marker shows only on the row matching choiceindex.
                convertView.findViewById(R.id.dialog_singlechoice_item_rb).setVisibility(position == choiceindex ? View.VISIBLE : View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Redrawing every row moves the marker, because the old row re-evaluates
                        // its visibility against the new index.
                        choiceindex = position;
                        notifyDataSetChanged();
                    }
                });
                return convertView;
            }

        };
        listView.addHeaderView(new View(context));
        listView.setAdapter(adapter);
        View child = LayoutInflater.from(context).inflate(R.layout.dialog_singlechoice_item, null);
        // Measuring with zero specs (UNSPECIFIED) gives the row's natural height, which sizes the
        // list.
        child.measure(0, 0);
        int childH = child.getMeasuredHeight();
        // The cast requires the list's parent in dialog_singlechoice to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
        int size = 0;
        if (list != null) {
            size = list.size();
        }
        // With visibilitySize 4, a 100 px row and a 2 px divider, a list of 6 gets 4*100+2*3 = 406
        // px and scrolls; a list of 3 gets 3*100+2*3 = 306 px.
        if (size > visibilitySize) {
            params.height = visibilitySize * childH + listView.getDividerHeight() * (visibilitySize - 1);
        } else {
            params.height = childH * size + listView.getDividerHeight() * size;
        }
        listView.setLayoutParams(params);
    }
}
