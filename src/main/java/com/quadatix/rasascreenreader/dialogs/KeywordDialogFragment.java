/*
 * Keeps a user-edited map from keyword to an integer vibration code, stored as JSON in private
 * SharedPreferences, and checks screen text against it. The dialog loads the map in onViewCreated
 * and mirrors its keys in keywordList for the ListView. Every add, edit or delete changes the map
 * and the list together, then calls saveKeywords and notifyListener. Adding or editing opens a
 * second, single-choice AlertDialog whose list positions are turned into stored codes through an
 * eight-value table; the preview and test actions use the same table. The static methods read the
 * stored JSON directly, so they work without the dialog being shown.
 */
package com.quadatix.rasascreenreader.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.services.CoreService;
import com.quadatix.rasascreenreader.untils.StrUtils;
import com.quadatix.rasascreenreader.untils.VibrationHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeywordDialogFragment extends DialogFragment {

    /**
     * The dialog and the static readers share this preference file and key; changing either one
     * leaves previously saved keywords unreachable.
     */
    private static final String PREFS_NAME = "KeywordPrefs";
    private static final String KEY_KEYWORDS = "keywords_map";

    /**
     * Opened in onViewCreated; loadKeywords and saveKeywords both depend on it, so it must be set
     * before either is called.
     */
    private SharedPreferences sharedPreferences;
    private Map<String, Integer> keywordMap; // کلمه کلیدی -> نوع ارتعاش
    /**
     * Holds the same keys as keywordMap in list form. The adapter is built over this very list, so
     * it must change in step with keywordMap and be followed by notifyDataSetChanged.
     */
    private List<String> keywordList;
    private ArrayAdapter<String> adapter;
    /**
     * Index into keywordList of the last tapped row, or -1 when nothing is selected; a delete or a
     * newly added keyword resets it.
     */
    private int selectedPosition = -1;

    // UI Components
    private EditText editTextKeyword;
    private ListView listView;
    private Button btnAdd, btnDelete, btnClose;

    /**
     * Callback for a host context that wants the updated map after each change; it receives a
     * copy, so changes the host makes do not reach the dialog.
     */
    public interface KeywordListener {
        void onKeywordsUpdated(Map<String, Integer> keywordMap);
    }

    /**
     * Set only when the attaching context implements KeywordListener; otherwise it stays null and
     * notifyListener does nothing.
     */
    private KeywordListener listener;



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof KeywordListener) {
            listener = (KeywordListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // تنظیم استایل پنجره دیالوگ
        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the inflated layout's own drawing
            // visible, without the default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_keyword_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order of the steps below matters: preferences must exist before loadKeywords, and
        // keywordList must exist before setupListView wraps it in the adapter. The views must be
        // found before listeners are attached to them.
        super.onViewCreated(view, savedInstanceState);

        // مقداردهی اولیه SharedPreferences
        sharedPreferences = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // بازیابی کلمات کلیدی
        loadKeywords();

        // مقداردهی ابتدایی UI Components
        initViews(view);

        // راه‌اندازی ListView و Adapter
        setupListView();

        // تنظیم listener ها
        setupListeners();
    }

    private void initViews(View view) {
        editTextKeyword = view.findViewById(R.id.editTextKeyword);
        listView = view.findViewById(R.id.listViewKeywords);
        btnAdd = view.findViewById(R.id.btnAdd);
        btnDelete = view.findViewById(R.id.btnDelete);
        btnClose = view.findViewById(R.id.btnClose);
    }

    /**
     * Builds an ArrayAdapter over keywordList using the two-line list row. getView fills the first
     * line with the keyword and the second with the localized name of its vibration code.
     */
    private void setupListView() {
        // Adapter سفارشی برای نمایش کلمه کلیدی و نوع ارتعاش
        adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, keywordList) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);

                String keyword = keywordList.get(position);
                Integer vibrationType = keywordMap.get(keyword);
                // A keyword with no value in the map is shown as code 0, which getVibrationName
                // labels as simple.
                String vibrationTypeName = getVibrationName(vibrationType != null ? vibrationType : 0);

                text1.setText(keyword);
                text2.setText(PublicVals.getString(R.string.KeywordDialogFragment_vibration_colon) + vibrationTypeName);

                // استایل متن
                text2.setTextSize(12);
                text2.setTextColor(getResources().getColor(android.R.color.darker_gray));

                return view;
            }
        };

        listView.setAdapter(adapter);
    }

    private void setupListeners() {
        // کلیک روی آیتم لیست
        listView.setOnItemClickListener(this::onKeywordItemClick);

        // دکمه افزودن کلمه کلیدی
        btnAdd.setOnClickListener(this::onAddClick);

        // دکمه حذف کلمه کلیدی
        btnDelete.setOnClickListener(this::onDeleteClick);

        // دکمه بستن دیالوگ
        btnClose.setOnClickListener(this::onCloseClick);
    }

    // واکنش به کلیک روی کلمه کلیدی
    void onKeywordItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row index is kept so that a later Delete removes this keyword. Editing the filled-in
        // text does not rename the keyword, because the picker is opened with the original keyword
        // and isNew false.
        selectedPosition = position;
        String selectedKeyword = keywordList.get(position);
        editTextKeyword.setText(selectedKeyword);

        // نمایش دیالوگ انتخاب نوع ارتعاش برای کلمه موجود
        showVibrationTypeDialogForExisting(selectedKeyword);
    }

    // واکنش به کلیک روی دکمه افزودن
    void onAddClick(View view) {
        // Input is trimmed before the duplicate check, so " cat " and "cat" count as the same
        // keyword. The check itself is case-sensitive, so "Cat" is accepted next to "cat", even
        // though the later text matching ignores case.
        String keyword = editTextKeyword.getText().toString().trim();
        if (!keyword.isEmpty()) {
            // بررسی وجود کلمه کلیدی
            if (!keywordMap.containsKey(keyword)) {
                // نمایش دیالوگ انتخاب نوع ارتعاش
                showVibrationTypeDialog(keyword, true);
            } else {
                Utils.ShowMessagePopup(PublicVals.getString(R.string.KeywordDialogFragment_already_added), true);
            }
        } else {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.KeywordDialogFragment_enter_keyword), true);
        }
    }

    // واکنش به کلیک روی دکمه حذف
    void onDeleteClick(View view) {
        if (selectedPosition != -1) {
            // The keyword is read before removal because the map is keyed by text.
            // selectedPosition is an int, so the list removal below goes by index, not by object.
            String keywordToDelete = keywordList.get(selectedPosition);
            keywordMap.remove(keywordToDelete);
            keywordList.remove(selectedPosition);
            adapter.notifyDataSetChanged();
            // Saving after the in-memory change stores the smaller map and asks the voice engine,
            // when one exists, to reload its grammar.
            saveKeywords();

            // پاک‌کردن فیلد ورودی
            editTextKeyword.setText("");
            selectedPosition = -1;

            // اطلاع‌رسانی به listener
            notifyListener();

            Utils.ShowMessagePopup(PublicVals.getString(R.string.KeywordDialogFragment_deleted), false);
        } else {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.KeywordDialogFragment_select_keyword), true);
        }
    }

    // واکنش به کلیک روی دکمه بستن
    void onCloseClick(View view) {
        dismiss();
    }

    // دیالوگ انتخاب نوع ارتعاش
    private AlertDialog vibrationTypeDialog;
    /**
     * Shows the picker for one keyword; position i in the list stands for the stored code
     * vibrationValues[i]. For example, the fifth entry (urgent, index 4) stores 6 and the sixth
     * (heartbeat, index 5) stores 4, matching getVibrationName. For an existing keyword, its
     * current code is looked up in the table to preselect its row; new keywords and codes not in
     * the table preselect index 0.
     */
    private void showVibrationTypeDialogInternal(String keyword, boolean isNew) {
        String[] vibrationTypes = {
                PublicVals.getString(R.string.KeywordDialogFragment_simple),
                PublicVals.getString(R.string.KeywordDialogFragment_double),
                PublicVals.getString(R.string.KeywordDialogFragment_triple),
                PublicVals.getString(R.string.KeywordDialogFragment_long),
                PublicVals.getString(R.string.KeywordDialogFragment_urgent),
                PublicVals.getString(R.string.KeywordDialogFragment_heartbeat),
                PublicVals.getString(R.string.KeywordDialogFragment_notification),
                PublicVals.getString(R.string.KeywordDialogFragment_confirm)
        };

        // This table also appears in saveVibrationTypeForKeyword and previewVibration; all three
        // copies and getVibrationName must keep the same order.
        int[] vibrationValues = {0, 1, 2, 3, 6, 4, 5, 7};

        // پیدا کردن انتخاب فعلی
        int currentSelection = 0;
        if (!isNew && keywordMap.containsKey(keyword)) {
            int currentVibration = keywordMap.get(keyword);
            for (int i = 0; i < vibrationValues.length; i++) {
                if (vibrationValues[i] == currentVibration) {
                    currentSelection = i;
                    break;
                }
            }
        }

        // ذخیره keyword
        this.selectedKeyForVibration = keyword;

        final int[] finalVibrationValues = vibrationValues;

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(PublicVals.getString(R.string.KeywordDialogFragment_vibration_type_for) + keyword);
        // Tapping a row both checks it and plays its vibration as a preview through
        // onVibrationDialogItemClick.
        builder.setSingleChoiceItems(vibrationTypes, currentSelection, this::onVibrationDialogItemClick);
        builder.setPositiveButton(PublicVals.getString(R.string.KeywordDialogFragment_confirm),
                (dialog, which) -> onVibrationDialogConfirm(dialog, keyword, isNew));
        builder.setNegativeButton(PublicVals.getString(R.string.KeywordDialogFragment_cancel), this::onVibrationDialogDismiss);
        // The neutral button gets a null listener here and a real one after show(). A listener set
        // directly on the button replaces AlertDialog's default handler, so testing does not close
        // the picker.
        builder.setNeutralButton(PublicVals.getString(R.string.KeywordDialogFragment_test_vibration), null);

        // ذخیره مرجع به دیالوگ برای استفاده در TestVibration
        vibrationTypeDialog = builder.create();
        // getButton returns the button only once the dialog has been shown, so the test-button
        // hookup below must come after show().
        vibrationTypeDialog.show();

        // تنظیم کلیک برای دکمه تست ارتعاش
        vibrationTypeDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                onTestVibrationClick(finalVibrationValues, v)
        );
    }

    /**
     * Keyword of the most recently opened picker, written in showVibrationTypeDialogInternal.
     */
    private String selectedKeyForVibration = "";

    private void onVibrationDialogItemClick(DialogInterface dialog, int which) {
        // فاز ۱: پیش‌نمایش نوع ارتعاش
        previewVibration(dialog, which);
    }

    /**
     * Reads the checked row from the open picker and vibrates with its code; a position outside
     * the table, such as -1, plays nothing.
     */
    void onTestVibrationClick(int[] vibrationValues, View view) {
        // تست ارتعاش با نوع انتخاب شده
        int selectedPos = vibrationTypeDialog.getListView().getCheckedItemPosition();
        if (selectedPos >= 0 && selectedPos < vibrationValues.length) {
            int testVibrationType = vibrationValues[selectedPos];
            VibrationHelper.vibrate(PublicVals.getContext(), testVibrationType);
        }
    }

    /**
     * AlertDialog dismisses itself after the positive-button handler runs, so only saving and
     * clearing the reference happen here.
     */
    private void onVibrationDialogConfirm(DialogInterface dialog, String keyword, boolean isNew) {
        // فاز ۲: ذخیره تنظیمات
        saveVibrationTypeForKeyword(keyword, isNew, dialog);
        vibrationTypeDialog = null; // پاک کردن مرجع
    }

    void onVibrationDialogDismiss(DialogInterface dialog, int which) {
        // فاز ۳: لغو و پاک کردن مرجع
        vibrationTypeDialog = null;
        // اگر کلمه کلیدی جدید بود و لغو شد، فیلد ورودی را پاک نکن
    }

    private void saveVibrationTypeForKeyword(String keyword, boolean isNew, DialogInterface dialog) {
        // The builder always preselects a row (index 0 at least), so a valid position is expected;
        // any other value leaves the map untouched.
        int checkedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

        String[] vibrationTypes = {
                PublicVals.getString(R.string.KeywordDialogFragment_simple),
                PublicVals.getString(R.string.KeywordDialogFragment_double),
                PublicVals.getString(R.string.KeywordDialogFragment_triple),
                PublicVals.getString(R.string.KeywordDialogFragment_long),
                PublicVals.getString(R.string.KeywordDialogFragment_urgent),
                PublicVals.getString(R.string.KeywordDialogFragment_heartbeat),
                PublicVals.getString(R.string.KeywordDialogFragment_notification),
                PublicVals.getString(R.string.KeywordDialogFragment_confirm)
        };
        int[] vibrationValues = {0, 1, 2, 3, 6, 4, 5, 7};

        if (checkedPosition >= 0 && checkedPosition < vibrationValues.length) {
            // Example: checked row 5 gives code 4, and the popup shows the heartbeat name taken
            // from vibrationTypes[5].
            int vibrationType = vibrationValues[checkedPosition];

            if (isNew) {
                // کلمه کلیدی جدید
                keywordMap.put(keyword, vibrationType);
                // Only a new keyword is appended to the list; for an existing keyword the list
                // entry stays and only its code changes.
                keywordList.add(keyword);
            } else {
                // ویرایش کلمه موجود
                keywordMap.put(keyword, vibrationType);
            }

            adapter.notifyDataSetChanged();
            saveKeywords();

            // پاک‌کردن فیلد ورودی در صورت کلمه جدید
            if (isNew) {
                // For a new keyword, the input and the selection are cleared. After an edit they
                // stay, so Delete still targets the edited row.
                editTextKeyword.setText("");
                selectedPosition = -1;
            }

            notifyListener();
            Utils.ShowMessagePopup(PublicVals.getString(R.string.KeywordDialogFragment_vibration_set) + vibrationTypes[checkedPosition], false);
        }

        // پاک کردن مرجع پس از ذخیره
        vibrationTypeDialog = null;
    }

    private void showVibrationTypeDialog(String keyword, boolean isNew) {
        showVibrationTypeDialogInternal(keyword, isNew);
    }

    /**
     * Called from the list click; it always treats the keyword as existing, so its stored code is
     * preselected.
     */
    private void showVibrationTypeDialogForExisting(String keyword) {
        showVibrationTypeDialogInternal(keyword, false);
    }

    // در متد onDestroyView برای اطمینان از پاک شدن مرجع
    @Override
    public void onDestroyView() {
        // اطمینان از پاک شدن مرجع دیالوگ
        if (vibrationTypeDialog != null && vibrationTypeDialog.isShowing()) {
            // A picker that is still open when the view is torn down is closed here, so it does
            // not outlive the views and adapter it writes into.
            vibrationTypeDialog.dismiss();
            vibrationTypeDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Static so it can serve as the single-choice click handler; it uses the same index-to-code
     * table, so for example which 6 vibrates with code 5.
     */
    static void previewVibration(DialogInterface dialog, int which) {
        int[] vibrationValues = {0, 1, 2, 3, 6, 4, 5, 7};

        if (which >= 0 && which < vibrationValues.length) {
            int vibrationType = vibrationValues[which];
            VibrationHelper.vibrate(PublicVals.getContext(), vibrationType);
        }
    }

    // بارگذاری کلمات کلیدی
    private void loadKeywords() {
        // A missing key and JSON that parses to null both give an empty map, so the rest of the
        // dialog can assume keywordMap is non-null.
        String mapJson = sharedPreferences.getString(KEY_KEYWORDS, null);
        if (mapJson != null) {
            Type type = new TypeToken<Map<String, Integer>>() {
            }.getType();
            keywordMap = new Gson().fromJson(mapJson, type);
            if (keywordMap == null) {
                keywordMap = new HashMap<>();
            }
        } else {
            keywordMap = new HashMap<>();
        }
        // The list order follows the map's key iteration order, not the order in which keywords
        // were added.
        keywordList = new ArrayList<>(keywordMap.keySet());
    }

    // دریافت نام نوع ارتعاش
    private String getVibrationName(int vibrationType) {
        // Reverses the picker table by turning a stored code back into its localized name; 0 and
        // any unknown code, including negative ones, fall to the simple name.
        switch (vibrationType) {
            case 1:
                return PublicVals.getString(R.string.KeywordDialogFragment_double);
            case 2:
                return PublicVals.getString(R.string.KeywordDialogFragment_triple);
            case 3:
                return PublicVals.getString(R.string.KeywordDialogFragment_long);
            case 4:
                return PublicVals.getString(R.string.KeywordDialogFragment_heartbeat);
            case 5:
                return PublicVals.getString(R.string.KeywordDialogFragment_notification);
            case 6:
                return PublicVals.getString(R.string.KeywordDialogFragment_urgent);
            case 7:
                return PublicVals.getString(R.string.KeywordDialogFragment_confirm);
            default:
                return PublicVals.getString(R.string.KeywordDialogFragment_simple);
        }
    }

    // ذخیره کلمات کلیدی
    private void saveKeywords() {
        // The whole map is rewritten on every change. apply() writes to disk asynchronously, but
        // later reads of the same preferences see the new value at once.
        String mapJson = new Gson().toJson(keywordMap);
        sharedPreferences.edit().putString(KEY_KEYWORDS, mapJson).apply();
        if (CoreService.getVoiceEngine() != null) CoreService.getVoiceEngine().reloadGrammar();
    }

    private void notifyListener() {
        if (listener != null) {
            // A copy is passed so the listener cannot change this dialog's map.
            listener.onKeywordsUpdated(new HashMap<>(keywordMap));
        }
    }

    public static void showDialog(FragmentManager fragmentManager) {
        KeywordDialogFragment dialog = new KeywordDialogFragment();
        dialog.show(fragmentManager, "keyword_dialog");
    }

    /**
     * Immutable result of checkKeywordWithDetails; a miss always carries found false, a null
     * keyword and vibration type -1.
     */
    public static class KeywordResult {
        private final boolean found;
        private final String keyword;
        private final int vibrationType;

        public KeywordResult(boolean found, String keyword, int vibrationType) {
            this.found = found;
            this.keyword = keyword;
            this.vibrationType = vibrationType;
        }

        public boolean isFound() {
            return found;
        }

        public String getKeyword() {
            return keyword;
        }

        public int getVibrationType() {
            return vibrationType;
        }
    }

    /**
     * متد برای بررسی کلمه کلیدی و دریافت جزئیات
     *
     * @param context    Context برنامه
     * @param textToCheck متن برای بررسی
     * @return KeywordResult شامل اطلاعات کلمه کلیدی یافته شده
     */
    public static KeywordResult checkKeywordWithDetails(Context context, String textToCheck) {
        // Null or empty text returns a miss without reading preferences or vibrating.
        if (textToCheck == null || textToCheck.isEmpty()) {
            return new KeywordResult(false, null, -1);
        }

        Map<String, Integer> keywordMap = getKeywordMap(context);
        String textLower = textToCheck.toLowerCase();

        // Matching is a case-insensitive substring test, and the first matching entry in the map's
        // iteration order wins. For example, with the keywords "call" and "missed call", the text
        // "Missed call" may report either one, depending on map order.
        for (Map.Entry<String, Integer> entry : keywordMap.entrySet()) {
            if (textLower.contains(entry.getKey().toLowerCase())) {
                int vibrationType = entry.getValue();
                // ارتعاش با نوع انتخاب شده
                VibrationHelper.vibrate(context, vibrationType);
                return new KeywordResult(true, entry.getKey(), vibrationType);
            }
        }

        return new KeywordResult(false, null, -1);
    }

    /**
     * بررسی متن برای وجود کلمات کلیدی و در صورت یافتن، ایجاد ارتعاش مطابق نوع تعیین شده
     *
     * @param context    Context برنامه یا فعالیت
     * @param textToCheck متن مورد بررسی
     * @return true اگر کلمه کلیدی یافت شد، false در غیر این صورت
     */
    public static boolean checkAndVibrateIfKeywordFound(Context context, String textToCheck) {
        // Same matching and vibration as checkKeywordWithDetails, but it reports only whether a
        // keyword was found.
        if (textToCheck == null || textToCheck.isEmpty()) {
            return false;
        }

        // دریافت نقشه کلمات کلیدی از SharedPreferences
        Map<String, Integer> keywordMap = getKeywordMap(context);

        // تبدیل متن به حروف کوچک برای جستجوی غیرحساس به حروف کوچک و بزرگ
        String textLower = textToCheck.toLowerCase();

        // بررسی هر کلمه کلیدی در دیکشنری
        for (Map.Entry<String, Integer> entry : keywordMap.entrySet()) {
            // Both sides are lowercased with the device's default locale, so case folding follows
            // that locale's rules.
            String keyword = entry.getKey().toLowerCase();

            if (textLower.contains(keyword)) {
                int vibrationType = entry.getValue();
                // کلمه کلیدی یافت شد - ارتعاش با نوع انتخاب شده
                VibrationHelper.vibrate(context, vibrationType);
                return true;
            }
        }

        return false;
    }

    /**
     * متد کمکی برای دریافت نگاشت کلمات کلیدی از SharedPreferences
     */
    public static Map<String, Integer> getKeywordMap(Context context) {
        // Reads the same preference file the dialog writes and returns a new map on each call; the
        // map is empty when nothing is stored or the JSON parses to null.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String mapJson = sharedPreferences.getString(KEY_KEYWORDS, null);

        if (mapJson != null) {
            Type type = new TypeToken<Map<String, Integer>>() {
            }.getType();
            Map<String, Integer> keywordMap = new Gson().fromJson(mapJson, type);
            return keywordMap != null ? keywordMap : new java.util.HashMap<>();
        }

        return new java.util.HashMap<>();
    }

    /**
     * Joins every stored keyword, each passed through StrUtils.addDoubleQuotes, with commas and no
     * spaces. For example, the keywords a and b give quoted a, a comma, then quoted b. Returns an
     * empty string when nothing is stored.
     */
    public static String getKeywords(Context context) {

        String keywords="";

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String mapJson = sharedPreferences.getString(KEY_KEYWORDS, null);

        if (mapJson != null) {
            Type type = new TypeToken<Map<String, Integer>>() {
            }.getType();
            Map<String, Integer> keywordMap = new Gson().fromJson(mapJson, type);

            if (keywordMap!=null) {
                for (String s : keywordMap.keySet()) {
                    // The empty check marks the first keyword, so the result has no leading comma.
                    if (keywords.isEmpty()) {
                        keywords=StrUtils.addDoubleQuotes(s);
                    } else {
                        keywords += ","+StrUtils.addDoubleQuotes(s);
                    }
                }

            }

        }
        return keywords;
    }

}
