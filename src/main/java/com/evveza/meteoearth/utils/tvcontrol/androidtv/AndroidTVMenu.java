/*
 * Runs the Android TV remote-control interface for the globe view. D-pad presses pan, zoom, nudge
 * the picker or scrub the timeline, and a set of popup menus cover layers, favorites, view
 * options, navigation mode and per-layer extras. Every popup is a MenuPopup shown centred on the
 * inherited view. Opening a submenu hides the view it came from and restores it on dismiss, so
 * menus appear to stack. Menu choices write straight into the shared earthView.settings object.
 * The current ViewMode decides what vertical presses do, and refreshTimeline and showModeMenuAsync
 * post their work through runOnUiThread before touching views.
 */
package com.evveza.meteoearth.utils.tvcontrol.androidtv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evveza.meteoearth.preferences.WeatherPreferences;
import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.MenuPopup;
import com.evveza.meteoearth.utils.tvcontrol.LayerAdapter;
import com.evveza.meteoearth.utils.tvcontrol.TvControlUtils;
import com.evveza.meteoearth.utils.tvcontrol.amazonfiretv.AmazonFireTVControl;
import com.evveza.meteoearth.utils.talnelio.AutoLocationProvider;
import com.evveza.meteoearth.views.ActionBar;
import com.evveza.meteoearth.views.QuickSettings;
import com.evveza.meteoearth.views.favoriteview.FavoriteView;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.ClimateLayers;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.Layers;
import com.mg.framework.talnelio.model.AltitudeUnits;
import com.mg.framework.talnelio.model.FavoriteList;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

/**
 * Extends TvControlUtils, whose activity, view, earthView, timeBar and barHeight fields are used
 * throughout; the move, refresh and showModeMenuAsync methods override its methods for remote
 * input.
 */
public class AndroidTVMenu extends TvControlUtils {

    /**
     * Seek bars in the quick-settings layout that showViewOptions gives the TV seek-bar
     * background; an id that is not present in the inflated layout is skipped.
     */
    private static final int[] seekBarIds = new int[] {
            R.id.countryBordersSeekBar,
            R.id.cityLightsSeekBar,
            R.id.playbackSpeedSeekBar,
            R.id.qualityLevelSeekBar
    };

    /**
     * Main menu popup, built on the first showMainMenu call and reused afterwards. showViewOptions
     * also reads its width, and it stays null until the main menu has been opened once.
     */
    private MenuPopup menuPopup;
    /**
     * List inside the info panel, captured by toggleInfoPanel when the panel is added; while it is
     * set, moveUp and moveDown scroll it by 20 pixels per press.
     */
    private ListView menuList;

    /**
     * Selects what vertical D-pad presses do: Navigation pans the globe and Zoom scales it. Each
     * constant resolves its label through the application instance when the enum is first
     * initialized, so MeteoEarthApplication must already exist at that point.
     */
    private enum ViewMode {
        /**
         * Display names are localized strings looked up once, so a later locale change does not
         * update them.
         */
        Navigation(MeteoEarthApplication.getInstance().getResources().getString(R.string.navigation), R.drawable.tv_navigate),
        Zoom(MeteoEarthApplication.getInstance().getResources().getString(R.string.zoom), R.drawable.tv_zoom);

        private String displayName;
        private int iconId;

        /**
         * Stores the localized label and the drawable id for the constant.
         */
        ViewMode(String displayName, int iconId)
        {
            this.displayName = displayName;
            this.iconId = iconId;
        }

        /** Returns the short name shown in the mode label */
        public String toShortString()
        {
            return displayName;
        }

        /**
         * Appends the localized mode word after a space; this longer form is used for the
         * mode-menu rows and the confirmation toast.
         */
        @Override
        public String toString()
        {
            return displayName + " " + MeteoEarthApplication.getInstance().getResources().getString(R.string.mode);
        }
    }

    /**
     * Maps main menu rows to actions. A row's position is the only link between getMainMenuItems
     * and the case numbers in dispatchMenuItem, so the two must change together.
     */
    private static final class MenuActions
    {
        public static String getMainMenuTitle(AndroidTVMenu dispatcher)
        {
            return dispatcher.activity.getString(R.string.main_menu);
        }

        /**
         * The view passed in is the main menu's content view, which each popup submenu hides while
         * it is open; a position outside 0 to 4 does nothing.
         */
        public static void dispatchMenuItem(AndroidTVMenu dispatcher, int position, View view)
        {
            switch(position) {
                case 0:
                    dispatcher.showLayersMenu(view);
                    break;
                case 1:
                    dispatcher.showFavoritesMenu(view);
                    break;
                case 2:
                    dispatcher.showViewOptions(view);
                    break;
                case 3:
                    // Edit favorites and preferences start activities rather than popups, so the
                    // main menu content is not hidden for them.
                    dispatcher.openEditFavorites();
                    break;
                case 4:
                    dispatcher.openPreferences();
                    break;
            }
        }

        /**
         * Row labels in display order; the index of each entry is its case number in
         * dispatchMenuItem, for example index 2 opens the view options.
         */
        public static String[] getMainMenuItems(AndroidTVMenu dispatcher)
        {
            return new String[] {
                    dispatcher.activity.getString(R.string.select_layer),
                    dispatcher.activity.getString(R.string.select_favorite),
                    dispatcher.activity.getString(R.string.view_options),
                    dispatcher.activity.getString(R.string.edit_favorits),
                    dispatcher.activity.getString(R.string.mainview_settings),
            };
        }
    }

