/*
 * Drives MainActivity through Robolectric the way a user and the system would. Each test calls
 * start with the storage and write-settings access it wants, then taps rows, dialog buttons,
 * snackbar actions or menu items, idling the main looper after each so that posted work runs
 * before the asserts. setUp resets the static player and tap counter and registers the SQLite
 * media store, so the default-sound tests can read back the rows the activity writes. Helpers find
 * views by list position, id or shown text, and compare icons by the drawable resource they were
 * created from; the interstitial tests read private fields through reflection.
 */
package obdavan.bcdheif.hjjouert;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import obdavan.bcdheif.hjjouert.utils.SongInfo;
import phone.MediaStoreProvider;

/** MainActivity as the launcher starts it, with Robolectric and the tests as the phone. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for each test method, so these are fetched again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Set only by start, so every helper that reaches the activity or its views needs start to
     * have run first, or it throws NullPointerException.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The player and the tap counter are static and outlive each test.
        MainActivity.mp = new MediaPlayer();
        // A counter of 1 lets the next play tap play; the test below shows that 0 makes that tap
        // load an interstitial instead.
        setTaps(1);
        // Every source reports a 600 ms duration and no preparation delay, so idling the clock for
        // one second runs a preview past its end and fires completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        // Registers the stub under the media authority, so the activity's MediaStore inserts and
        // updates, and row()'s queries, all reach one in-memory database.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Access is set before the activity is built, so its startup checks see it; setup() takes the
     * activity through create, start and resume before the looper is idled.
     */
    private void start(boolean storage, boolean settings) {
        if (storage) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        allowSettings(settings);
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        idle();
    }

    private void allowSettings(boolean allowed) {
        // true maps to MODE_ALLOWED and false to MODE_ERRORED; the settings test flips it to true
        // before a pause and resume, so the check on resume sees the new mode.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void idle() {
        // Work posted to the main looper, such as list rebuilds, snackbars and completions, runs
        // only when the test idles it, so asserts made earlier would see stale views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setTaps(int taps) throws Exception {
        // incPub is static, so setInt is given null as its instance; setAccessible lets the test
        // write it whatever its access.
        Field incPub = MainActivity.class.getDeclaredField("incPub");
        incPub.setAccessible(true);
        incPub.setInt(null, taps);
    }

    private Object field(String name) throws Exception {
        // Reads the field from the current activity, so start must have run.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private ListView list() {
        // The list is looked up anew each time because leaving and coming back can replace its
        // adapter.
        return activity.findViewById(R.id.list);
    }

    private SongInfo item(int position) {
        return (SongInfo) list().getItemAtPosition(position);
    }

    private ImageView button(int position, int id) {
        // getChildAt counts from the first visible row, so it matches the adapter position only
        // while the list sits at its top, as it does after start with three rows.
        return list().getChildAt(position).findViewById(id);
    }

    private void tap(int position, int id) {
        button(position, id).performClick();
        idle();
    }

    /** A tap on a play button that the interstitial cadence lets play. */
    private void preview(int position) throws Exception {
        // Resetting the counter before each tap keeps the interstitial cadence from swallowing a
        // preview tap.
        setTaps(1);
        tap(position, R.id.btnPlayPause);
    }

    private static int icon(ImageView button) {
        // Compares by resource id because drawables loaded from the same resource are distinct
        // objects.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** The newest view in the screen's window that shows this text, or null. */
    private View shown(int text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects every view whose text matches, and the last one in
        // traversal order is taken, so the newest snackbar wins over older ones left in the
        // window.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private void snackbarAction(int text) {
        ((View) shown(text).getParent()).findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
    }

    // The main screen.

    @Test
    public void mainScreenShowsTitleIconBannerAndTheNamedSounds() {
        start(true, true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Title and logo come from the toolbar, and the banner must be the first child of its
        // container.
        assertEquals(activity.getString(R.string.app_title), toolbar.getTitle());
        assertNotNull(toolbar.getLogo());
        assertTrue(((ViewGroup) activity.findViewById(R.id.adViewContainer)).getChildAt(0) instanceof AdView);
        String[] names = activity.getResources().getStringArray(R.array.name_song);
        // The list shows the three bundled sounds in this order, each named by the string array
        // entry at the same position.
        int[] sounds = {R.raw.ringtone_1, R.raw.ringtone_2, R.raw.ringtone_3};
        assertEquals(sounds.length, list().getCount());
        for (int i = 0; i < sounds.length; i++) {
            assertEquals(sounds[i], item(i).getAudioResource());
            assertEquals(names[i], ((TextView) list().getChildAt(i).findViewById(R.id.txtSongName)).getText().toString());
            // With both accesses granted, every row shows its default buttons; the access tests
            // check that they are hidden when either access is missing.
            assertEquals(View.VISIBLE, button(i, R.id.btnDefaultRingtone).getVisibility());
        }
    }

    // Access requests.

    private ShadowActivity.PermissionsRequest askForStorage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog message joins the first string, the literal permission name and a newline
        // with the second string.
        assertEquals(activity.getString(R.string.you_need_to_grant_access_to) + "Write Storage\n"
                        + activity.getString(R.string.message_you_need_to_grant_access_to),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button is what sends the runtime request, which the shadow records rather
        // than showing to a user.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        return request;
    }

    @Test
    public void storageRequestIsExplainedAndItsGrantRebuildsTheList() {
        start(false, true);
        assertEquals(View.GONE, button(0, R.id.btnDefaultRingtone).getVisibility());
        ShadowActivity.PermissionsRequest request = askForStorage();
        // Robolectric delivers no result itself, so the grant is made first and the callback is
        // then called with the recorded request code, keeping the permission state and the result
        // array in agreement.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // The button becomes visible only after the grant, which shows that the result rebuilds
        // the list.
        assertEquals(View.VISIBLE, button(0, R.id.btnDefaultRingtone).getVisibility());
    }

    @Test
    public void deniedStorageIsToldInASnackbar() {
        start(false, true);
        ShadowActivity.PermissionsRequest request = askForStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull(shown(R.string.some_permission_is_denied));
        assertEquals(View.GONE, button(0, R.id.btnDefaultRingtone).getVisibility());
    }

    @Test
    public void settingsAccessOpensItsScreenAndButtonsShowOnResumeOnceGranted() {
        start(true, false);
        assertEquals(View.GONE, button(0, R.id.btnDefaultRingtone).getVisibility());
        // Missing write-settings access is offered through a snackbar whose action opens the
        // system's write-settings screen for this package.
        snackbarAction(R.string.last_permission);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
        allowSettings(true);
        // Pause then resume drives onResume again, which is where the granted mode has to be
        // noticed.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, button(0, R.id.btnDefaultRingtone).getVisibility());
    }

    // Setting a sound as default.

    private Cursor row(String setting, String flag) {
        // The system setting holds a media content uri whose last segment is the row id;
        // getString(0) is the file path, getInt(1) the size and getInt(2) the flag, in projection
        // order.
        Uri uri = Uri.parse(Settings.System.getString(resolver, setting));
        Cursor row = resolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, flag},
                MediaStore.MediaColumns._ID + " = ?", new String[]{uri.getLastPathSegment()}, null);
        assertTrue(row.moveToFirst());
        return row;
    }

    private void setDefault(int button, int question) {
        // Always row 0, which is ringtone_1; the question snackbar's action confirms the choice.
        tap(0, button);
        snackbarAction(question);
    }

    private void setsDefault(int button, int question, int done, String setting, String flag) throws Exception {
        start(true, true);
        setDefault(button, question);
        assertEquals(activity.getString(done), ShadowToast.getTextOfLatestToast());
        // The activity copies the raw sound into the cache directory under the name
        // ringtone_1.mp3, byte for byte, and the media row points at that copy's absolute path.
        File copy = new File(app.getCacheDir(), "ringtone_1.mp3");
        assertArrayEquals(app.getResources().openRawResource(R.raw.ringtone_1).readAllBytes(),
                Files.readAllBytes(copy.toPath()));
        try (Cursor row = row(setting, flag)) {
            assertEquals(copy.getAbsolutePath(), row.getString(0));
            assertEquals(1, row.getInt(2));
        }
    }

    @Test
    public void ringtoneButtonMakesTheSoundTheDefaultRingtone() throws Exception {
        setsDefault(R.id.btnDefaultRingtone, R.string.messageDefaultRingtone, R.string.default_ringtone_set_successfully,
                Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE);
    }

    @Test
    public void alarmButtonMakesTheSoundTheDefaultAlarm() throws Exception {
        setsDefault(R.id.btnDefaultAlarm, R.string.messageDefaultAlarm, R.string.default_alarm_set_successfully,
                Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void notificationButtonMakesTheSoundTheDefaultNotification() throws Exception {
        setsDefault(R.id.btnDefaultSMS, R.string.messageDefaultNotification, R.string.default_notification_set_successfully,
                Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION);
    }

    @Test
    public void anotherTypeForTheSameSoundKeepsTheRowsFlagsAndSetsOnlyItsOwnDefault() {
        start(true, true);
        // Sets notification first and ringtone second for the same sound, so both settings end up
        // pointing at the same row.
        setDefault(R.id.btnDefaultSMS, R.string.messageDefaultNotification);
        String notification = Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND);
        setDefault(R.id.btnDefaultRingtone, R.string.messageDefaultRingtone);
        assertEquals(notification, Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        // The row the ringtone setting points to still has its notification flag of 1, so the
        // second type updates the first row instead of replacing it.
        try (Cursor row = row(Settings.System.RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION)) {
            assertEquals(1, row.getInt(2));
        }
        try (Cursor row = row(Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE)) {
            assertEquals(1, row.getInt(2));
        }
    }

    @Test
    public void anExistingCopyIsReusedAsItIs() throws Exception {
        start(true, true);
        File copy = new File(app.getCacheDir(), "ringtone_1.mp3");
        // A three-byte file already exists before the tap.
        Files.write(copy.toPath(), new byte[]{1, 2, 3});
        setDefault(R.id.btnDefaultAlarm, R.string.messageDefaultAlarm);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        try (Cursor row = row(Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM)) {
            // Size 3 shows that the row is sized from the file on disk, which was neither
            // rewritten nor recopied from the raw resource.
            assertEquals(3, row.getInt(1));
        }
    }

    // Previews.

    @Test
    public void playButtonPlaysStopsSwitchesAndItsIconComesBackWhenTheSoundEnds() throws Exception {
        start(true, true);
        // Tap one plays ringtone_1 with the pause icon, tap two pauses, tap three plays again, and
        // then row 1 takes over with a new player while the first reaches END.
        preview(0);
        MediaPlayer first = MainActivity.mp;
        assertTrue(first.isPlaying());
        assertEquals(R.raw.ringtone_1, shadowOf(first).getSourceResId());
        assertEquals(R.drawable.ic_pause_24dp, icon(button(0, R.id.btnPlayPause)));
        preview(0);
        assertFalse(MainActivity.mp.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_24dp, icon(button(0, R.id.btnPlayPause)));
        preview(0);
        preview(1);
        assertEquals(R.raw.ringtone_2, shadowOf(MainActivity.mp).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // One second is more than the 600 ms duration, so completion clears row 1's flag and
        // restores its play icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MainActivity.mp.isPlaying());
        assertFalse(item(1).isPlaying());
        assertEquals(R.drawable.ic_play_arrow_24dp, icon(button(1, R.id.btnPlayPause)));
    }

    @Test
    public void repeatButtonLoopsAndStops() {
        start(true, true);
        // The repeat button plays the same sound with looping on and shows the stop icon; a second
        // tap stops it and restores the loop icon.
        tap(0, R.id.btnPlayRepeat);
        assertTrue(MainActivity.mp.isPlaying());
        assertTrue(MainActivity.mp.isLooping());
        assertEquals(R.drawable.ic_stop_24dp, icon(button(0, R.id.btnPlayRepeat)));
        tap(0, R.id.btnPlayRepeat);
        assertFalse(MainActivity.mp.isPlaying());
        assertEquals(R.drawable.ic_loop_24dp, icon(button(0, R.id.btnPlayRepeat)));
    }

    @Test
    public void switchingPreviewResetsTheOtherRowsIconsAndFlags() throws Exception {
        start(true, true);
        tap(0, R.id.btnPlayRepeat);
        // A preview on row 1 after a loop on row 0 turns looping off and resets row 0's icon and
        // flag.
        preview(1);
        assertFalse(MainActivity.mp.isLooping());
        assertFalse(item(0).isPlaying());
        assertTrue(item(1).isPlaying());
        assertEquals(R.drawable.ic_loop_24dp, icon(button(0, R.id.btnPlayRepeat)));
        assertEquals(R.drawable.ic_pause_24dp, icon(button(1, R.id.btnPlayPause)));
        // Switching from a preview to a loop on row 2 resets row 1's pause icon in the same way.
        tap(2, R.id.btnPlayRepeat);
        assertEquals(R.raw.ringtone_3, shadowOf(MainActivity.mp).getSourceResId());
        assertFalse(item(1).isPlaying());
        assertEquals(R.drawable.ic_play_arrow_24dp, icon(button(1, R.id.btnPlayPause)));
        assertEquals(R.drawable.ic_stop_24dp, icon(button(2, R.id.btnPlayRepeat)));
    }

    @Test
    public void everyThirdPlayTapFromTheFirstLoadsAnInterstitialInsteadOfPlaying() throws Exception {
        start(true, true);
        // With the counter at 0, tap one loads the Google interstitial and plays nothing, tap two
        // plays, tap three pauses and reuses the same ad object, and tap four, on row 1, loads a
        // new ad and leaves that row stopped.
        setTaps(0);
        tap(0, R.id.btnPlayPause);
        Object first = field("interstitialAdmob");
        assertNotNull(first);
        assertFalse(item(0).isPlaying());
        tap(0, R.id.btnPlayPause);
        assertTrue(MainActivity.mp.isPlaying());
        tap(0, R.id.btnPlayPause);
        assertSame(first, field("interstitialAdmob"));
        tap(1, R.id.btnPlayPause);
        assertNotSame(first, field("interstitialAdmob"));
        assertFalse(item(1).isPlaying());
        assertEquals(R.drawable.ic_play_arrow_24dp, icon(button(1, R.id.btnPlayPause)));
    }

    // The menu.

    private void opensLinkOrSaysError(int menuItem, int link) {
        start(true, true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The first attempt has no app that resolves the link, so the activity shows the error
        // toast and starts nothing.
        toolbar.getMenu().performIdentifierAction(menuItem, 0);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        Uri uri = Uri.parse(activity.getString(link));
        // Registers a viewer for exactly this VIEW intent, so the second attempt resolves and
        // starts it with the link from the string resource.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), viewer);
        toolbar.getMenu().performIdentifierAction(menuItem, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(uri, opened.getData());
    }

    @Test
    public void otherAppsOpensItsLinkOrSaysError() {
        opensLinkOrSaysError(R.id.action_action_other_apps, R.string.other_app);
    }

    @Test
    public void aboutOpensItsLinkOrSaysError() {
        opensLinkOrSaysError(R.id.action_about, R.string.package_app);
    }

    // Back, and leaving the screen.

    @Test
    public void firstBackLoadsAnInterstitialAndStaysTheNextLeaves() throws Exception {
        start(true, true);
        // The first back press loads the Facebook interstitial and keeps the screen open; only the
        // second one finishes the activity.
        activity.onBackPressed();
        assertNotNull(field("interstitialAd"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingStopsTheSoundAndComingBackRebuildsTheList() throws Exception {
        start(true, true);
        preview(0);
        ListAdapter before = list().getAdapter();
        // Stopping the activity must silence the static player.
        controller.pause().stop();
        assertFalse(MainActivity.mp.isPlaying());
        // Coming back through restart, start and resume must set a new adapter rather than keep
        // the old one.
        controller.restart().start().resume();
        idle();
        assertNotSame(before, list().getAdapter());
    }
}
