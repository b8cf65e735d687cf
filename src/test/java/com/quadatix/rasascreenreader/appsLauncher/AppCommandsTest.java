/*
 * Tests the per-app voice commands end to end: ManageCommandsActivity lists them and starts
 * AddCommandActivity for a result, the picker lists installed launcher apps and saves a chosen one
 * with its phrases, and AppCommandManager writes the list to app_commands.json, which the tests
 * read back directly. Further tests cover AppCommand matching, fuzzy lookup, one command per
 * package, CommandExpander's grammar and ProcessCommands opening an app from speech. setUp drops
 * the manager's singleton so each test starts with nothing held in memory.
 */
package com.quadatix.rasascreenreader.appsLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadatix.rasascreenreader.AppServices;
import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.Views;
import com.quadatix.rasascreenreader.assistant.Host;
import com.quadatix.rasascreenreader.assistant.ProcessCommands;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The user's app voice commands: the add and manage screens, and the rules that find them. */
@RunWith(RobolectricTestRunner.class)
public class AppCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(AppCommandManager.class, "instance", null); // one per app run
        // Drains speech from earlier tests so Host.spoken reads only this test's.
        host.HostTextToSpeech.takeSpoken();
    }

    @Test
    public void commandAddedForAnInstalledAppOpensItBySpeaking() throws Exception {
        // Two launcher apps for the picker to list beside this one.
        AppServices.installLauncherApp(app, "org.example.notes", "Notes");
        AppServices.installLauncherApp(app, "org.example.atlas", "Atlas");
        ManageCommandsActivity manage = Robolectric.buildActivity(ManageCommandsActivity.class).setup().get();
        // With nothing saved yet, the empty-list text is shown.
        assertTrue(manage.findViewById(R.id.tv_empty).isShown());

        manage.findViewById(R.id.fab_add).performClick();
        // The add button starts the picker for a result; its intent builds the picker below.
        Intent add = shadowOf(manage).getNextStartedActivityForResult().intent;
        AddCommandActivity picker = Robolectric.buildActivity(AddCommandActivity.class, add).setup().get();
        RecyclerView apps = picker.findViewById(R.id.rv_apps);
        // Polls every 20 ms for up to five seconds, idling so the loaded list reaches the adapter.
        for (long end = System.currentTimeMillis() + 5000; apps.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20); // the apps load on a thread of their own
            Host.idle();
        }
        assertEquals(List.of("Atlas", "Notes"), texts(apps, R.id.tv_app_name)); // sorted, this app left out

        ((EditText) picker.findViewById(R.id.et_command_name)).setText("note");
        Host.idle();
        assertEquals(List.of("Notes"), texts(apps, R.id.tv_app_name));
        apps.getChildAt(0).findViewById(R.id.btn_select).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText phrases = dialog.findViewById(R.id.et_commands);
        // The phrase dialog starts with the typed name as its phrase.
        assertEquals("note", phrases.getText().toString());
        // Two phrases split by the Arabic comma.
        phrases.setText("یادداشت، دفترچه");
        dialog.findViewById(R.id.btn_add).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Robolectric does not return results by itself, so the manager screen is handed the
        // picker's result.
        shadowOf(manage).receiveResult(add, Activity.RESULT_OK, null);
        Host.idle();
        RecyclerView list = manage.findViewById(R.id.rv_commands);
        assertEquals(List.of("Notes"), texts(list, R.id.tv_app_name));

        // A sentence holding the second phrase plus an open verb is handled and launches the app.
        assertTrue(ProcessCommands.ProcessStr(app, "دفترچه رو باز کن"));
        Host.idle();
        assertEquals("org.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Waits up to five seconds for two utterances: the confirmation from adding, then the
        // launch notice.
        List<String> spoken = Host.spoken(5000, 2);
        assertTrue(spoken.toString(), spoken.get(0).startsWith(PublicVals.getString(R.string.command_added_success)));
        assertTrue(spoken.toString(), spoken.get(1).startsWith(PublicVals.getString(R.string.VoiceCommandHandler_app_launched) + "Notes"));
    }

    @Test
    public void editSwitchExportClearImportAndDelete() throws Exception {
        AppCommand notes = new AppCommand("org.example.notes", "Notes");
        notes.addCommand("یادداشت");
        AppCommandManager.getInstance(app).addCommand(notes);
        ManageCommandsActivity manage = Robolectric.buildActivity(ManageCommandsActivity.class).setup().get();
        RecyclerView list = manage.findViewById(R.id.rv_commands);

        list.getChildAt(0).findViewById(R.id.btn_edit).performClick();
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_commands)).setText("یادداشت، دفترچه\nنوت , ");
        // The text just set mixes the Arabic comma, a newline and a spaced Latin comma; saving
        // yields three phrases and drops the empty tail.
        edit.findViewById(R.id.btn_save).performClick();
        Host.idle();
        ((Switch) list.getChildAt(0).findViewById(R.id.switch_enabled)).setChecked(false);
        // The switch change is on disk with no idle in between, so it is saved as it is toggled.
        JSONObject saved = savedCommands().getJSONObject(0);
        assertEquals("[\"یادداشت\",\"دفترچه\",\"نوت\"]", saved.getJSONArray("commands").toString());
        assertFalse(saved.getBoolean("enabled"));

        shadowOf(manage).clickMenuItem(R.id.action_export);
        Intent chooser = shadowOf(manage).getNextStartedActivity();
        // The export is a chooser wrapping a send intent; its text is the exported list.
        String exported = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);

        shadowOf(manage).clickMenuItem(R.id.action_clear_all);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Clearing after confirmation leaves an empty commands array and shows the empty text.
        assertEquals(0, savedCommands().length());
        assertTrue(manage.findViewById(R.id.tv_empty).isShown());

        shadowOf(manage).clickMenuItem(R.id.action_import);
        androidx.appcompat.app.AlertDialog paste = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The import dialog's first EditText is found by type and given the exported text.
        Views.first(paste.getWindow().getDecorView(), EditText.class).setText(exported);
        paste.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Export then import restores the saved entry exactly, enabled flag included.
        assertEquals(saved.toString(), savedCommands().getJSONObject(0).toString());
        assertEquals(List.of("Notes"), texts(list, R.id.tv_app_name));

        // Deleting also asks first; confirming removes the last command.
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, savedCommands().length());
        assertTrue(manage.findViewById(R.id.tv_empty).isShown());
    }

    @Test
    public void phrasesMatchWithoutTheirVerbsOrWithinTwoLettersOfFive() throws Exception {
        AppCommand notes = new AppCommand("org.example.notes", "Notes");
        notes.addCommand("دفترچه یادداشت");
        // Extra words around the whole phrase still match.
        assertTrue(notes.matches("برنامه دفترچه یادداشت رو اجرا کن"));
        assertTrue(notes.matches("باز کن یادداشت")); // a part of the phrase is enough
        assertFalse(notes.matches("تقویم رو باز کن"));
        // A disabled command matches nothing, not even its exact phrase.
        notes.setEnabled(false);
        assertFalse(notes.matches("دفترچه یادداشت"));

        AppCommand hello = new AppCommand("org.example.hello", "Hello");
        hello.addCommand("hello");
        AppCommandManager commands = AppCommandManager.getInstance(app);
        commands.addCommand(hello);
        // One letter wrong of five is 80% alike and found; two wrong is 60% and rejected.
        assertEquals(hello, commands.findCommand("hxllo")); // 80% alike
        assertNull(commands.findCommand("hxllx")); // 60% is not enough
        // A second command for a package already held is refused.
        assertFalse(commands.addCommand(new AppCommand("org.example.hello", "Hello again"))); // one per app

        // the recogniser's grammar: twelve sentences a phrase of each enabled command
        AppCommand off = new AppCommand("org.example.off", "Off");
        off.addCommand("خاموش");
        off.setEnabled(false);
        // Registered but disabled, so it adds nothing to the grammar.
        commands.addCommand(off);
        String grammar = CommandExpander.getExpandedCommands(app);
        // Only hello is registered and enabled here, so all twelve quoted sentences come from its
        // one phrase.
        assertEquals(12, grammar.split(",").length);
        assertTrue(grammar.startsWith("\"hello رو باز کن\","));
        assertTrue(grammar.endsWith(",\"اجرا کن برنامه hello\""));
    }

    @Test
    public void anEditOfOnlyCommasKeepsThePhrases() throws Exception {
        AppCommand notes = new AppCommand("org.example.notes", "Notes");
        notes.addCommand("یادداشت");
        AppCommandManager.getInstance(app).addCommand(notes);
        ManageCommandsActivity manage = Robolectric.buildActivity(ManageCommandsActivity.class).setup().get();
        ((RecyclerView) manage.findViewById(R.id.rv_commands)).getChildAt(0).findViewById(R.id.btn_edit).performClick();
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_commands)).setText("، ,");
        edit.findViewById(R.id.btn_save).performClick();
        Host.idle();
        // A text holding only separators gives no phrase, so the save is refused: the dialog stays
        // open and the stored phrase is unchanged.
        assertTrue(edit.isShowing());
        assertEquals("[\"یادداشت\"]", savedCommands().getJSONObject(0).getJSONArray("commands").toString());
    }

    @Test
    public void scrollingTheListLeavesEachSwitchAsSaved() throws Exception {
        AppCommandManager commands = AppCommandManager.getInstance(app);
        // Thirty commands, enabled when the index is even, so the list must recycle rows when
        // scrolled.
        for (int i = 0; i < 30; i++) {
            AppCommand command = new AppCommand("org.example.app" + i, "App " + i);
            command.addCommand("برنامه " + i);
            command.setEnabled(i % 2 == 0);
            commands.addCommand(command);
        }
        ManageCommandsActivity manage = Robolectric.buildActivity(ManageCommandsActivity.class).setup().get();
        ((RecyclerView) manage.findViewById(R.id.rv_commands)).scrollBy(0, 100000);
        // Scrolling far past the end rebinds recycled rows; the file must still match each
        // command's own flag.
        JSONArray saved = savedCommands();
        for (int i = 0; i < saved.length(); i++) {
            String name = saved.getJSONObject(i).getString("packageName");
            // A package name ending in an even digit has an even index: app13 must be off, app20
            // on.
            assertEquals(name, name.matches(".*[02468]"), saved.getJSONObject(i).getBoolean("enabled")); // even ones on
        }
    }


    private JSONArray savedCommands() throws Exception {
        // Reads what the manager wrote to files/app_commands.json, a JSON object holding a
        // commands array.
        String json = new String(Files.readAllBytes(new File(app.getFilesDir(), "app_commands.json").toPath()), StandardCharsets.UTF_8);
        return new JSONObject(json).getJSONArray("commands");
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only rows currently attached to the RecyclerView are read, so an off-screen row is not
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
