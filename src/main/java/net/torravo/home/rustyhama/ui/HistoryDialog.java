/*
 * Builds a borderless, untitled dialog holding a title, a spinner, a hidden error line and a
 * hidden 300dp chart, then asks the client for the entity's history. The callback hides the
 * spinner and shows either the chart, fed with a 24h window ending when the result arrives, or the
 * error text. With a null client nothing is fetched and the spinner stays visible.
 */
package net.torravo.home.rustyhama.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.torravo.home.rustyhama.I18n;
import net.torravo.home.rustyhama.ha.HaClient;

import org.json.JSONArray;

/**
 * Dialog that asks for history and shows the 24h chart.
 */
public class HistoryDialog extends Dialog {

    private final HistoryChartView chart;
    private final ProgressBar loader;
    private final TextView errorText;

    public HistoryDialog(Context context, String entityId, String friendlyName, double currentValue, HaClient client) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // getWindow can return null, so window styling is skipped in that case.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int flag = Build.VERSION.SDK_INT >= 19 ? 0x1706 : 0x706;
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
        
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // These paddings are raw pixels, not dp, so they look smaller on dense screens.
        root.setPadding(32, 32, 32, 32);
        root.setBackgroundDrawable(UITheme.createFlatDrawable(context, UITheme.bgColor));
        
        TextView title = new TextView(context);
        title.setText(UITheme.beautifyName(friendlyName, entityId) + " - 24h History");
        title.setTextColor(UITheme.textColor);
        title.setTextSize(20);
        title.setPadding(0, 0, 0, 32);
        root.addView(title);
        
        loader = new ProgressBar(context);
        root.addView(loader);
        
        errorText = new TextView(context);
        errorText.setTextColor(Color.RED);
        // GONE takes no layout space until an error makes it visible.
        errorText.setVisibility(View.GONE);
        root.addView(errorText);
        
        chart = new HistoryChartView(context);
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources().getDisplayMetrics())));
        // Kept hidden until data arrives, so an empty chart is never shown beside the spinner.
        chart.setVisibility(View.GONE);
        root.addView(chart);
        
        setContentView(root);
        
        if (client != null) {
            client.fetchHistory(entityId, new HaClient.HistoryCallback() {
                @Override
                public void onHistory(JSONArray history) {
                    loader.setVisibility(View.GONE);
                    chart.setVisibility(View.VISIBLE);
                    // The window end is taken when the callback runs, not when the dialog opens.
                    // currentValue extends the line to the right edge unless it is NaN.
                    chart.setData(history, System.currentTimeMillis(), currentValue);
                }

                @Override
                public void onError(Exception e) {
                    loader.setVisibility(View.GONE);
                    errorText.setText(I18n.tr("Error: ") + e.getMessage());
                    errorText.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
