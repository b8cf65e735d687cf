/*
 * Lets the user pick an installed launcher app and attach spoken trigger phrases to it, stored
 * through AppCommandManager. onCreate builds the views, gets the manager and starts
 * loadInstalledApps. That method reads launcher activities on a worker thread and hands the sorted
 * list to onAppsLoaded on the UI thread. The search field narrows the shared filteredApps list in
 * place, and the adapter redraws from that same list. Choosing a row opens a dialog prefilled with
 * the search text; confirming it saves the phrases, reloads the voice grammar and closes the
 * screen with RESULT_OK.
 */
package com.quadatix.rasascreenreader.appsLauncher;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.assistant.VoiceEngine;
import com.quadatix.rasascreenreader.services.CoreService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddCommandActivity extends AppCompatActivity {
    private RecyclerView rvApps;
    private EditText etCommandName;
    private Button btnAddCommand;
    private ProgressBar progressBar;
    private TextView tvNoApps;

    private AppListAdapter adapter;
    /**
     * Stays null until the background load finishes, and filterApps checks for that before reading
     * it.
     */
    private List<AppInfo> allApps;
    /**
     * The adapter keeps this exact list instance, so filterApps clears and refills it rather than
     * replacing it. Assigning a new list here would leave the adapter showing the old one.
     */
    private List<AppInfo> filteredApps;

    private AppCommandManager commandManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_command);

        // تنظیم Toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(PublicVals.getString(R.string.add_new_command));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must run before loadInstalledApps, which toggles progressBar and tvNoApps, the views
        // that initViews looks up.
        initViews();

        // گرفتن AppCommandManager
        commandManager = AppCommandManager.getInstance(this);

        // Runs after commandManager is set because row binding starts once the apps arrive, and it
        // asks the manager whether each package already has an entry.
        loadInstalledApps();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Helper: مقایسه دو برنامه با نام
     */
    static int compareByName(AppInfo a, AppInfo b) {
        // Case-insensitive, so "camera" and "Calendar" sort as "Calendar", "camera".
        // Collections.sort is stable, so apps with equal names keep the order the package manager
        // returned.
        return a.name.compareToIgnoreCase(b.name);
    }

    /**
     * Helper: ذخیره دستور جدید
     */
    void onConfirmAddCommand(
            EditText etCommands,
            AppInfo selectedApp,
            AlertDialog dialog,
            View v) {

        // Input made only of whitespace and separators counts as empty.
        String commandsText = etCommands.getText().toString().trim();

        // Example: the input ", ،\n " trims to ", ،" and is empty once commas, Persian commas and
        // whitespace are removed, so the popup shows and the dialog stays open.
        if (commandsText.replaceAll("[,،\\s]+", "").isEmpty()) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.enter_at_least_one_command), true);
            return;
        }

        // ایجاد دستور جدید
        AppCommand newCommand = new AppCommand(selectedApp.packageName, selectedApp.name);

        // جدا کردن دستورات با Comma، کاما فارسی یا خط جدید
        String[] commands = commandsText.split("[,،\n]+");
        // The split above breaks only on commas, Persian commas and newlines, so a multi-word
        // phrase stays whole: "WhatsApp, واتس اپ\nWA" gives three phrases. Runs of separators
        // count as one. An empty leading piece is dropped by addCommand, which also trims,
        // lowercases and skips duplicates.
        for (String cmd : commands) {
            newCommand.addCommand(cmd.trim());
        }

        // اضافه کردن به لیست دستورات
        if (commandManager.addCommand(newCommand)) {
            // بارگذاری مجدد Grammar
            if(VoiceEngine.getInstance() != null) {
                // Reached only after the manager accepted the entry, so the grammar is rebuilt
                // only when new phrases exist. It is skipped when VoiceEngine has no instance.
                CoreService.getVoiceEngine().reloadGrammar();
            }

            Utils.ShowMessagePopup(PublicVals.getString(R.string.command_added_success), false);

            // بازگشت به صفحه اصلی
            setResult(RESULT_OK);
            // The result is set before finishing so the calling screen receives RESULT_OK, and the
            // dialog is dismissed before the activity goes away.
            dialog.dismiss();
            finish();
        } else {
            // The manager returns false when this package already has an entry or the file could
            // not be written. The dialog stays open in that case.
            Utils.ShowMessagePopup(PublicVals.getString(R.string.error_adding_command), true);
        }
    }

    private static void dismissDialog(AlertDialog dialog, View v){
        dialog.dismiss();
    }

    private void initViews() {
        etCommandName = findViewById(R.id.et_command_name);
        btnAddCommand = findViewById(R.id.btn_add_command);
        rvApps = findViewById(R.id.rv_apps);
        progressBar = findViewById(R.id.progress_bar);
        tvNoApps = findViewById(R.id.tv_no_apps);

        // تنظیم RecyclerView
        rvApps.setLayoutManager(new LinearLayoutManager(this));
        filteredApps = new ArrayList<>();
        adapter = new AppListAdapter(filteredApps);
        rvApps.setAdapter(adapter);

        // جستجوی Real-time
        etCommandName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, so the list narrows as the user types. The text is passed
                // here without trimming.
                filterApps(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // دکمه اضافه کردن دستور (شروع جستجو)
        btnAddCommand.setOnClickListener(this::onAddButtonClick);
    }

    /**
     * Keeps apps whose display name or package name contains the query, ignoring case. For
     * example, "tele" keeps an app named "Telegram" and any package containing "tele". An empty
     * query restores the full list. The query is not trimmed, so a trailing space only matches
     * names or packages that contain a space.
     */
    private void filterApps(String query) {
        if (allApps == null) {
            // Apps are still loading; onAppsLoaded applies the current query when they arrive.
            return;
        }
        filteredApps.clear();

        if (query.isEmpty()) {
            // اگر خالی است، همه برنامه‌ها
            filteredApps.addAll(allApps);
        } else {
            // فیلتر کردن
            String lowerQuery = query.toLowerCase();
            for (AppInfo app : allApps) {
                if (app.name.toLowerCase().contains(lowerQuery) ||
                        app.packageName.toLowerCase().contains(lowerQuery)) {
                    filteredApps.add(app);
                }
            }
        }

        // The whole list is redrawn because filteredApps was rebuilt in place and no item
        // positions are tracked.
        adapter.notifyDataSetChanged();

        // نمایش/مخفی کردن پیام "No Apps"
        tvNoApps.setVisibility(filteredApps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Helper: کلیک دکمه اضافه کردن دستور
     */
    public void onAddButtonClick(View v){
        // Trimmed here, unlike in the live filter, so the button reruns the search without
        // surrounding spaces. It warns on empty input and again when nothing matches.
        String appName = etCommandName.getText().toString().trim();

        if (appName.isEmpty()) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.enter_command_name), true);
            return;
        }

        // فیلتر برنامه‌ها
        filterApps(appName);

        // اگر هیچ برنامه‌ای پیدا نشد
        if (filteredApps.isEmpty()) {
            Utils.ShowMessagePopup(PublicVals.getString(R.string.no_apps_found), true);
        }
    }

    /**
     * Helper: پس از بارگذاری برنامه‌ها
     */
    void onAppsLoaded() {
        // Reached on the UI thread right after allApps is assigned.
        progressBar.setVisibility(View.GONE);

        if (allApps.isEmpty()) {
            tvNoApps.setVisibility(View.VISIBLE);
        } else {
            // Reapplies whatever the user typed while the list was loading. With an empty field
            // this shows all apps and hides the no-apps text.
            filterApps(etCommandName.getText().toString());
        }
    }

    /**
     * Helper: بارگذاری برنامه‌ها در Background
     */
    void loadAppsInBackground() {
        // Runs on a worker thread. The list is built locally and handed to allApps on the UI
        // thread just before onAppsLoaded runs.
        List<AppInfo> apps = new ArrayList<>();
        PackageManager pm = getPackageManager();

        // Matches activities shown in the launcher. A package with several launcher activities is
        // listed once per activity.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> appsInfo = pm.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo info : appsInfo) {
            ActivityInfo appInfo = info.activityInfo;
            if (appInfo == null) continue;

            String packageName = appInfo.packageName;
            String appNamed = info.loadLabel(pm).toString();
            Drawable icon = info.loadIcon(pm);

            // ✅ فیلتر برنامه خودمون
            if (!packageName.equals(getPackageName())) {
                AppInfo app = new AppInfo(packageName, appNamed, icon);
                apps.add(app);
            }
        }

        // ✅ استفاده از Static Comparator
        Collections.sort(apps, AddCommandActivity::compareByName);

        // allApps is assigned on the UI thread, the same thread on which filterApps reads it, so
        // the list is never seen half built.
        runOnUiThread(() -> {
            allApps = apps;
            onAppsLoaded();
        });
    }

    /**
     * Helper: بارگذاری برنامه‌های نصب شده
     */
    private void loadInstalledApps() {
        // نمایش Progress
        progressBar.setVisibility(View.VISIBLE);
        // The no-apps text stays hidden during loading. onAppsLoaded or filterApps shows it again
        // when the result is empty.
        tvNoApps.setVisibility(View.GONE);

        // بارگذاری در Background
        new Thread(this::loadAppsInBackground).start();
    }

    /**
     * نمایش دیالوگ افزودن دستور برای برنامه انتخاب‌شده
     */
    private void showAddCommandDialog(AppInfo app) {
        // Builds the dialog for one chosen app. The add button passes the dialog itself to
        // onConfirmAddCommand, which closes it only when saving succeeds. Cancel just dismisses
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_command, null);
        builder.setView(dialogView);

        TextView tvAppName = dialogView.findViewById(R.id.tv_app_name);
        EditText etCommands = dialogView.findViewById(R.id.et_commands);
        Button btnAdd = dialogView.findViewById(R.id.btn_add);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);

        tvAppName.setText(PublicVals.getString(R.string.app_colon1) + app.name);

        // پر کردن خودکار از فیلد جستجو
        String searchedCommand = etCommandName.getText().toString().trim();
        // The phrase field is prefilled with the trimmed search text, so a user who searched by
        // the phrase need not type it again. An empty search leaves the field blank.
        if (!searchedCommand.isEmpty()) {
            etCommands.setText(searchedCommand);
        }

        AlertDialog dialog = builder.create();

        btnAdd.setOnClickListener(v -> onConfirmAddCommand(etCommands, app, dialog, v));

        btnCancel.setOnClickListener(v -> dismissDialog(dialog, v));

        dialog.show();
    }

    // ========== کلاس داخلی: AppInfo ==========

    /**
     * کلاس اطلاعات برنامه
     */
    public static class AppInfo {
        /**
         * One launcher entry holding the package name, label and icon, as read in
         * loadAppsInBackground.
         */
        String packageName;
        String name;
        Drawable icon;

        public AppInfo(String packageName, String name, Drawable icon) {
            this.packageName = packageName;
            this.name = name;
            this.icon = icon;
        }
    }

    // ========== کلاس داخلی: RecyclerView Adapter ==========

    /**
     * Adapter برای RecyclerView
     */
    public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {
        /**
         * The same list object as filteredApps, so the adapter always shows what filterApps last
         * built.
         */
        private final List<AppInfo> apps;

        public AppListAdapter(List<AppInfo> apps) {
            this.apps = apps;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_app, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            AppInfo app = apps.get(position);
            holder.bind(app);
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        // ========== کلاس داخلی: ViewHolder ==========

        /**
         * ViewHolder برای هر آیتم
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivIcon;
            TextView tvName;
            TextView tvPackage;
            Button btnSelect;

            public ViewHolder(View itemView) {
                super(itemView);
                ivIcon = itemView.findViewById(R.id.iv_app_icon);
                tvName = itemView.findViewById(R.id.tv_app_name);
                tvPackage = itemView.findViewById(R.id.tv_package_name);
                btnSelect = itemView.findViewById(R.id.btn_select);
            }

            /**
             * Helper: کلیک دکمه انتخاب
             */
            void onSelectButtonClick(AddCommandActivity.AppInfo app, View v){
                showAddCommandDialog(app);
            }

            /**
             * Rows are recycled, so every view and the click listener are set again on each bind.
             * The select button is disabled and relabeled when the manager already holds an entry
             * for the package, which matches addCommand's one-entry-per-package rule. The check
             * runs at bind time.
             */
            public void bind(AddCommandActivity.AppInfo app) {
                // آیکون
                ivIcon.setImageDrawable(app.icon);

                // نام و پکیج
                tvName.setText(app.name);
                tvPackage.setText(app.packageName);

                // چک کردن وجود دستور
                boolean alreadyAdded = commandManager.hasCommandForPackage(app.packageName);
                btnSelect.setEnabled(!alreadyAdded);
                btnSelect.setText(alreadyAdded ? PublicVals.getString(R.string.already_added) : PublicVals.getString(R.string.select));

                // کلیک
                btnSelect.setOnClickListener(v -> onSelectButtonClick(app, v));
            }
        }
    }
}
