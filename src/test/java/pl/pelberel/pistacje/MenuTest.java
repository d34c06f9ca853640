/*
 * Opens the map's menu items for inviting friends, feedback, terms and about, and checks the
 * intent or dialog each one produces.
 */
package pl.pelberel.pistacje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void theMenusLastFourItemsOpenTheirChooserDialogsAndPage() {
        DisplayMap map = Robolectric.buildActivity(DisplayMap.class).setup().get();

        shadowOf(map).clickMenuItem(R.id.action_invite_friends);
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The invite item starts a chooser that wraps a send intent carrying the invite text.
        Intent invitation = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invitation.getAction());
        assertEquals(map.getString(R.string.invite_text), invitation.getStringExtra(Intent.EXTRA_TEXT));

        // Doorbell sends a request to its own service from an AsyncTask: keep it from running.
        final ArrayList<Runnable> held = new ArrayList<>();
        // Every AsyncTask body is collected into held and never run, so the feedback dialog can be
        // shown without its request going out.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                held.add(task);
            }
        });
        shadowOf(map).clickMenuItem(R.id.action_feedback);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing());
        assertEquals(map.getString(R.string.action_feedback), shadowOf(feedback).getTitle().toString());
        assertEquals(map.getString(R.string.ok), feedback.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(map.getString(R.string.cancel), feedback.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Dismissing here keeps the feedback dialog from lingering beside the later about dialog.
        feedback.dismiss();

        shadowOf(map).clickMenuItem(R.id.action_tos);
        Intent tos = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tos.getAction());
        // The terms item opens a view intent for the tos_url string.
        assertEquals(map.getString(R.string.tos_url), tos.getDataString());

        shadowOf(map).clickMenuItem(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // The about dialog's message must contain the app name and version text.
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("Pistacje, wersja 1.0"));
    }
}
