/*
 * Lists the app's bundled raw audio clips, plays them through one shared MediaPlayer, and copies a
 * chosen clip to storage so it can be made the default ringtone, alarm or notification sound.
 * onCreate and onResume both call refreshList. refreshList rebuilds the clip list from the R.raw
 * fields and installs an adapter whose set-default buttons show only once storage access and
 * system-settings write access are granted. On API 23 and later, permissionList asks for storage
 * access, and onRequestPermissionsResult refreshes the list when it is granted. The inner adapter
 * keeps each row's playback state, syncing SongInfo flags and row icons whenever a clip starts,
 * stops or finishes. Ads appear as an optional banner, as an interstitial on the first back press,
 * and in place of a counted share of play taps.
 */
package obdavan.bcdheif.hjjouert;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obdavan.bcdheif.hjjouert.utils.SongInfo;

/**
 * Implements InterstitialAdListener itself, so the back-press interstitial created in
 * loadInterstitialAd reports its load and error events to the callbacks near the end of this
 * class.
 */
public class MainActivity extends AppCompatActivity implements InterstitialAdListener {

    private Toolbar toolbar;
    /**
     * Static and shared by every adapter instance. playAudio releases it and assigns a fresh
     * player for each clip, so any reference taken earlier points to a released player. onStop and
     * the adapter constructor stop it if it is playing.
     */
    public static MediaPlayer mp = new MediaPlayer();
    private AdView adView;
    /**
     * Replaced, not cleared, on each refreshList call. The current adapter holds this same list
     * and reads the playing flags from its entries.
     */
    private ArrayList<SongInfo> listSong = new ArrayList<>();
    /**
     * Built once with no text. onRequestPermissionsResult reuses it, setting its text and an
     * indefinite duration before showing it.
     */
    private Snackbar snackbar;
    private ListRingtonesAdapter adapter;
    private ListView listView;
    private InterstitialAd interstitialAd;
    /**
     * Request code matched in onRequestPermissionsResult; results with any other code go to the
     * superclass.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private com.google.android.gms.ads.InterstitialAd interstitialAdmob;
    /**
     * Set by the first back press, so that press loads an interstitial instead of leaving. Nothing
     * in this class clears it, so later presses close the activity.
     */
    private boolean mIsButtonPressed = false;
    /**
     * Static tap counter for the play buttons, kept across adapter rebuilds and activity instances
     * in the same process. Its remainder against repeat_interstitiel decides when an ad replaces
     * playback.
     */
    private static int incPub = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        toolbar = findViewById(R.id.toolbar);


        // The banner is created only when the usePub resource is true; otherwise adView stays null
        // and the container stays empty.
        if (getResources().getBoolean(R.bool.usePub)) {
            RelativeLayout adContainer = findViewById(R.id.adViewContainer);
            adView = new AdView(MainActivity.this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_320_50);
            adContainer.addView(adView);
            adView.loadAd();
        }


