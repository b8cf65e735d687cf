/*
 * Builds a language picker dialog entirely in code: a scrolling column holds a rounded card with a
 * title, a description, one button per supported language and a close button. Each language button
 * carries a language tag. onLanguageClick stores that tag in the app settings, applies it through
 * AppCompatDelegate as the application locale, reloads the app's strings and then closes the
 * dialog. The window is transparent and sized to 92 percent of the screen width, so the card is
 * what shows.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public class LanguageSelectDialog extends Dialog {

    /**
     * build runs after super(context), so the getContext() call inside dp() already returns this
     * dialog's context.
     */
    public LanguageSelectDialog(@NonNull Context context) {
        super(context);
        build(context);
    }

    private void build(Context context) {

        ScrollView scrollView = new ScrollView(context);
        // Fill-viewport stretches the column to at least the scroll view's height, even when the
        // content is shorter.
        scrollView.setFillViewport(true);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(12));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(root);

        MaterialCardView card = new MaterialCardView(context);
        card.setRadius(dp(24));
        card.setCardElevation(dp(8));
        card.setUseCompatPadding(true);
        root.addView(card, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(20), dp(20), dp(20));
        card.addView(content);

        TextView title = new TextView(context);
        title.setText(PublicVals.getString(R.string.LanguageSelectDialog_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title);

        // متن توضیح
        TextView desc = new TextView(context);
        desc.setText(PublicVals.getString(R.string.LanguageSelectDialog_description));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        desc.setPadding(0, dp(8), 0, dp(16));
        desc.setGravity(Gravity.CENTER);
        content.addView(desc);

        // فارسی
        MaterialButton faBtn = createLanguageButton(
                context,
                "🇮🇷",
                "فارسی",
                "fa"
        );
        // Button labels are fixed text in each language rather than resources, so each language is
        // named the same way whatever the current locale is.
        content.addView(faBtn);

        // انگلیسی
        MaterialButton enBtn = createLanguageButton(
                context,
                "🇺🇸",
                "English",
                "en"
        );
        content.addView(enBtn);

        // تاجیکی
        MaterialButton tgBtn = createLanguageButton(
                context,
                "🇹🇯",
                "Тоҷикӣ",
                "tg"
        );
        content.addView(tgBtn);

        // دکمه بستن
        MaterialButton cancelBtn = new MaterialButton(context);
        cancelBtn.setText(PublicVals.getString(R.string.LanguageSelectDialog_close));
        cancelBtn.setAllCaps(false);

        LinearLayout.LayoutParams cancelParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        cancelParams.topMargin = dp(12);
        cancelBtn.setLayoutParams(cancelParams);

        cancelBtn.setOnClickListener(this::onDismissClick);

        content.addView(cancelBtn);

        // The content is set before the window is sized, so setLayout below applies to the window
        // that holds it.
        setContentView(scrollView);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT)
            );
        }

        // Width example: on a screen 1080 px wide, 1080 × 0.92 = 993.6, truncated to 993 px; the
        // height wraps the content.
        if (window != null) {

            int width =
                    (int) (context.getResources()
                            .getDisplayMetrics().widthPixels * 0.92f);

            window.setLayout(
                    width,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * Each button is full width and 52 dp high with 8 dp above it; its click passes the button's
     * language tag to onLanguageClick.
     */
    private MaterialButton createLanguageButton(
            Context context,
            String emoji,
            String label,
            String locale) {

        MaterialButton button = new MaterialButton(context);

        button.setText(emoji + "   " + label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(52)
                );

        params.topMargin = dp(8);
        button.setLayoutParams(params);

        button.setOnClickListener(v -> onLanguageClick(locale, v));

        return button;
    }

    /**
     * Converts dp to pixels for the current display and truncates the result; at density 2.0,
     * dp(12) is 24 px and dp(52) is 104 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * The tag is stored in settings only when settings exist, but the application locale is
     * applied in either case.
     */
    private void setLanguage(String language) {

        if (PublicVals.getSettings() != null) {
            PublicVals.getSettings().setLocale(language);
        }

        AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(language)
        );
    }

    /**
     * The locale is set first so that reloadStrings loads text for the new language; only then is
     * the dialog dismissed.
     */
    void onLanguageClick(String locale, View v) {
        setLanguage(locale);

        // ریست زبان متن‌ها
        PublicVals.getSettings().reloadStrings();

        dismiss();
    }

    void onDismissClick(View v) {
        dismiss();
    }
}
