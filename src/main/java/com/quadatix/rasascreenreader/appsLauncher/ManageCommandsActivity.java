/*
 * Shows the saved app voice commands from the AppCommandManager singleton and lets the user add,
 * edit, enable or disable, delete, import, export and clear them. onCreate binds the views before
 * it calls loadCommands, because loadCommands switches between the RecyclerView and the
 * empty-state text. Most changes go through commandManager, and then loadCommands reads the whole
 * list again and builds a new adapter. Dialogs and buttons use listener objects that hold this
 * activity or a row holder plus an action code, and the static on... methods forward to the
 * private instance methods.
 */
package com.quadatix.rasascreenreader.appsLauncher;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatix.rasascreenreader.ClickActionListener;
import com.quadatix.rasascreenreader.DialogClickListener;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Utils;
import com.quadatix.rasascreenreader.services.CoreService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class ManageCommandsActivity extends AppCompatActivity {

	/**
	 * Request code for AddCommandActivity. onActivityResult reloads the list only for this code
	 * together with RESULT_OK.
	 */
	private static final int REQUEST_ADD_COMMAND = 100;

	/**
	 * Only dismisses the dialog. The View parameter is there to match the callback signatures.
	 */
	private static void closeDialog(AlertDialog dialog, View v) {
		dialog.dismiss();
	}

	public static void onCancelEditClick(AlertDialog dialog, View v) {
		closeDialog(dialog, v);
	}

	private AppCommandManager commandManager;
	/**
	 * Snapshot from the last getAllCommands call. loadCommands replaces it and passes it to the
	 * new adapter.
	 */
	private List<AppCommand> commands;
	private CommandsAdapter adapter;
	private RecyclerView rvCommands;
	private TextView tvEmpty;
	private FloatingActionButton fabAdd;

	/**
	 * Nothing is cleared here. The Yes button gets a DialogClickListener holding this activity
	 * with action 1, and the null No listener just dismisses the dialog.
	 */
	private void clearAllCommands() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(PublicVals.getString(R.string.ManageCommandsActivity_clear_all));
		builder.setMessage(PublicVals.getString(R.string.ManageCommandsActivity_clear_all_confirmation));
		builder.setPositiveButton(PublicVals.getString(R.string.ManageCommandsActivity_yes), new DialogClickListener(ManageCommandsActivity.this, 1));
		builder.setNegativeButton(PublicVals.getString(R.string.ManageCommandsActivity_no), null);
		builder.show();
	}

	/**
	 * Clears storage first, then reloads, so the empty-state text takes the place of the list.
	 */
	private void clearAllConfirmed(DialogInterface dialog, int which) {
		commandManager.clearAll();
		loadCommands();
		Utils.ShowMessagePopup(PublicVals.getString(R.string.ManageCommandsActivity_all_commands_cleared), false);
	}

	/**
	 * Static entry point for a dialog listener; it forwards to the private instance method.
	 */
	public static void onClearAllConfirmed(ManageCommandsActivity activity, DialogInterface dialog, int which) {
		activity.clearAllConfirmed(dialog, which);
	}

	/**
	 * Shares the exported JSON as plain text through the system chooser. If the export returns
	 * null, an error popup is shown and no chooser opens.
	 */
	private void exportCommands() {
		String json = commandManager.exportToJson();
		if (json != null) {
			android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, json);
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, PublicVals.getString(R.string.ManageCommandsActivity_voice_commands_subject));
			startActivity(android.content.Intent.createChooser(shareIntent, PublicVals.getString(R.string.ManageCommandsActivity_share_commands)));
		} else {
			Utils.ShowMessagePopup(PublicVals.getString(R.string.ManageCommandsActivity_export_error), true);
		}
	}

	/**
	 * Takes pasted JSON in a bare EditText. The import button's CommandDialogListener holds that
	 * field, so importConfirmed can read its text when the button is pressed.
	 */
	private void importCommands() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(PublicVals.getString(R.string.ManageCommandsActivity_import_commands));

		final EditText input = new EditText(this);
		input.setHint(PublicVals.getString(R.string.ManageCommandsActivity_paste_json_here));
		input.setMinLines(5);
		builder.setView(input);
		builder.setPositiveButton(PublicVals.getString(R.string.ManageCommandsActivity_import_btn), new CommandDialogListener(1, this, input));
		builder.setNegativeButton(PublicVals.getString(R.string.ManageCommandsActivity_cancel), null);
		builder.show();
	}

	private void importConfirmed(EditText input, DialogInterface dialog, int which) {
		String json = input.getText().toString();
		// The displayed list is refreshed only when importFromJson reports success. On failure
		// only the error popup is shown.
		if (commandManager.importFromJson(json)) {
			Utils.ShowMessagePopup(PublicVals.getString(R.string.ManageCommandsActivity_import_success), false);
			loadCommands();
		} else {
			Utils.ShowMessagePopup(PublicVals.getString(R.string.ManageCommandsActivity_import_error), true);
		}
	}

	public static void onImportConfirmed(ManageCommandsActivity activity, EditText input, DialogInterface dialog, int which) {
		activity.importConfirmed(input, dialog, which);
	}

	/**
	 * Must run before loadCommands, which uses rvCommands and tvEmpty. The add button gets a
	 * ClickActionListener holding this activity with action 4.
	 */
	private void initViews() {
		rvCommands = findViewById(R.id.rv_commands);
		tvEmpty = findViewById(R.id.tv_empty);
		fabAdd = findViewById(R.id.fab_add);
		rvCommands.setLayoutManager(new LinearLayoutManager(this));
		fabAdd.setOnClickListener(new ClickActionListener(4,this));
	}

	/**
	 * An empty result hides the RecyclerView without replacing its adapter. A non-empty result
	 * shows the list and swaps in a new adapter.
	 */
	private void loadCommands() {
		commands = commandManager.getAllCommands();
		if (commands.isEmpty()) {
			rvCommands.setVisibility(View.GONE);
			tvEmpty.setVisibility(View.VISIBLE);
		} else {
			rvCommands.setVisibility(View.VISIBLE);
			tvEmpty.setVisibility(View.GONE);
			// A new adapter over the new list object is set on every non-empty reload, so earlier
			// adapters are never told about changes.
			adapter = new CommandsAdapter(commands);
			rvCommands.setAdapter(adapter);
		}
	}

	/**
	 * Builds a plain-text summary: app name, package, one bullet line per command, then the
	 * enabled or disabled status. OK just closes the dialog.
	 */
	private void showDetailsDialog(AppCommand command) {
		StringBuilder details = new StringBuilder();
		details.append(PublicVals.getString(R.string.ManageCommandsActivity_app_colon)).append(command.getAppName()).append("\n\n");
		details.append(PublicVals.getString(R.string.ManageCommandsActivity_package_colon)).append(command.getPackageName()).append("\n\n");
		details.append(PublicVals.getString(R.string.ManageCommandsActivity_commands_colon)).append("\n");
		for (String cmd : command.getCommands())
			details.append("• ").append(cmd).append("\n");
		details.append("\n" + PublicVals.getString(R.string.ManageCommandsActivity_status_colon)).append(command.isEnabled() ? PublicVals.getString(R.string.ManageCommandsActivity_enabled) : PublicVals.getString(R.string.ManageCommandsActivity_disabled));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(PublicVals.getString(R.string.ManageCommandsActivity_command_details));
		builder.setMessage(details.toString());
		builder.setPositiveButton(PublicVals.getString(R.string.ManageCommandsActivity_ok), null);
		builder.show();
	}

	/**
	 * The field starts with the commands joined by ", " so saveCommands can split them back on
	 * commas. Save uses EditDialogClickListener with action 1, and Cancel uses ClickActionListener
	 * with action 3 and the dialog.
	 */
	private void showEditDialog(AppCommand command) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_edit_command, null);
		builder.setView(dialogView);
		TextView tvAppName = dialogView.findViewById(R.id.tv_app_name);
		EditText etCommands = dialogView.findViewById(R.id.et_commands);
		Button btnSave = dialogView.findViewById(R.id.btn_save);
		Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
		tvAppName.setText(PublicVals.getString(R.string.ManageCommandsActivity_app_colon)+ command.getAppName());
		etCommands.setText(String.join(", ", command.getCommands()));
		// The dialog is created before the buttons are wired because both listeners need a
		// reference to this instance.
		AlertDialog dialog = builder.create();
		btnSave.setOnClickListener(new EditDialogClickListener(this, etCommands, command, dialog, 1));
		btnCancel.setOnClickListener(new ClickActionListener(3,dialog));
		dialog.show();


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes and cancelled results leave the list unchanged.
		if (requestCode == REQUEST_ADD_COMMAND) {
			if (resultCode == RESULT_OK) {
				loadCommands();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_commands);

		// تنظیم Toolbar
		if (getSupportActionBar() != null) {
			// Both toolbar calls are skipped when the theme gives no support action bar.
			getSupportActionBar().setTitle(PublicVals.getString(R.string.ManageCommandsActivity_title));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Order matters: views first, then the manager, because loadCommands needs both.
		initViews();
		commandManager = AppCommandManager.getInstance(this);
		loadCommands();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_manage_commands, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_export) {
			exportCommands();
			return true;
		} else if (id == R.id.action_import) {
			importCommands();
			return true;
		} else if (id == R.id.action_clear_all) {
			clearAllCommands();
			return true;
		}
		// Menu items other than export, import and clear-all go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation just finishes this screen and does not start a parent activity.
		finish();
		return true;
	}

	/**
	 * Started for a result so that a successful add leads to a reload in onActivityResult.
	 */
	private void openAddCommandScreen(View v) {
		android.content.Intent intent = new android.content.Intent(this, AddCommandActivity.class);
		startActivityForResult(intent, REQUEST_ADD_COMMAND);
	}

	public static void onAddClick(ManageCommandsActivity activity, View v) {
		activity.openAddCommandScreen(v);
	}

	/**
	 * Replaces the command's phrase list in place, saves it, reloads the list and, when a voice
	 * engine exists, asks it to reload its grammar so the new phrases can be recognised. Example:
	 * "open mail, mail ،inbox" splits on commas, Arabic commas and newlines into "open mail", "
	 * mail " and "inbox", which are trimmed to "open mail", "mail" and "inbox".
	 */
	private void saveCommands(EditText etCommands, AppCommand command, AlertDialog dialog, View v) {
		String commandsText = etCommands.getText().toString().trim();
		// Input that is blank or holds only separators and whitespace shows an error and keeps the
		// dialog open with nothing saved.
		if (commandsText.replaceAll("[,،\\s]+", "").isEmpty()) {
			Utils.ShowMessagePopup(PublicVals.getString(R.string.ManageCommandsActivity_enter_at_least_one_command), true);
			return;
		}
		// Validation runs first, so input that is rejected never reaches this clearing step and
		// the old phrases stay.
		command.getCommands().clear();
		String[] commandsArray = commandsText.split("[,،\n]+");
		for (String cmd : commandsArray)
			command.addCommand(cmd.trim());
		commandManager.updateCommand(command);
		loadCommands();
		// When no voice engine is available, only storage and the shown list are updated.
		if(CoreService.getVoiceEngine()!=null)
			CoreService.getVoiceEngine().reloadGrammar();
		Utils.ShowMessagePopup(PublicVals.getString(R.string.ManageCommandsActivity_command_updated), false);
		dialog.dismiss();
	}

	public static void onSaveEditClick(ManageCommandsActivity activity, EditText etCommands, AppCommand command, AlertDialog dialog, View v) {
		activity.saveCommands(etCommands, command, dialog, v);
	}

	/**
	 * Binds each AppCommand to an item_command row. It keeps the list it was built with, and
	 * loadCommands makes a new adapter instead of changing this one.
	 */
	public class CommandsAdapter extends RecyclerView.Adapter<CommandsAdapter.ViewHolder> {

		private final List<AppCommand> commands;

		public CommandsAdapter(List<AppCommand> commands) {this.commands = commands;}

		@androidx.annotation.NonNull
		@Override
		public ViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_command, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(@androidx.annotation.NonNull ViewHolder holder, int position) {holder.bind(commands.get(position));}

		@Override
		public int getItemCount() {return commands.size();}

		public class ViewHolder extends RecyclerView.ViewHolder {
			TextView tvAppName, tvCommands;
			ImageButton btnEdit, btnDelete;
			Switch switchEnabled;

			public ViewHolder(View v) {
				super(v);
				tvAppName = v.findViewById(R.id.tv_app_name);
				tvCommands = v.findViewById(R.id.tv_commands);
				btnEdit = v.findViewById(R.id.btn_edit);
				btnDelete = v.findViewById(R.id.btn_delete);
				switchEnabled = v.findViewById(R.id.switch_enabled);
			}

			/**
			 * Static forwarders that call the matching private method on the given holder.
			 */
			public static void onDetailsClick(ViewHolder holder, AppCommand command, View v) {
				holder.showDetails(command, v);
			}

			public static void onEditClick(ViewHolder holder, AppCommand command, View v) {
				holder.editCommand(command, v);
			}

			public static void onDeleteConfirmed(ViewHolder holder, AppCommand command, DialogInterface dialog, int which) {
				holder.deleteConfirmed(command, dialog, which);
			}

			public static void onDeleteClick(ViewHolder holder, AppCommand command, View v) {
				holder.showDeleteDialog(command, v);
			}

			public void bind(AppCommand command) {
				tvAppName.setText(command.getAppName());
				String commandsText = String.join(", ", command.getCommands());
				tvCommands.setText(PublicVals.getString(R.string.ManageCommandsActivity_commands_colon)+ commandsText);
				// The listener is removed before setChecked so that restoring a recycled row's
				// state doesn't fire onEnabledChanged and save the value for the wrong command.
				switchEnabled.setOnCheckedChangeListener(null);
				switchEnabled.setChecked(command.isEnabled());
				switchEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> onEnabledChanged(command, buttonView, isChecked));
				// The edit, delete and whole-row taps each get a CommandClickListener holding this
				// holder and the command, with action codes 0, 1 and 2.
				btnEdit.setOnClickListener(new CommandClickListener(this, command, 0));

				btnDelete.setOnClickListener(new CommandClickListener(this, command, 1));

				itemView.setOnClickListener(new CommandClickListener(this, command, 2));
			}

			/**
			 * Saves the toggle at once without reloading the list, so the switch keeps its new
			 * state on screen.
			 */
			private void onEnabledChanged(AppCommand command, CompoundButton v, boolean isChecked) {
				command.setEnabled(isChecked);
				commandManager.updateCommand(command);
			}

			private void editCommand(AppCommand command, View v) {
				showEditDialog(command);
			}

			/**
			 * Removes the command by id and then rebuilds the list. Deleting the last command
			 * brings up the empty-state text.
			 */
			private void deleteConfirmed(AppCommand command, DialogInterface dialog, int which) {
				commandManager.removeCommand(command.getId());
				loadCommands();
				Utils.ShowMessagePopup(PublicVals.getString(R.string.ManageCommandsActivity_command_deleted), false);
			}

			/**
			 * Deletion happens only through the Yes button's CommandDialogListener with action 0.
			 * The null No listener just closes the dialog.
			 */
			private void showDeleteDialog(AppCommand command, View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ManageCommandsActivity.this);
				builder.setTitle(PublicVals.getString(R.string.ManageCommandsActivity_delete_command));
				builder.setMessage(PublicVals.getString(R.string.ManageCommandsActivity_delete_confirmation));
				builder.setPositiveButton(PublicVals.getString(R.string.ManageCommandsActivity_yes), new CommandDialogListener(0,
						ViewHolder.this, command));
				builder.setNegativeButton(PublicVals.getString(R.string.ManageCommandsActivity_no), null);
				builder.show();
			}

			private void showDetails(AppCommand command, View v) {showDetailsDialog(command);}
		}
	}
}