        toolbar.setTitle(getString(R.string.app_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);

        listView = findViewById(R.id.list);
        // Snackbar.make needs an anchor view, so this must follow the listView lookup.
        snackbar = Snackbar.make(listView, null, Snackbar.LENGTH_LONG);
        // Runtime permission requests exist only from API 23. In both cases refreshList runs right
        // away, before any grant arrives, so the first list may hide the set-default buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionList();
        }
        refreshList();

    }

    /**
     * Scans every public field of R.raw by reflection and keeps those whose name contains the
     * mandatory_title_in_raw string, in the order getFields returns them. j counts matches from 1
     * and picks the display name at index j-1 of name_song, so the name array must list titles in
     * the same order as the matching fields. Example: the second match takes name_song[1], or, if
     * that entry is empty, the fallback label plus " 2".
     */
    private ArrayList<SongInfo> getAllSong(Context context) {
        ArrayList<SongInfo> listSong = new ArrayList<>();
        Field[] fields = R.raw.class.getFields();
        String[] songNames = getResources().getStringArray(R.array.name_song);
        int j = 0;
        for (int i = 0; i < fields.length; i++) {
            SongInfo info = new SongInfo();
            String name = fields[i].getName();
            // Any exception in this block, such as a name index past the end of name_song, skips
            // this resource without adding it. j has already been advanced, so later clips keep
            // counting it.
            try {

                // The file name is the resource name plus .mp3; setRingtone later uses it as the
                // name of the copied file.
                if (name.contains(getString(R.string.mandatory_title_in_raw))) {
                    j++;
                    info.setFileName(name + ".mp3");
                    // getInt ignores its argument for a static field, so passing the name only
                    // fills the parameter; the result is the resource id.
                    int audioResource = R.raw.class.getField(name).getInt(name);

                    info.setAudioResource(audioResource);

                    // When not_show_name_song is true, every clip gets the numbered fallback
                    // label, e.g. the label plus " 3" for the third match.
                    if (getResources().getBoolean(R.bool.not_show_name_song)) {
                        info.setName(context.getString(R.string.name_song_if_null) + " " + j);
                    } else {
                        if (songNames[j - 1] != null && !songNames[j - 1].equals(""))
                            info.setName(songNames[j - 1]);
                        else
                            info.setName(context.getString(R.string.name_song_if_null) + " " + j);
                    }

                    listSong.add(info);
                }

            } catch (Exception e) {

            }
        }
        return listSong;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // GRANTED is stored first as a default, so if the result arrays omit storage the
                // check below passes. Entries from the actual result overwrite it.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Storage granted: rebuild the list so the new adapter can decide again
                    // whether to show the set-default buttons.
                    refreshList();
                } else {
                    // An indefinite duration keeps the denial message up until it is dismissed or
                    // replaced.
                    snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                    snackbar.setText(getString(R.string.some_permission_is_denied)).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Requests storage access when it is missing. If addPermission reports that no rationale is
     * due, a dialog first names the needed access and its OK button sends the request; otherwise
     * the request goes out directly. Nothing happens when access is already granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void permissionList() {

        List<String> permissionsNeeded = new ArrayList<>();
        final List<String> permissionsList = new ArrayList<>();
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write Storage");


        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {

                // Joins the labels with commas, then appends the explanation on a new line; with
                // the single label this gives the prefix, "Write Storage", a line break and the
                // explanation.
                String message = getString(R.string.you_need_to_grant_access_to) + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                message += "\n" + getString(R.string.message_you_need_to_grant_access_to);

                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        });
                return;
            }
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return;
        }


    }

    /**
     * Cancel has no listener, so it only closes the dialog and no request is made.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Adds the permission to the list when it is not granted. Returns false only when it is
     * missing and shouldShowRequestPermissionRationale is false. A granted permission, or a
     * missing one with a rationale due, returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    /**
     * Reloads the clips and installs a new adapter whose last argument, itsOk, controls whether
     * the set-default buttons show. On API 23 and later it is true only when storage is granted
     * and Settings.System.canWrite is true; below 23 it is always true. Each adapter construction
     * stops the shared player, so every resume also stops playback.
     */
    private void refreshList() {
        listSong = getAllSong(this);
        adapter = new ListRingtonesAdapter(this, R.layout.main_row_rtl, listSong, false, this, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Setting defaults through RingtoneManager needs system-settings write access,
                // which is not a runtime permission. The snackbar's OK opens
                // ACTION_MANAGE_WRITE_SETTINGS for this app, and the refresh in onResume on return
                // picks up the change.
                if (!Settings.System.canWrite(getApplicationContext())) {
                    Snackbar.make(listView, getString(R.string.last_permission), Snackbar.LENGTH_INDEFINITE)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package: URI limits the settings screen to this app.
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }).show();
                } else {
                    adapter = new ListRingtonesAdapter(this, R.layout.main_row_rtl, listSong, false, this, true);
                }
            }

        } else {
            adapter = new ListRingtonesAdapter(this, R.layout.main_row_rtl, listSong, false, this, true);
        }

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both entries open a URL string resource with ACTION_VIEW. They first check that some
        // activity can handle it, so startActivity does not throw ActivityNotFoundException;
        // otherwise an error toast shows.
        switch (item.getItemId()) {
            case R.id.action_action_other_apps:

                Intent intentApps = new Intent(Intent.ACTION_VIEW);
                String appsUrl = getString(R.string.other_app);
                intentApps.setData(Uri.parse(appsUrl));
                PackageManager pmApps = this.getPackageManager();
                if (pmApps.queryIntentActivities(intentApps, 0).size() > 0) {
                    startActivity(intentApps);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_about:

                Intent intentAbout = new Intent(Intent.ACTION_VIEW);
                String appUrl = getString(R.string.package_app);
                intentAbout.setData(Uri.parse(appUrl));
                PackageManager pm = this.getPackageManager();
                if (pm.queryIntentActivities(intentAbout, 0).size() > 0) {
                    startActivity(intentAbout);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * The first press loads the back-press interstitial and stays; the ad shows only if it loads.
     * The second press finishes through the superclass.
     */
    public void onBackPressed() {

        if (!mIsButtonPressed) {
            mIsButtonPressed = true;
            loadInterstitialAd();
        } else {
            super.onBackPressed();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the shared clip when the activity leaves view. onResume then rebuilds the list
        // from fresh SongInfo objects, so no row shows as playing.
        if (mp.isPlaying()) {
            mp.stop();
        }


    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on return from the write-settings screen, so newly granted access shows the
        // buttons without a restart.
        refreshList();

    }


    /**
     * A new interstitial object is made on each call. This activity is its listener, and
     * onAdLoaded shows it as soon as loading ends.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
        // Set the adListener
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd();

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    /**
     * Load failures are ignored: no ad appears and the activity stays open until the next back
     * press.
     */
    @Override
    public void onError(Ad ad, AdError adError) {


    }

    @Override
    public void onAdLoaded(Ad ad) {

        // Shows the ad once loaded. Only the back-press interstitial uses this listener, so
        // interstitialAd is the one that loaded.
        interstitialAd.show();


    }

    @Override
    public void onAdClicked(Ad ad) {


    }


    /**
     * Binds each SongInfo to a row with play, loop and three set-default buttons. The click
     * handlers keep playback state in step in two places: the playing flag on each SongInfo, read
     * on bind to choose the icon, and the icons of the holders collected in listHolder.
     */
    public class ListRingtonesAdapter extends ArrayAdapter<SongInfo> {

        private ArrayList<SongInfo> items;
        private Context context;
        private boolean inRingtones = false;
        /**
         * Holders seen so far, used to reset the icons on every row when a clip starts, stops or
         * finishes.
         */
        private ArrayList<ViewHolder> listHolder = new ArrayList<>();
        private int curPosition = 0;
        private Activity activity;
        /**
         * When false, the three set-default buttons are hidden when a row is inflated.
         */
        private boolean itsOk = false;

        public ListRingtonesAdapter(Context context, int textViewResourceId, ArrayList<SongInfo> items, boolean inRingtones, Activity activity, boolean itsOk) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.activity = activity;
            this.items = items;
            this.inRingtones = inRingtones;
            this.itsOk = itsOk;
            // A new adapter starts with no row shown as playing, so any sound still running is
            // stopped to match.
            if (mp.isPlaying()) mp.stop();

        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflation and holder lookup happen only for a new row. A recycled view keeps its
            // holder and its button visibility, and only its data and listeners are rebound below.
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The useRTL resource picks which of the two row layouts is inflated.
                if (getContext().getResources().getBoolean(R.bool.useRTL))
                    v = vi.inflate(R.layout.main_row_rtl, null);
                else
                    v = vi.inflate(R.layout.main_row_ltl, null);

                final ViewHolder holder = new ViewHolder();

                holder.txtName = v.findViewById(R.id.txtSongName);
                holder.btnPlayPause = v.findViewById(R.id.btnPlayPause);
                holder.btnPlayRepeat = v.findViewById(R.id.btnPlayRepeat);
                holder.btnDefaultNotification = v.findViewById(R.id.btnDefaultSMS);
                holder.btnDefaultAlarm = v.findViewById(R.id.btnDefaultAlarm);
                holder.btnDefaultRingtone = v.findViewById(R.id.btnDefaultRingtone);

                if (!itsOk) {

                    holder.btnDefaultNotification.setVisibility(View.GONE);
                    holder.btnDefaultAlarm.setVisibility(View.GONE);
                    holder.btnDefaultRingtone.setVisibility(View.GONE);
                }

                v.setTag(holder);
            }

            // The listeners capture this position and item and are replaced on each bind, so a
            // recycled row acts on its current item.
            final SongInfo item = items.get(position);
            if (item != null) {
                final ViewHolder holder = (ViewHolder) v.getTag();
                holder.txtName.setText(item.getName());

                // The icon comes from the item's flag, so a row scrolled back into view shows
                // pause if its clip is still the one playing.
                if (item.isPlaying()) {
                    holder.btnPlayPause.setImageResource(R.drawable.ic_pause_24dp);
                } else {
                    holder.btnPlayPause.setImageResource(R.drawable.ic_play_arrow_24dp);
                }


                // Each set-default button asks for confirmation in an indefinite snackbar. Only
                // the snackbar's OK action calls setRingtone, and a toast appears only when that
                // returns true.
                holder.btnDefaultRingtone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Snackbar.make(holder.btnDefaultRingtone, context.getString(R.string.messageDefaultRingtone), Snackbar.LENGTH_INDEFINITE).setAction(context.getString(R.string.ok), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (setRingtone(item, true, false, false, false))
                                    Toast.makeText(context, context.getString(R.string.default_ringtone_set_successfully), Toast.LENGTH_LONG).show();
                            }
                        }).show();

                    }
                });

                holder.btnDefaultAlarm.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Snackbar.make(holder.btnDefaultAlarm, context.getString(R.string.messageDefaultAlarm), Snackbar.LENGTH_INDEFINITE).setAction(context.getString(R.string.ok), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (setRingtone(item, false, true, false, false))
                                    Toast.makeText(context, context.getString(R.string.default_alarm_set_successfully), Toast.LENGTH_LONG).show();
                            }
                        }).show();

                    }
                });

                holder.btnDefaultNotification.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Snackbar.make(holder.btnDefaultNotification, context.getString(R.string.messageDefaultNotification), Snackbar.LENGTH_INDEFINITE).setAction(context.getString(R.string.ok), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (setRingtone(item, false, false, false, true))
                                    Toast.makeText(context, context.getString(R.string.default_notification_set_successfully), Toast.LENGTH_LONG).show();
                            }
                        }).show();

                    }
                });


                holder.btnPlayPause.setOnClickListener(new OnClickListener() {
                    // Toggles this row's clip. It stops any sound, clears the other items' flags
                    // and resets every play icon. If this item was playing it stays stopped;
                    // otherwise it starts once and shows a pause icon. The loop icon on every row
                    // returns to its idle image, since a plain play ends loop mode.
                    public void play() {


                        // Stopping first means a tap on the playing row ends in silence rather
                        // than restarting the clip.
                        if (mp.isPlaying()) mp.stop();
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i) != item) items.get(i).setPlaying(false);
                        }
                        for (int i = 0; i < listHolder.size(); i++) {
                            listHolder.get(i).btnPlayPause.setImageResource(R.drawable.ic_play_arrow_24dp);
                        }
                        if (item.isPlaying()) {

                            holder.btnPlayPause.setImageResource(R.drawable.ic_play_arrow_24dp);
                            item.setPlaying(false);
                            items.get(position).setPlaying(false);
                            if (mp.isPlaying()) mp.stop();
                        } else {
                            curPosition = position;

                            playAudio(context, item.getAudioResource());
                            holder.btnPlayPause.setImageResource(R.drawable.ic_pause_24dp);
                            item.setPlaying(true);
                            items.get(position).setPlaying(true);
                        }

                        holder.btnPlayRepeat.setImageResource(R.drawable.ic_loop_24dp);

                        for (ViewHolder object : listHolder) {

                            if (object != holder) {
                                object.btnPlayPause.setImageResource(R.drawable.ic_play_arrow_24dp);
                                object.btnPlayRepeat.setImageResource(R.drawable.ic_loop_24dp);
                            }
                        }
                    }

                    @Override
                    public void onClick(View v) {

                        // On a tap where the counter is a multiple of repeat_interstitiel, an ad
                        // loads instead of playback, so that tap starts no clip. With
                        // repeat_interstitiel 3, taps 1, 4 and 7 load an ad and the others play.
                        // The value must not be zero, since it is a divisor.
                        if (incPub % getResources().getInteger(R.integer.repeat_interstitiel) == 0) {
                            loadInterstitialAdmob();
                        } else {
                            play();
                        }
                        incPub++;
                    }
                });

                // Loop toggle. It follows the same reset pattern as play, but the clip repeats and
                // this row's loop icon becomes stop while it runs. Other rows have both icons
                // reset in the loop below.
                holder.btnPlayRepeat.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (mp.isPlaying()) mp.stop();
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i) != item) items.get(i).setPlaying(false);
                        }
                        for (int i = 0; i < listHolder.size(); i++) {
                            listHolder.get(i).btnPlayRepeat.setImageResource(R.drawable.ic_loop_24dp);
                        }
                        if (item.isPlaying()) {

                            holder.btnPlayRepeat.setImageResource(R.drawable.ic_loop_24dp);
                            item.setPlaying(false);
                            items.get(position).setPlaying(false);
                            if (mp.isPlaying()) mp.stop();
                        } else {
                            curPosition = position;

                            playAudio(context, item.getAudioResource());
                            // Set after playAudio, which turns looping off on each new player. A
                            // looping player does not report completion, so the stop icon stays
                            // until another tap.
                            mp.setLooping(true);
                            holder.btnPlayRepeat.setImageResource(R.drawable.ic_stop_24dp);
                            item.setPlaying(true);
                            items.get(position).setPlaying(true);
                        }

                        holder.btnPlayPause.setImageResource(R.drawable.ic_play_arrow_24dp);

                        for (ViewHolder object : listHolder) {

                            if (object != holder) {
                                object.btnPlayRepeat.setImageResource(R.drawable.ic_loop_24dp);
                                object.btnPlayPause.setImageResource(R.drawable.ic_play_arrow_24dp);
                            }
                        }


                    }
                });

                // Appended on every bind, not only on inflation, so a recycled row adds its holder
                // again; duplicate entries only repeat the same icon reset.
                listHolder.add(holder);
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        curPosition = position;

                    }
                });


            }
            return v;
        }

        /**
         * Runs when a non-looping clip ends: clears every item's flag and shows the play icon on
         * every known row. Loop icons are left as they are.
         */
        private OnCompletionListener playCompletionListener = new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                int i;
                for (i = 0; i < items.size(); i++) {
                    items.get(i).setPlaying(false);
                }
                for (i = 0; i < listHolder.size(); i++) {
                    listHolder.get(i).btnPlayPause.setImageResource(R.drawable.ic_play_arrow_24dp);
                }
            }
        };

        /**
         * Creates the player from the raw resource id and starts from the beginning. The
         * completion listener is attached to each new instance, because listeners do not carry
         * over from the released one.
         */
        private void playAudio(Context context, int resId) {

            if (mp.isPlaying()) mp.stop();
            // The shared static player is replaced by a new instance for each play. Stopping first
            // keeps the previous sound from overlapping, and the old instance is released.
            mp.release();
            mp = MediaPlayer.create(context, resId);
            mp.setOnCompletionListener(playCompletionListener);
            mp.setLooping(false);
            mp.start();


        }


        /**
         * Copies the clip's raw resource into a folder for its kind on external storage, or into
         * the cache dir when storage is not mounted, then reads any MediaStore row for that path.
         * It merges that row's ringtone, alarm, notification and music flags with the requested
         * one, replaces the row, and makes the new row the system default for the requested type.
         * The only false return is a failed copy.
         */
        private boolean setRingtone(SongInfo item, boolean ringtone, boolean alarm, boolean music, boolean notification) {


            // The folder is the package name plus a suffix for the kind, e.g. a ringtone goes to
            // <package>_ringtones; with none of the three flags set, the bare package name is
            // used.
            String targetDirectory = getPackageName();
            if (ringtone) {
                targetDirectory += "_ringtones";
            } else if (alarm) {
                targetDirectory += "_alarms";
            } else if (notification) {
                targetDirectory += "_notifications";
            }

            File folder;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                folder = new File(Environment.getExternalStorageDirectory(), targetDirectory);
            else
                folder = getCacheDir();

            if (!folder.exists()) {
                folder.mkdirs();
            }
            File fileName = new File(folder, item.getFileName());
            // An existing file is reused as it is, so each clip is copied once per folder; the
            // MediaStore row is still rebuilt below.
            if (!fileName.exists()) {

                try {
                    fileName.createNewFile();
                } catch (IOException e) {

                    e.printStackTrace();
                }

                try (InputStream inputStream = context.getResources().openRawResource(item.getAudioResource());
                     OutputStream out = new FileOutputStream(fileName)) {
                    byte[] buf = new byte[1024];
                    int len;
                    // The raw resource is copied in 1 KB chunks. On a copy error the partial file
                    // is deleted and nothing is registered or set.
                    while ((len = inputStream.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } catch (Exception e) {
                    fileName.delete();
                    return false;
                }
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
            // Chooses the internal or external audio content URI from the path; the query, delete
            // and insert below all use it.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(fileName.getAbsolutePath());
            Cursor c;
            ContentResolver mediaStoreContentResolver = context.getContentResolver();
            String[] projectionIn = {MediaStore.MediaColumns.DATA,
                    MediaStore.Audio.Media.IS_RINGTONE,
                    MediaStore.Audio.Media.IS_ALARM,
                    MediaStore.Audio.Media.IS_MUSIC,
                    MediaStore.Audio.Media.IS_NOTIFICATION
            };
            String selection = MediaStore.MediaColumns.DATA
                    + " = ?";
            c = mediaStoreContentResolver.query(uri, projectionIn, selection,
                    new String[]{fileName.getAbsolutePath()}, null);
            String strRingtone = null;
            String strAlarm = null;
            String strNotifi = null;
            String strMusic = null;

            // If several rows match, the values of the last one win; with none, all four stay null
            // and no flags are merged.
            while (c.moveToNext()) {
                strRingtone = c.getString(c
                        .getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE));
                strAlarm = c.getString(c
                        .getColumnIndex(MediaStore.Audio.Media.IS_ALARM));
                strNotifi = c.getString(c
                        .getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION));
                strMusic = c.getString(c
                        .getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
            }
            c.close();

            // The type follows the requested flag, before flags from an existing row are merged in.
            // TYPE_ALL remains only when none of the three is requested.
            int type = RingtoneManager.TYPE_ALL;
            if (ringtone) {
                type = RingtoneManager.TYPE_RINGTONE;
            }

            if (alarm) {
                type = RingtoneManager.TYPE_ALARM;
            }
            if (notification) {
                type = RingtoneManager.TYPE_NOTIFICATION;
            }
            // Existing flags equal to "1" are added to the requested one, so setting an alarm on a
            // file already marked as a ringtone writes both flags. Example: alarm requested and
            // the row has IS_RINGTONE "1": ringtone becomes true and is written, while type stays
            // TYPE_ALARM.
            if (ringtone) {

                if (strAlarm != null && strAlarm.equals("1")) {
                    alarm = true;
                }
                if (strNotifi != null && strNotifi.equals("1")) {
                    notification = true;
                }
                if (strMusic != null && strMusic.equals("1")) {
                    music = true;
                }

            } else if (notification) {
                if (strAlarm != null && strAlarm.equals("1")) {
                    alarm = true;
                }
                if (strRingtone != null && strRingtone.equals("1")) {
                    ringtone = true;
                }
                if (strMusic != null && strMusic.equals("1")) {
                    music = true;
                }

            } else if (alarm) {

                if (strNotifi != null && strNotifi.equals("1")) {
                    notification = true;
                }
                if (strRingtone != null && strRingtone.equals("1")) {
                    ringtone = true;
                }
                if (strMusic != null && strMusic.equals("1")) {
                    music = true;
                }
            } else if (music) {

                if (strNotifi != null && strNotifi.equals("1")) {
                    notification = true;
                }
                if (strRingtone != null && strRingtone.equals("1")) {
                    ringtone = true;
                }
                if (strAlarm != null && strAlarm.equals("1")) {
                    alarm = true;
                }

            }

            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DATA, fileName.getAbsolutePath());
            cv.put(MediaStore.MediaColumns.TITLE, item.getName());
            cv.put(MediaStore.MediaColumns.SIZE, fileName.length());
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

            // Every true flag, requested or merged, is written to the row.
            if (ringtone) {
                cv.put(MediaStore.Audio.Media.IS_RINGTONE, ringtone);
            }
            if (notification) {
                cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, notification);
            }
            if (alarm) {
                cv.put(MediaStore.Audio.Media.IS_ALARM, alarm);
            }
            if (music) {
                cv.put(MediaStore.Audio.Media.IS_MUSIC, music);
            }
            // The old row for the path is deleted before the insert, so one row per path remains
            // and it carries the merged flags.
            context.getContentResolver().delete(uri,
                    MediaStore.MediaColumns.DATA
                            + " = ?",
                    new String[]{fileName.getAbsolutePath()});
            Uri newUri = context.getContentResolver()
                    .insert(uri, cv);
            // Points the chosen default at the new row. This needs the write-settings access that
            // itsOk checks for in refreshList.
            RingtoneManager.setActualDefaultRingtoneUri(context, type, newUri);
            return true;
        }

        /**
         * View references found once per inflated row and kept in the row's tag, so later binds
         * skip findViewById.
         */
        public class ViewHolder {
            private TextView txtName;
            private ImageView btnPlayPause;
            private ImageView btnPlayRepeat;
            private ImageView btnDefaultAlarm;
            private ImageView btnDefaultRingtone;
            private ImageView btnDefaultNotification;
        }

    }


    /**
     * Builds a fresh interstitial on each call and shows it once loaded. A failed load is ignored,
     * and in either case the tap that called this starts no playback.
     */
    private void loadInterstitialAdmob() {
        interstitialAdmob = new com.google.android.gms.ads.InterstitialAd(MainActivity.this);
        interstitialAdmob.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        interstitialAdmob.setAdListener(new AdListener() {
            public void onAdLoaded() {
                interstitialAdmob.show();
            }

            public void onAdFailedToLoad(int errorCode) {
            }

            public void onAdOpened() {
                super.onAdOpened();
            }

            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            public void onAdClosed() {
            }

        });

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAdmob.loadAd(adRequest);
    }

}
