/*
 * Opens a section the way a user does, by tapping its row in MainActivity and starting the
 * recorded intent, then wraps the activity with helpers that tap rows, pick context and options
 * menu entries and answer permission prompts. Every helper ends with idle(), which lets the
 * ServiceRunner deliver bindings and start intents; intents for services other than AudioService
 * wait in otherServices until nextStartedService takes them.
 */
package com.dalveto.ringtonesmlhero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A section screen opened from the launcher under Robolectric, driven as a user drives it: its
 * rows, their context menus, its options menu and its views. The real AudioService plays for it
 * (see ServiceRunner); each step lets the main looper and the service handle what it caused.
 */
final class SectionScreen<T extends AndromoActivity> {
    final Class<T> type;
    final ServiceRunner runner;
    final AudioService service;
    /**
     * Set up through resume by the constructor; close() takes it through pause, stop and destroy.
     */
    final ActivityController<T> controller;
    final T activity;
    /** The screens not yet closed. */
    private static final List<SectionScreen<?>> opened = new ArrayList<>();
    /** Intents the screen started other services with, oldest first. */
    private final List<Intent> otherServices = new ArrayList<>();

    private SectionScreen(Class<T> type, ServiceRunner runner) {
        this.type = type;
        this.runner = runner;
        service = runner.service;
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.section_classes);
        ListView sections = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The row position is the index of this class's name in section_classes, so that array
        // must list the sections in the launcher's order.
        shadowOf(sections).performItemClick(Arrays.asList(classes).indexOf(type.getName()));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        // Recorded before idle() so closeAll still reaches the screen if idle fails.
        opened.add(this);
        idle();
    }

    static <T extends AndromoActivity> SectionScreen<T> open(Class<T> type) {
        return new SectionScreen<>(type, new ServiceRunner());
    }

    /**
     * Leaves the screen and opens it again from the launcher; the service goes on.
     */
    SectionScreen<T> reopen() {
        close();
        // The same runner is passed on, so the new screen binds to the same AudioService instance.
        return new SectionScreen<>(type, runner);
    }

    private void close() {
        controller.pause().stop().destroy();
        opened.remove(this);
    }

    /**
     * Closes the screens a test left open. Call it after each test: their receivers stay
     * registered with the LocalBroadcastManager, which outlives the test.
     */
    static void closeAll() {
        // close() removes the screen from opened, which is what ends this loop.
        while (!opened.isEmpty()) {
            opened.get(0).close();
        }
    }

    void idle() {
        // Accumulates, so intents for other services wait here across steps until
        // nextStartedService reads them.
        otherServices.addAll(runner.run());
    }

    /**
     * Lets the time pass, the track playing on.
     */
    void playFor(long millis) {
        // Advances the main looper's clock, running whatever falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        // Only rows the RecyclerView has laid out have a view holder; for any other position this
        // gets null and the call fails.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    void tapRow(int position) {
        row(position).performClick();
        idle();
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /**
     * Long-presses a row and picks the entry with that title from its context menu.
     */
    void chooseRowAction(int position, int titleRes) {
        row(position).performLongClick();
        // The long press is expected to show an AlertDialog whose list entries are MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence title = activity.getText(titleRes);
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No entry " + title);
    }

    /**
     * The options menu as the screen creates and prepares it.
     */
    Menu optionsMenu() {
        // A MenuBuilder takes the place of the menu the framework would hand the activity, so the
        // same create-then-prepare order is applied.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The next intent the screen started the given service with, skipping those of other
     * services; null if there is none.
     */
    Intent nextStartedService(Class<?> service) {
        // Idles first so services started by the last step are recorded; intents for other
        // services that are read past are dropped.
        idle();
        while (!otherServices.isEmpty()) {
            Intent intent = otherServices.remove(0);
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Answers the screen's pending runtime permission request as the system's prompt does, and
     * returns the permissions it asked for.
     */
    String[] answerPermissionRequest(boolean grant) {
        // requestPermissions starts the system's permission activity with the names as an extra;
        // that start is taken as the pending request.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Grants are stored before the result arrives, so a permission check made while
            // handling it succeeds.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
        return names;
    }

    void chooseOption(int itemId) {
        // Delivered as a tap in the options panel would arrive, with the item taken from a freshly
        // created and prepared menu.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(itemId));
        idle();
    }
}