    /**
     * Builds the main menu once and caches it in menuPopup, then shows it centred on view. Later
     * calls skip the setup and reshow the same popup with the adapter and listener attached on the
     * first build.
     */
    private void showMainMenu()
    {
        if(menuPopup == null) {
            menuPopup = new MenuPopup(activity.getApplicationContext(), R.layout.tv_listmenu,
                    earthView.settings, R.anim.fade_in);

            final View contentView = menuPopup.getContentView();
            if(contentView != null) {
                TextView category = (TextView)contentView.findViewById(R.id.category);
                if(category != null) {
                    category.setText(MenuActions.getMainMenuTitle(this));
                }

                ListView list = (ListView) contentView.findViewById(R.id.list);
                if(list != null) {
                    // The listener passes the popup's content view rather than the clicked row, so
                    // the whole menu is hidden while the chosen submenu is open.
                    list.setAdapter(new ArrayAdapter<>(activity.getApplicationContext(),
                            android.R.layout.simple_list_item_1,
                            MenuActions.getMainMenuItems(this)));
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            MenuActions.dispatchMenuItem(AndroidTVMenu.this, position, contentView);
                        }
                    });
                }
            }
        }
        // Runs outside the null check, so every call shows the popup, whether it was just built or
        // cached.
        menuPopup.showAtAnchor(view, Gravity.CENTER);
    }

    /**
     * Starts from the application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is
     * needed for startActivity to launch from it.
     */
    private void openPreferences()
    {
        Intent intent = new Intent(activity.getApplicationContext(), WeatherPreferences.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(intent);
    }

    /**
     * Same launch pattern as openPreferences, for the TV favorites editor.
     */
    private void openEditFavorites()
    {
        Intent intent = new Intent(activity.getApplicationContext(), AndroidTVEditFavoritesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(intent);
    }

    /**
     * Looks up the info panel by R.id.info inside MainActivity's content container. A null result
     * means no panel is attached, which toggleInfoPanel and the info switch both rely on.
     */
    private View getInfoView()
    {
        if(activity instanceof MainActivity) {
            ViewGroup infoContainer = ((MainActivity)activity).getContentContainer();
            if (infoContainer != null) {
                return infoContainer.findViewById(R.id.info);
            }
        }
        return null;
    }

    /**
     * Builds a fresh popup on every call, listing each ViewMode and then one entry that leads back
     * to the main menu. With the two modes the list has three rows: 0 Navigation, 1 Zoom, 2 main
     * menu.
     */
    private void showModeMenu()
    {
        final MenuPopup popup = new MenuPopup(activity.getApplicationContext(), R.layout.tv_listmenu, earthView.settings, R.anim.fade_in);

        View contentView = popup.getContentView();
        if (contentView != null) {
            TextView category = (TextView) contentView.findViewById(R.id.category);
            if (category != null) {
                category.setText(activity.getResources().getString(R.string.mode) + " " +
                        activity.getResources().getString(R.string.selection));
            }

            ListView list = (ListView) contentView.findViewById(R.id.list);
            if(list != null){
                // One slot beyond ViewMode.values() is reserved for the main-menu entry.
                String[] modeItems = new String[ViewMode.values().length + 1];
                for(int i = 0; i < ViewMode.values().length; ++i)
                {
                    modeItems[i] = ViewMode.values()[i].toString();
                }

                // the last entry leads back to the main menu
                modeItems[ViewMode.values().length] = MenuActions.getMainMenuTitle(this);

                list.setAdapter(new ArrayAdapter<>(activity.getApplicationContext(), android.R.layout.simple_list_item_1, modeItems));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows before the last one switch mode, update the on-screen label and
                        // confirm with a toast; the last row opens the main menu. In both cases
                        // the mode popup is closed afterwards.
                        if(position < modeItems.length)
                        {
                            // Example: position 1 is below 2, so mode becomes Zoom; position 2
                            // falls to the else branch and reopens the main menu.
                            if(position < modeItems.length - 1) {
                                mode = ViewMode.values()[position];
                                updateModeLabel();
                                Toast.makeText(activity.getApplication(), mode.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                showMainMenu();
                            }

                            popup.close();
                        }
                    }
                });
            }
        }

        popup.showAtAnchor(view, Gravity.CENTER);
    }

    /**
     * True only when the system UI mode is television and AmazonFireTVControl does not report a
     * Fire TV device. A missing UiModeManager gives false.
     */
    public static boolean isTvDevice() {
        UiModeManager manager = (UiModeManager)MeteoEarthApplication.getInstance().getSystemService(Context.UI_MODE_SERVICE);
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION &&
                !AmazonFireTVControl.isAmazonFireTV();
    }

    /**
     * Current remote mode; it starts as Navigation and changes only through the mode menu.
     */
    private ViewMode mode = ViewMode.Navigation;

    /**
     * Field initializers such as mode run right after super returns, so refreshModeInfo here
     * already sees Navigation when it writes the label.
     */
    public AndroidTVMenu(Activity parentActivity, View view)
    {
        super(parentActivity, view);
        refreshModeInfo();
    }

    /**
     * Writes the mode's short label into the R.id.mode text view found under view, if there is
     * one.
     */
    private void updateModeLabel()
    {
        TextView label = (TextView)view.findViewById(R.id.mode);
        if(label != null)
        {
            label.setText(mode.toShortString());
        }
    }

    /**
     * Hides the anchor while the popup is open and makes it visible again from the dismiss
     * listener. With a null anchor or popup nothing changes.
     */
    private void hideUntilDismissed(final View anchor, MenuPopup popup)
    {
        if(anchor != null && popup != null) {
            anchor.setVisibility(View.INVISIBLE);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Lists favorites from the Settings singleton; with no settings or no favorite list nothing is
     * shown. Rows whose location is an AutoLocationProvider get the localized my-location text and
     * a colon before the name.
     */
    private void showFavoritesMenu(View anchor)
    {
        final Settings settings = Settings.getInstance();
        if(settings != null) {
            final FavoriteList favorites = settings.getFavorites();
            if (favorites != null) {
                String[] favoriteItems = new String[favorites.size()];
                for (int i = 0; i < favorites.size(); ++i) {

                    String prefix = "";
                    if (favorites.getLocationAt(i) instanceof AutoLocationProvider) {
                        prefix = activity.getResources().getString(R.string.myLocation) + ": ";
                    }

                    // Row i is built from getLocationAt(i), so a clicked position maps straight
                    // back to the same favorite in the listener below.
                    favoriteItems[i] = prefix + favorites.getLocationAt(i).getName();
                }

                // A new popup is built per call, so the list always reflects the favorites at the
                // moment the menu opens.
                final MenuPopup popup = new MenuPopup(activity.getApplicationContext(), R.layout.tv_listmenu, earthView.settings, R.anim.fade_in);

                if (anchor != null) {
                    anchor.setVisibility(View.INVISIBLE);
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            anchor.setVisibility(View.VISIBLE);
                        }
                    });
                }

                View contentView = popup.getContentView();
                if (contentView != null) {
                    TextView category = (TextView)contentView.findViewById(R.id.category);
                    if(category != null) {
                        category.setText(activity.getResources().getString(R.string.search_favorites));
                    }

                    ListView list = (ListView)contentView.findViewById(R.id.list);
                    if(list != null) {
                        list.setAdapter(new ArrayAdapter<>(activity.getApplicationContext(), android.R.layout.simple_list_item_1, favoriteItems));
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Centres the globe on the chosen location and selects the same
                                // position in the action bar's FavoriteView, so both show the same
                                // favorite.
                                Location location = favorites.getLocationAt(position);
                                earthView.settings.centerOnLocation(location);

                                if(activity instanceof MainActivity) {
                                    ActionBar actionBar = ((MainActivity)activity).getMainActionBar();
                                    if(actionBar != null) {
                                        FavoriteView favoriteView = (FavoriteView)actionBar.findViewById(R.id.favoriteView);
                                        if(favoriteView != null) {
                                            favoriteView.setSelection(position);
                                        }
                                    }
                                }

                                popup.close();
                            }
                        });
                    }
                }

                hideUntilDismissed(anchor, popup);
                popup.showAtAnchor(view, Gravity.CENTER);
            }
        }
    }

    /**
     * Lists either Layers or ClimateLayers depending on the climate flag at the moment the popup
     * opens. isClimate and both arrays are captured then and used by the key listener, so toggling
     * climate view later does not change what this list edits.
     */
    private void showLayersMenu(View anchor)
    {
        final boolean isClimate = earthView.settings.isClimateView();
        final Layers[] layers = getLayers();
        final ClimateLayers[] climateLayers = getClimateLayers();
        final MenuPopup popup = new MenuPopup(activity.getApplicationContext(), R.layout.tv_listmenu, earthView.settings, R.anim.fade_in);

        final View contentView = popup.getContentView();
        if(contentView != null) {
            TextView category = (TextView)contentView.findViewById(R.id.category);
            if(category != null) {
                category.setText(activity.getResources().getString(R.string.layer));
            }

            ListView list = (ListView)contentView.findViewById(R.id.list);
            if(list != null) {
                // The same LayerAdapter type is given whichever array applies, together with the
                // settings it reads active states from.
                final LayerAdapter adapter = !isClimate ? new LayerAdapter(activity.getApplicationContext(), layers, earthView.settings) :
                        new LayerAdapter(activity.getApplicationContext(), climateLayers, earthView.settings);

                list.setAdapter(adapter);
                // Works on key events on the list and the selected row, not on item clicks. It
                // assumes the adapter shows items in the same order as the captured array, so
                // selectedPos indexes both.
                list.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if(v instanceof ListView) {
                            int selectedPos = ((ListView) v).getSelectedItemPosition();
                            // Only the key-down half is acted on, so one press toggles once.
                            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                                if(!isClimate) {
                                    // Toggles by writing the inverse of the current active state,
                                    // for example an active layer becomes inactive.
                                    earthView.settings.setLayerActive( layers[selectedPos],
                                            !earthView.settings.isLayerActive(layers[selectedPos]) );
                                } else {
                                    earthView.settings.setClimateLayerActive(climateLayers[selectedPos],
                                            !earthView.settings.isClimateLayerActive((climateLayers[selectedPos])) );
                                }
                                // Redraws the rows so each row's active marker follows the toggled
                                // setting.
                                adapter.notifyDataSetChanged();
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                                // Only items accepted by isSupportedLayer open an options popup,
                                // but the right press is consumed either way.
                                Object item = adapter.getItem(selectedPos);
                                if(isSupportedLayer(item)) {
                                    showLayerOptions(item, contentView);
                                }
                                return true;
                            }
                        }

                        // Other keys and key-up events return false and fall through to the list's
                        // default handling, such as moving the selection.
                        return false;
                    }
                });
            }
        }

        hideUntilDismissed(anchor, popup);
        popup.showAtAnchor(view, Gravity.CENTER);
    }

    /**
     * Adds the temperature extension layout into the popup's content container; its radio pair
     * reflects and sets isTemperatureOnWaterEnabled. Returns the container it was given, null
     * included.
     */
    private View inflateTemperatureOptions(View container)
    {
        if(container != null) {
            View inflated = inflateOptionsLayout(container, R.layout.tv_layerextension_temp_menu);
            if(inflated != null) {
                RadioGroup radioGroup = (RadioGroup) inflated.findViewById(R.id.layerextension_temp_group);
                RadioButton maskedActive = (RadioButton) inflated.findViewById(R.id.layerextension_temp_masked_active);
                RadioButton maskedInactive = (RadioButton) inflated.findViewById(R.id.layerextension_temp_masked_inactive);

                if (maskedActive != null && maskedInactive != null && radioGroup != null) {
                    // The initial check is set before the listener is attached, so seeding the
                    // radio state does not write back to the settings.
                    if (earthView.settings.isTemperatureOnWaterEnabled) {
                        maskedActive.setChecked(true);
                    } else {
                        maskedInactive.setChecked(true);
                    }

                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            switch (i) {
                                case R.id.layerextension_temp_masked_active:
                                    earthView.settings.isTemperatureOnWaterEnabled = true;
                                    break;
                                case R.id.layerextension_temp_masked_inactive:
                                    earthView.settings.isTemperatureOnWaterEnabled = false;
                                    break;
                            }
                        }
                    });
                }
            }
        }

        return container;
    }

    /**
     * Adds wind options: two coloration checkboxes kept mutually exclusive, and a height seek bar
     * mapped onto settings.heightLevel. Each change needs a premium Settings; otherwise the
     * control is reverted or held and a premium info dialog is shown.
     */
    private View inflateWindOptions(View container)
    {
        if(container != null) {
            View inflated = inflateOptionsLayout(container, R.layout.tv_layerextension_wind_menu);
            if(inflated != null) {
                final CheckBox windSpeedCheckbox = (CheckBox) inflated.findViewById(R.id.layerextension_wind_speed);
                final CheckBox windTempCheckbox = (CheckBox) inflated.findViewById(R.id.layerextension_wind_temp);

                if (windSpeedCheckbox != null && windTempCheckbox != null) {
                    windSpeedCheckbox.setChecked(earthView.settings.isWindSpeedColorationEnabled);
                    windTempCheckbox.setChecked(earthView.settings.isWindTemperatureColorationEnabled);

                    windSpeedCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isPressed) {
                            if (Settings.getInstance().isPremium()) {
                                earthView.settings.isWindSpeedColorationEnabled = isPressed;
                                // Turning speed coloration on forces temperature coloration off,
                                // and the other checkbox is then synced to the settings value.
                                // Turning it off leaves temperature coloration as it was.
                                if (isPressed)
                                    earthView.settings.isWindTemperatureColorationEnabled = false;
                                windTempCheckbox.setChecked(earthView.settings.isWindTemperatureColorationEnabled);
                            } else {
                                if (activity != null) {
                                    // For non-premium users the box is flipped back to its
                                    // previous state before the premium dialog appears.
                                    compoundButton.setChecked(!isPressed);
                                    showInfoDialog(activity, activity.getString(R.string.meteoearth_premium_title), activity.getString(R.string.meteoearth_premium_feature_use));
                                }
                            }
                        }
                    });

                    windTempCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isPressed) {
                            if (Settings.getInstance().isPremium()) {
                                earthView.settings.isWindTemperatureColorationEnabled = isPressed;

                                // Mirror of the speed handler: temperature coloration on forces
                                // speed coloration off.
                                if (isPressed)
                                    earthView.settings.isWindSpeedColorationEnabled = false;

                                windSpeedCheckbox.setChecked(earthView.settings.isWindSpeedColorationEnabled);
                            } else {
                                if (activity != null) {
                                    compoundButton.setChecked(!isPressed);
                                    showInfoDialog(activity, activity.getString(R.string.meteoearth_premium_title), activity.getString(R.string.meteoearth_premium_feature_use));
                                }
                            }
                        }
                    });
                }

                // The bar and its label are only set up when both exist in the layout.
                final SeekBar heightSeekBar = (SeekBar) inflated.findViewById(R.id.layerextension_wind_HightSeekBar);
                final TextView heightLabel = (TextView) inflated.findViewById(R.id.layerextension_windHight_height_label);
                if (heightSeekBar != null && heightLabel != null) {
                    updateAltitudeLabel(heightLabel);
                    heightSeekBar.setBackgroundResource(R.drawable.amazon_seekbar_bg);
                    // Progress is heightLevel scaled to the bar: a heightLevel of 0.25 on a max of
                    // 1000 gives 250.
                    heightSeekBar.setProgress(Math.round(earthView.settings.heightLevel * heightSeekBar.getMax()));
                    // The division is integer before rounding, so one D-pad press moves max/50: a
                    // max of 1000 gives steps of 20, about 50 presses end to end.
                    final int step = Math.round(heightSeekBar.getMax() / 50);

                    // D-pad left and right are handled here so each press moves one step. Both are
                    // consumed even for non-premium users, who get the dialog instead of a change.
                    heightSeekBar.setOnKeyListener((new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            boolean handled = false;
                            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (Settings.getInstance().isPremium()) {
                                    heightSeekBar.setProgress(heightSeekBar.getProgress() - step);
                                } else {
                                    showInfoDialog(activity, activity.getString(R.string.meteoearth_premium_title), activity.getString(R.string.meteoearth_premium_feature_use));
                                }
                                handled = true;
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (Settings.getInstance().isPremium()) {
                                    heightSeekBar.setProgress(heightSeekBar.getProgress() + step);
                                } else {
                                    showInfoDialog(activity, activity.getString(R.string.meteoearth_premium_title), activity.getString(R.string.meteoearth_premium_feature_use));
                                }
                                handled = true;
                            }

                            return handled;
                        }
                    }));

                    heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Non-premium users are held at 0: any other progress is reset before
                            // the height level is read back from the bar below, so the stored
                            // level becomes 0.
                            if (!Settings.getInstance().isPremium()) {
                                if(progress != 0) {   // reset if not in premium mode
                                    seekBar.setProgress(0);
                                }
                            }

                            // The height is progress over max, for example 250/1000 = 0.25.
                            // Without a MainActivity instance only earthView.settings is written;
                            // otherwise the earth view reached through settings.mainActivity and
                            // MainActivity's own settings both get the value.
                            if (MainActivity.getInstance() == null) {
                                earthView.settings.heightLevel = (float)heightSeekBar.getProgress() / (float)heightSeekBar.getMax();
                            } else {
                                earthView.settings.mainActivity.getEarthView().settings.heightLevel = (float)heightSeekBar.getProgress() / (float)heightSeekBar.getMax();
                                MainActivity.getInstance().settings.heightLevel = (float)heightSeekBar.getProgress() / (float)heightSeekBar.getMax();
                            }

                            // The label is recomputed from the newly stored heightLevel.
                            updateAltitudeLabel(heightLabel);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                }
            }
        }

        // Returns the container passed in, matching the other inflate helpers.
        return container;
    }

    /**
     * Adds cloud options. Four checkboxes are each seeded from one settings flag and write back to
     * it: high, medium and low cloud, and thunderstorm. A checkbox missing from the layout is
     * skipped.
     */
    private View inflateCloudOptions(View container)
    {
        if(container != null) {
            View inflated = inflateOptionsLayout(container, R.layout.tv_layerextension_cloud_menu);
            if(inflated != null) {
                CheckBox topCloud = (CheckBox) inflated.findViewById(R.id.layerextension_cloud_top);
                CheckBox midCloud = (CheckBox) inflated.findViewById(R.id.layerextension_cloud_mid);
                CheckBox lowCloud = (CheckBox) inflated.findViewById(R.id.layerextension_cloud_low);
                CheckBox light = (CheckBox) inflated.findViewById(R.id.layerextension_light);

                if (topCloud != null) {
                    topCloud.setChecked(earthView.settings.isHighCloudLayerEnabled);
                    topCloud.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isPressed) {
                            earthView.settings.isHighCloudLayerEnabled = isPressed;
                        }
                    });
                }

                if (midCloud != null) {
                    midCloud.setChecked(earthView.settings.isMediumCloudLayerEnabled);
                    midCloud.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isPressed) {
                            earthView.settings.isMediumCloudLayerEnabled = isPressed;
                        }
                    });
                }

                if (lowCloud != null) {
                    lowCloud.setChecked(earthView.settings.isLowCloudLayerEnabled);
                    lowCloud.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isPressed) {
                            earthView.settings.isLowCloudLayerEnabled = isPressed;
                        }
                    });
                }

                if (light != null) {
                    light.setChecked(earthView.settings.isThunderStormEnabled);
                    light.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isPressed) {
                            earthView.settings.isThunderStormEnabled = isPressed;
                        }
                    });
                }
            }
        }

        return container;
    }

    /**
     * Adds climate temperature options: a water-mask radio pair bound to
     * isTemperatureOnWaterEnabled, and a min/max pair bound to the air temperature type.
     */
    private View inflateClimateTempOptions(View container)
    {
        if(container != null) {
            View inflated = inflateOptionsLayout(container, R.layout.tv_layerextension_climate_temp_menu);
            if(inflated != null) {
                RadioGroup radioGroup = (RadioGroup) inflated.findViewById(R.id.layerextension_temp_masked_group);
                RadioButton maskedActive
                        = (RadioButton) inflated.findViewById(R.id.layerextension_climate_temp_masked_active);
                RadioButton maskedInactive
                        = (RadioButton) inflated.findViewById(R.id.layerextension_climate_temp_masked_inactive);

                if (maskedActive != null && maskedInactive != null && radioGroup != null) {
                    if (earthView.settings.isTemperatureOnWaterEnabled) {
                        maskedActive.setChecked(true);
                    } else {
                        maskedInactive.setChecked(true);
                    }

                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            switch (i) {
                                case R.id.layerextension_climate_temp_masked_active:
                                    earthView.settings.isTemperatureOnWaterEnabled = true;
                                    break;
                                case R.id.layerextension_climate_temp_masked_inactive:
                                    earthView.settings.isTemperatureOnWaterEnabled = false;
                                    break;
                            }
                        }
                    });
                }

                // The min/max group is wired independently of the mask group, so either can be
                // absent from the layout without affecting the other.
                final RadioGroup minMaxTempGroup = (RadioGroup) inflated.findViewById(R.id.layerextension_temp_min_max_group);
                final RadioButton maxTempButton = (RadioButton) inflated.findViewById(R.id.layerextension_temp_max);
                final RadioButton minTempButton = (RadioButton) inflated.findViewById(R.id.layerextension_temp_min);
                if (minTempButton != null && maxTempButton != null && minMaxTempGroup != null) {
                    // Any type other than Max shows the Min button as checked.
                    if (earthView.settings.getAirTemperatureType() == EarthViewState.AirTemperatureType.Max) {
                        maxTempButton.setChecked(true);
                    } else {
                        minTempButton.setChecked(true);
                    }

                    minMaxTempGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            switch (i) {
                                case R.id.layerextension_temp_max:
                                    earthView.settings.setAirTemperatureType(EarthViewState.AirTemperatureType.Max);
                                    break;
                                case R.id.layerextension_temp_min:
                                    earthView.settings.setAirTemperatureType(EarthViewState.AirTemperatureType.Min);
                                    break;
                            }
                        }
                    });
                }
            }
        }

        return container;
    }

    /**
     * Adds climate precipitation options. Its masked radio pair reads and writes the same
     * isTemperatureOnWaterEnabled flag as the temperature menus, and a second pair chooses between
     * number of days and amount.
     */
    private View inflateClimatePrecOptions(View container)
    {
        if(container != null) {
            View inflated = inflateOptionsLayout(container, R.layout.tv_layerextension_climate_prec_menu);
            if(inflated != null) {
                RadioGroup radioGroup = (RadioGroup) inflated.findViewById(R.id.layerextension_prec_masked_group);
                RadioButton maskedActive
                        = (RadioButton) inflated.findViewById(R.id.layerextension_climate_prec_masked_active);
                RadioButton maskedInactive
                        = (RadioButton) inflated.findViewById(R.id.layerextension_climate_prec_masked_inactive);

                if (maskedActive != null && maskedInactive != null && radioGroup != null) {
                    if (earthView.settings.isTemperatureOnWaterEnabled) {
                        maskedActive.setChecked(true);
                    } else {
                        maskedInactive.setChecked(true);
                    }

                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            switch (i) {
                                case R.id.layerextension_climate_prec_masked_active:
                                    earthView.settings.isTemperatureOnWaterEnabled = true;
                                    break;
                                case R.id.layerextension_climate_prec_masked_inactive:
                                    earthView.settings.isTemperatureOnWaterEnabled = false;
                                    break;
                            }
                        }
                    });
                }

                final RadioGroup precipGroup = (RadioGroup) inflated.findViewById(R.id.layerextension_prec_group);
                final RadioButton numDaysButton = (RadioButton) inflated.findViewById(R.id.layerextension_prec_days);
                final RadioButton amountButton = (RadioButton) inflated.findViewById(R.id.layerextension_prec_amount);
                if (numDaysButton != null && amountButton != null && precipGroup != null) {
                    // Any type other than NumDays shows the Amount button as checked.
                    if (earthView.settings.getPrecipitationType() == EarthViewState.PrecipitationType.NumDays) {
                        numDaysButton.setChecked(true);
                    } else {
                        amountButton.setChecked(true);
                    }

                    precipGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            switch (i) {
                                case R.id.layerextension_prec_days:
                                    earthView.settings.setPrecipitationType(EarthViewState.PrecipitationType.NumDays);
                                    break;
                                case R.id.layerextension_prec_amount:
                                    earthView.settings.setPrecipitationType(EarthViewState.PrecipitationType.Amount);
                                    break;
                            }
                        }
                    });
                }
            }
        }

        return container;
    }

    /**
     * Reuses the quick_settings layout in a TV popup. It hides controls the TV menu leaves out,
     * binds each remaining switch to its setting, styles the seek bars, and hands the popup and
     * settings to the QuickSettings root before showing it.
     */
    private void showViewOptions(View anchor)
    {
        MenuPopup popup = new MenuPopup(activity.getApplicationContext(), R.layout.quick_settings, earthView.settings, R.anim.fade_in);
        if(anchor != null) {
            anchor.setVisibility(View.INVISIBLE);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.setVisibility(View.VISIBLE);
                }
            });
        }

        View contentView = popup.getContentView();

        // use the main menu's width
        View container = contentView.findViewById(R.id.quickSettingsContainer);
        // The width is applied only once the main menu reports a positive width; otherwise the
        // layout keeps its own width.
        if(container != null && menuPopup != null && menuPopup.getWidth() > 0)
        {
            container.setLayoutParams(new FrameLayout.LayoutParams(menuPopup.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        // hide unneeded elements
        setViewVisibility(contentView.findViewById(R.id.combineLayersSwitch), View.GONE);
        setViewVisibility(contentView.findViewById(R.id.premium_line_divider), View.GONE);
        setViewVisibility(contentView.findViewById(R.id.moreButton), View.GONE);
        setViewVisibility(contentView.findViewById(R.id.secondScreen), View.GONE);

        TextView category = (TextView)contentView.findViewById(R.id.category);
        if(category != null) {
            category.setText(activity.getResources().getString(R.string.view_options));
            category.setVisibility(View.VISIBLE);
        }

        // The fullscreen switch is bound only when the activity is a MainActivity; it calls the
        // activity's fullscreen click handlers with a null view.
        final Switch fullScreenSwitch = (Switch)contentView.findViewById(R.id.fullScreenSwitch);
        if(fullScreenSwitch != null && activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) activity;
            fullScreenSwitch.setChecked(mainActivity.isFullScreen());
            fullScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        mainActivity.onFullscreenClick(null);
                    } else {
                        mainActivity.onCloseFullscreenClick(null);
                    }
                }
            });

            setViewVisibility(fullScreenSwitch, View.VISIBLE);
        }

        final Switch climateSwitch = (Switch)contentView.findViewById(R.id.climateSwitch);
        if(climateSwitch != null) {
            climateSwitch.setChecked(earthView.settings.isClimateView());
            climateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The new state is the inverse of the current climate flag, not the switch
                    // value; the analytics label reports the state after the toggle.
                    earthView.settings.setClimateView(!earthView.settings.isClimateView());
                    AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getInstance(), "main view", "toggle climate", earthView.settings.isClimateView() ? "ON" : "OFF");
                }
            });

            setViewVisibility(climateSwitch, View.VISIBLE);
        }

        final Switch pickerSwitch = (Switch)contentView.findViewById(R.id.pickerSwitch);
        if(pickerSwitch != null) {
            pickerSwitch.setChecked(earthView.picker.isActive());
            pickerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The switch value is not passed on; the picker is toggled and its new state
                    // tracked.
                    boolean active = earthView.togglePicker();
                    AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getInstance(), "main view", "toggle picker", active ? "ON" : "OFF");
                }
            });

            setViewVisibility(pickerSwitch, View.VISIBLE);
        }

        // The lighting and 3D switches pass their value straight to the settings and report the
        // resulting state as ON or OFF.
        final Switch lightSwitch = (Switch)contentView.findViewById(R.id.lightSwitch);
        if(lightSwitch != null) {
            lightSwitch.setChecked(earthView.settings.isLightingActive());
            lightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    earthView.settings.setLightingEnabled(isChecked);
                    AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getInstance(), "main view", "toggle daylight", earthView.settings.isLightingActive() ? "ON" : "OFF");
                }
            });

            setViewVisibility(lightSwitch, View.VISIBLE);
        }

        final Switch threeDSwitch = (Switch)contentView.findViewById(R.id.threeDSwitch);
        if(threeDSwitch != null) {
            threeDSwitch.setChecked(earthView.settings.is3DEnabled());
            threeDSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean is3D) {
                    earthView.settings.set3DEnabled(is3D);
                    AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getInstance(), "main view", "toggle 3d", earthView.settings.is3DEnabled() ? "ON" : "OFF");
                }
            });

            setViewVisibility(threeDSwitch, View.VISIBLE);
        }

        // Bound only for a MainActivity, since both the panel lookup and the panel itself come
        // from it.
        final Switch infoSwitch = (Switch)contentView.findViewById(R.id.info);
        if(infoSwitch != null && activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) activity;
            // Checked when an info panel is currently attached. Each change calls toggleInfoPanel,
            // which adds or removes the panel according to whether one is attached, not according
            // to isChecked.
            infoSwitch.setChecked(getInfoView() != null);
            infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    toggleInfoPanel(mainActivity.getInfoView());
                }
            });
            setViewVisibility(infoSwitch, View.VISIBLE);
        }

        for(int id : seekBarIds) {
            View seekBar = contentView.findViewById(id);
            if (seekBar != null) {
                seekBar.setBackgroundResource(R.drawable.amazon_seekbar_bg);
            }
        }

        // The layout's root must be a QuickSettings view for this cast; its panel and settings
        // fields are filled before the popup is shown.
        QuickSettings content = (QuickSettings)contentView;
        content.panel = popup;
        content.settings = earthView.settings;
        popup.showAtAnchor(view, Gravity.CENTER);
    }

    /**
     * Adds infoPanel to MainActivity's content container when no R.id.info view is there;
     * otherwise it slides out and removes the existing one. The panel passed in is used only for
     * adding, and removal always targets the view found by getInfoView.
     */
    @SuppressLint("NewApi")
    private void toggleInfoPanel(View infoPanel)
    {
        if(activity instanceof MainActivity) {
            final ViewGroup infoContainer = ((MainActivity)activity).getContentContainer();
            if (infoContainer != null) {
                final View oldView = getInfoView();

                if (oldView == null) {
                    // Kept invisible until layout and animation are set up, then shown as the
                    // slide-in starts.
                    infoPanel.setVisibility(View.INVISIBLE);
                    // Giving the panel R.id.info lets getInfoView find it on the next toggle,
                    // which is how this method tells adding from removing.
                    infoPanel.setId(R.id.info);
                    // Black at alpha 150 of 255, so the globe stays partly visible behind the
                    // panel.
                    infoPanel.setBackgroundColor(Color.argb(150, 0, 0, 0));
                    infoContainer.addView(infoPanel);

                    // The cast assumes the content container is a RelativeLayout, so addView gave
                    // the panel RelativeLayout params; the rules pin it to the top right at full
                    // height.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) infoPanel.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM);
                        infoPanel.setLayoutParams(layoutParams);
                    }

                    ((LinearLayout) infoPanel).setGravity(Gravity.CENTER);
                    // The panel must be a LinearLayout; its content is centred and offset from the
                    // top by the inherited barHeight.
                    infoPanel.setPadding(0, barHeight,0,0);

                    // The first child is stretched to the panel's height and, when it is a
                    // ListView, kept in menuList for D-pad scrolling.
                    View listView = ((ViewGroup) infoPanel).getChildAt(0);
                    LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams)listView.getLayoutParams();
                    if(listParams != null) {
                        listParams.height = ListView.LayoutParams.MATCH_PARENT;
                        listView.setLayoutParams(listParams);
                    }

                    if(listView instanceof ListView) {
                        menuList = (ListView)listView;
                    }

                    // Slides in from the right with acceleration and deceleration at the ends.
                    Animation animation = AnimationUtils.loadAnimation(infoPanel.getContext(), R.anim.slide_in_right);
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());

                    infoPanel.setVisibility(View.VISIBLE);
                    infoPanel.startAnimation(animation);
                } else {
                    // From JELLY_BEAN the view slides out and is removed through postOnAnimation,
                    // which runs on the next animation frame; on older versions it is removed at
                    // once without animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Animation animation = AnimationUtils.loadAnimation(oldView.getContext(), R.anim.slide_out_right);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());

                        oldView.setVisibility(View.INVISIBLE);
                        oldView.startAnimation(animation);

                        oldView.postOnAnimation(new Runnable() {
                            @Override
                            public void run() {
                                infoContainer.removeView(oldView);
                            }
                        });
                    } else {
                        oldView.setVisibility(View.INVISIBLE);
                        infoContainer.removeView(oldView);
                    }
                }
            }
        }
    }

    /**
     * Maps heightLevel 0 to 1 linearly onto an altitude range chosen by the unit setting: unit 1
     * uses 10 to 9200, any other unit uses 33 to 30000. Example: a heightLevel of 0.5 with unit 1
     * gives 10 + 0.5 × 9190 = 4605, shown with no decimals and the unit's suffix.
     */
    private void updateAltitudeLabel(TextView label) {
        int altitudeType = Settings.getInstance().getAltitudeUnit();
        boolean isMeters = altitudeType == 1;
        float minAltm = isMeters ? 10 : 33;
        float maxAltm = isMeters ? 9200 : 30000;
        float altitude = minAltm + this.earthView.settings.heightLevel * (maxAltm - minAltm);
        label.setText(String.format("%.0f " + AltitudeUnits.altitudeUnit(altitudeType), altitude));
    }

    /**
     * Opens a container popup titled with the layer's name and fills it with that layer's extras:
     * Temperature, Wind and CloudSimulation for Layers, AirTemperature and Precipitation for
     * ClimateLayers. Any other layer gets only the title.
     */
    private void showLayerOptions(Object layer, View anchor)
    {
        final MenuPopup popup = new MenuPopup(activity.getApplicationContext(), R.layout.tv_layerextension_menu_container, earthView.settings, R.anim.fade_in);

        if(anchor != null) {
            anchor.setVisibility(View.INVISIBLE);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.setVisibility(View.VISIBLE);
                }
            });
        }

        View contentView = popup.getContentView();
        if(contentView != null) {
            // The name comes from getLayerName using the application context, so it follows the
            // same lookup as the layer list.
            String layerName = getLayerName(layer, activity.getApplicationContext());

            TextView category = (TextView)contentView.findViewById(R.id.category);
            if(category != null) {
                category.setText(layerName);
            }

            if(layer instanceof Layers) {
                Layers layerType = (Layers)layer;
                switch (layerType) {
                    case Temperature:
                        inflateTemperatureOptions(contentView);
                        break;
                    case Wind:
                        inflateWindOptions(contentView);
                        break;
                    case CloudSimulation:
                        inflateCloudOptions(contentView);
                        break;
                }
            } else if(layer instanceof ClimateLayers) {
                ClimateLayers layerType = (ClimateLayers)layer;
                switch (layerType) {
                    case AirTemperature:
                        inflateClimateTempOptions(contentView);
                        break;
                    case Precipitation:
                        inflateClimatePrecOptions(contentView);
                        break;
                }
            }
        }

        hideUntilDismissed(anchor, popup);
        popup.showAtAnchor(view, Gravity.CENTER);
    }

    /**
     * Inflates layoutId into the container's R.id.content_container. With attachToRoot true,
     * LayoutInflater returns the root, so the result is the content container itself and the
     * callers' findViewById lookups search inside it. Returns null when that child is missing or
     * there is no activity.
     */
    private View inflateOptionsLayout(View container, int layoutId) {
        ViewGroup contentContainer = (ViewGroup) container.findViewById(R.id.content_container);

        if (contentContainer != null && activity != null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View inflatedContent = inflater.inflate(layoutId,
                    contentContainer, true);

            return inflatedContent;
        }

        return null;
    }

    /**
     * The timeline refresh is posted to the UI thread because timeBar is a view.
     */
    @Override
    public void refreshTimeline() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeBar.refresh();
            }
        });
    }

    /**
     * An active picker takes precedence: the press nudges it by 2 on y. Otherwise Navigation moves
     * the view centre by 80 divided by viewScale, for example 40 at scale 2, and Zoom multiplies
     * viewScale by 1.05, for example 2.0 to 2.1.
     */
    @Override
    public void moveUp() {
        if(earthView.picker.isActive()) {
            earthView.picker.offsetBy(0.f, -2.f, earthView);
        } else {
            if(mode == ViewMode.Navigation) {
                RectF bounds = new RectF();
                // getViewBounds fills the RectF passed in, so a fresh rectangle is used for each
                // press.
                earthView.settings.getViewBounds(bounds);

                float scale = earthView.settings.viewScale;
                earthView.settings.zoomTo(bounds.centerX(),
                                            bounds.centerY() + 80.f / scale, 0.f);
            }
            else if(mode == ViewMode.Zoom) {
                earthView.settings.setViewScale(earthView.settings.viewScale * 1.05f);
            }

            // The info list scrolls back by 20 only while the resulting offset stays above 0, for
            // example from 30 to 10 but not from 20.
            if(menuList != null && menuList.getScrollY() - 20 > 0) {
                menuList.scrollTo(menuList.getScrollX(), menuList.getScrollY() - 20);
            }
        }
    }

    /**
     * Mirror of moveUp: the opposite y offset for the picker and the pan, and Zoom multiplies by
     * 0.95. The two factors do not cancel: 2.0 goes to 2.1 and then to 1.995.
     */
    @Override
    public void moveDown() {
        if(earthView.picker.isActive()) {
            earthView.picker.offsetBy(0.f, 2.f, earthView);
        } else {
            if(mode == ViewMode.Navigation) {
                RectF bounds = new RectF();
                earthView.settings.getViewBounds(bounds);

                float scale = earthView.settings.viewScale;
                earthView.settings.zoomTo(bounds.centerX(),
                        bounds.centerY() - 80.f / scale, 0.f);
            }
            else if(mode == ViewMode.Zoom) {
                earthView.settings.setViewScale(earthView.settings.viewScale * 0.95f);
            }

            // Scrolls forward by 20 with no upper bound check in this method.
            if(menuList != null) {
                menuList.scrollTo(menuList.getScrollX(), menuList.getScrollY() + 20);
            }
        }
    }

    /**
     * A playing timeline is scrubbed back one step, otherwise an active picker moves left by 2,
     * otherwise Navigation pans; in Zoom mode with neither active, the press does nothing. The
     * step is max/50 with integer division first, for example a max of 500 gives 10.
     */
    @Override
    public void moveLeft() {
        if(timeBar != null && timeBar.isPlaying()) {
            int step = Math.round(timeBar.getTimeSeekBarMax() / 50);
            timeBar.setTimeSeekBarProgress( timeBar.getTimeSeekBarProgress() - step);
        } else if(earthView.picker.isActive()) {
            earthView.picker.offsetBy(-2.f, 0.f, earthView);
        } else if(mode == ViewMode.Navigation) {
            RectF bounds = new RectF();
            earthView.settings.getViewBounds(bounds);

            float scale = earthView.settings.viewScale;
            earthView.settings.zoomTo(bounds.centerX() - 80.f / scale,
                    bounds.centerY(), 0.f);
        }
    }

    /**
     * Mirror of moveLeft with positive offsets: one timeline step forward, a picker nudge of 2, or
     * a pan of 80/viewScale to the right.
     */
    @Override
    public void moveRight() {
        if(timeBar != null && timeBar.isPlaying()) {
            int step = Math.round(timeBar.getTimeSeekBarMax() / 50);
            timeBar.setTimeSeekBarProgress( timeBar.getTimeSeekBarProgress() + step);
        } else if(earthView.picker.isActive()) {
            earthView.picker.offsetBy(2.f, 0.f, earthView);
        } else if(mode == ViewMode.Navigation) {
            RectF bounds = new RectF();
            earthView.settings.getViewBounds(bounds);

            float scale = earthView.settings.viewScale;
            earthView.settings.zoomTo(bounds.centerX() + 80.f / scale,
                    bounds.centerY(), 0.f);
        }
    }

    /**
     * Posts showModeMenu to the UI thread, so the popup is built there whatever thread calls this.
     */
    @Override
    public void showModeMenuAsync()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showModeMenu();
            }
        });
    }

    /**
     * After the superclass refresh, makes the tv_mode_information view visible and rewrites the
     * mode label; with a null view neither happens.
     */
    @Override
    public void refreshModeInfo()
    {
        super.refreshModeInfo();

        if(view != null) {
            View modeInfo = view.findViewById(R.id.tv_mode_information);
            setViewVisibility(modeInfo, View.VISIBLE);
            updateModeLabel();
        }
    }
}
