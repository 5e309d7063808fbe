package net.torravo.home.rustyhama.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * Themed pick list for select entities and fan presets: one row per option, the current one
 * highlighted; a tap reports the option and closes the dialog.
 */
public final class OptionListDialog {
    public interface Callback {
        void onOptionSelected(String option);
    }

    private OptionListDialog() {
    }

    public static void show(Context context, String title, String icon, JSONArray options,
                            String currentValue, Callback callback) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int flag = Build.VERSION.SDK_INT >= 19 ? 0x1706 : 0x706;
            dialog.getWindow().getDecorView().setSystemUiVisibility(flag);
        }

        int pad = UITheme.getPaddingPx(context);
        int gap = UITheme.getGapPx(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);
        root.setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.bgColor));

        TextView titleView = new TextView(context);
        titleView.setTextColor(UITheme.textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setText(UITheme.createIconText(icon, title));
        titleView.setPadding(0, 0, 0, pad * 2);
        root.addView(titleView);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < options.length(); i++) {
            final String option = options.optString(i);
            boolean current = option.equals(currentValue);
            TextView row = new TextView(context);
            row.setText(option);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            row.setTextColor(current ? UITheme.accentTextColor : UITheme.textColor);
            row.setBackgroundDrawable(UITheme.createFlatDrawable(context,
                    current ? UITheme.accentColor : UITheme.primaryColor));
            row.setPadding(pad * 2, pad + gap, pad * 2, pad + gap);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                callback.onOptionSelected(option);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = gap;
            list.addView(row, params);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        root.addView(scroll);

        dialog.setContentView(root);
        dialog.show();
    }
}
