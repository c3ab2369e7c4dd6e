/*
 * Drives the globe and its menus from a TV remote. The pan, step, full-screen and menu overrides
 * move the view or the location picker and open popups. The main menu popup is built once and
 * reused, and its rows dispatch by position to a layer list, a favorites list, quick view settings
 * or one of two activities. Each nested popup hides the popup content it was opened from until it
 * is dismissed, so only one level shows at a time. Layer option panels and quick-settings switches
 * write straight into the shared earth view settings, and some wind options depend on premium
 * status.
 */
package com.evveza.meteoearth.utils.tvcontrol.amazonfiretv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.evveza.meteoearth.preferences.StoreTools;
import com.evveza.meteoearth.preferences.WeatherPreferences;
import com.evveza.meteoearth.utils.AnalyticsTracker;
import com.evveza.meteoearth.utils.EarthViewState;
import com.evveza.meteoearth.utils.MenuPopup;
import com.evveza.meteoearth.utils.tvcontrol.LayerAdapter;
import com.evveza.meteoearth.utils.tvcontrol.TvControlUtils;
import com.evveza.meteoearth.utils.talnelio.AutoLocationProvider;
import com.evveza.meteoearth.views.ActionBar;
import com.evveza.meteoearth.views.QuickSettings;
import com.evveza.meteoearth.views.favoriteview.FavoriteView;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;
import com.mg.framework.talnelio.model.AltitudeUnits;
import com.mg.framework.talnelio.model.FavoriteList;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.MainActivity;
import com.mg.meteoearth.MeteoEarthApplication;
import com.mg.meteoearth.R;

/**
 * Remote-control layer for the device check below; builds its popups from the shared tv_listmenu
 * layout and reads the activity, root view, earth view, time bar and bar height held by the base
 * class.
 */
public class AmazonFireTVControl extends TvControlUtils {
    /**
     * Main menu popup, created lazily on first show and then reused; quick settings also read its
     * width so both panels line up.
     */
    private MenuPopup menuPopup;
    /**
     * List shown in the info panel, kept so panUp and panDown can scroll it. It is set only when
     * the panel's first child is a ListView.
     */
    private ListView sideMenuList;

    /**
     * Seek bars inside the quick settings layout that get the remote-friendly background; ids
     * missing from the layout are skipped.
     */
    private static final int[] seekBarIds = {R.id.countryBordersSeekBar, R.id.cityLightsSeekBar, R.id.playbackSpeedSeekBar, R.id.qualityLevelSeekBar};

    /**
     * The base constructor stores the activity and view before initialize runs, so initialize can
     * already use them.
     */
    public AmazonFireTVControl(Activity activity, View view) {
        super(activity, view);

        initialize();
    }

    /**
     * All three checks must hold: a store build flagged as this store, the manufacturer string,
     * and a model starting with the given prefix. A phone from the same maker fails the model
     * check.
     */
    public static boolean isAmazonFireTV() {
        return StoreTools.isAmazonBuild() && Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT");
    }

    /**
     * Builds the popup only when the field is null; later calls skip straight to showing the
     * cached instance, so the title and items are read from resources only once.
     */
    private void showMainMenu() {
        if (menuPopup == null) {
            menuPopup = new MenuPopup(activity.getApplicationContext(), R.layout.tv_listmenu, earthView.settings, R.anim.fade_in);

            final View contentView = menuPopup.getContentView();
            if (contentView != null) {
                TextView category = (TextView) contentView.findViewById(R.id.category);
                if (category != null) {
                    category.setText(MenuActions.getMainMenuTitle(this));
                }

                ListView list = (ListView) contentView.findViewById(R.id.list);
                if (list != null) {
                    // Rows come from getMainMenuItems, whose order must match the position switch
                    // in dispatchMenuAction, or a click opens the wrong screen.
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity.getApplicationContext(), android.R.layout.simple_list_item_1, MenuActions.getMainMenuItems(this));
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The main menu's content view is passed as the anchor, so the submenu
                            // hides it while the submenu is open.
                            MenuActions.dispatchMenuAction(AmazonFireTVControl.this, position, contentView);
                        }
                    });
                }
            }
        }

        // Shown centered on the root view for both new and cached popups.
        menuPopup.showAtAnchor(view, Gravity.CENTER);
    }

    /**
     * Launched through the application context, which has no task of its own, so
     * FLAG_ACTIVITY_NEW_TASK is required or startActivity throws.
     */
    private void openPreferences() {
        Intent intent = new Intent(activity.getApplicationContext(), WeatherPreferences.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(intent);
    }

    /**
     * Same pattern as openPreferences: application context plus NEW_TASK flag.
     */
    private void openAmazonActivity() {
        Intent intent = new Intent(activity.getApplicationContext(), AmazonFireTVActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(intent);
    }

    /**
     * Returns the info panel currently attached to the MainActivity content container, found by
     * the R.id.info id that toggleInfoPanel assigns. Null means no panel is showing or the
     * activity is not a MainActivity. Its result is the on/off state for the info panel.
     */
    private View findInfoView() {
        View currentInfo = null;
        ViewGroup infoContainer = null;
        if (activity instanceof MainActivity) {
            infoContainer = ((MainActivity) activity).getContentContainer();
        }
        if (infoContainer != null) {
            currentInfo = infoContainer.findViewById(R.id.info);
        }

        return currentInfo;
    }

    /**
     * Hides the parent popup content while a child popup is open and makes it visible again when
     * the child is dismissed. This replaces any dismiss listener set on the popup earlier. A null
     * anchor or popup leaves everything unchanged.
     */
    private void hideUntilDismissed(final View anchor, MenuPopup popup) {
        if (anchor == null || popup == null) {
            return;
        }

        int anchorVisibility = View.INVISIBLE;

        anchor.setVisibility(anchorVisibility);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchor.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showFavoritesMenu(final View anchor) {
        // Without settings or a favorites list no popup is shown and the anchor stays visible.
        final Settings settings = Settings.getInstance();

        if (settings == null) {
            return;
        }

        final FavoriteList favoriteList = settings.getFavorites();
        if (favoriteList == null) {
            return;
        }

        // Builds one label per favorite, index for index, so a clicked position maps straight back
        // to getLocationAt(position).
        String[] favorites = new String[favoriteList.size()];
        for (int i = 0; i < favoriteList.size(); i++) {
            String name = "";
            // The automatically located entry gets the myLocation string and ": " in front; for a
            // favorite named Oslo the row reads that string followed by ": Oslo". Other entries
            // show just their name.
            if (favoriteList.getLocationAt(i) instanceof AutoLocationProvider) {
                name += activity.getResources().getString(R.string.myLocation) + ": ";
            }
            name += favoriteList.getLocationAt(i).getName();

            favorites[i] = name;
        }

        // A fresh popup on every call, unlike the cached main menu; the local name shadows the
        // field.
        final MenuPopup menuPopup = new MenuPopup(activity.getApplicationContext(), R.layout.tv_listmenu, earthView.settings, R.anim.fade_in);

        // Hides the main menu content and restores it on dismiss; hideUntilDismissed below
        // registers the same behavior again on this popup.
        if (anchor != null) {
            int anchorVisibility = View.INVISIBLE;
            anchor.setVisibility(anchorVisibility);
            menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.setVisibility(View.VISIBLE);
                }
            });
        }

        final View contentView = menuPopup.getContentView();
        if (contentView != null) {
            TextView category = (TextView) contentView.findViewById(R.id.category);
            if (category != null) {
                category.setText(activity.getResources().getString(R.string.search_favorites));
            }

            ListView list = (ListView) contentView.findViewById(R.id.list);
            if (list != null) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity.getApplicationContext(), android.R.layout.simple_list_item_1, favorites);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Centers the globe on the chosen favorite, then moves the action bar's
                        // favorite selector to the same index so both stay in step.
                        Location location = favoriteList.getLocationAt(position);
                        earthView.settings.centerOnLocation(location);

                        if (activity instanceof MainActivity) {
                            ActionBar actionBar = ((MainActivity) activity).getMainActionBar();
                            if (actionBar != null) {
                                FavoriteView favoritesView = (FavoriteView) actionBar.findViewById(R.id.favoriteView);
                                if (favoritesView != null) {
                                    favoritesView.setSelection(position);
                                }
                            }
                        }

                        // Closing triggers the dismiss listener, which shows the main menu again.
                        menuPopup.close();
                    }
                });
            }
        }

        hideUntilDismissed(anchor, menuPopup);

        menuPopup.showAtAnchor(view, Gravity.CENTER);
    }

    private void showLayerMenu(final View anchor) {
        // The view mode is captured once when the menu opens. Toggling climate view while this
        // popup is open does not change which array the key handler indexes.
        final boolean climateView = earthView.settings.isClimateView();
        final MeteoEarthConstants.Layers[] layers = getLayers();
        final MeteoEarthConstants.ClimateLayers[] climateLayers = getClimateLayers();

        final MenuPopup menu = new MenuPopup(activity.getApplicationContext(), R.layout.tv_listmenu, earthView.settings, R.anim.fade_in);

        final View contentView = menu.getContentView();
        if (contentView != null) {
            TextView category = (TextView) contentView.findViewById(R.id.category);
            if (category != null) {
                category.setText(activity.getResources().getString(R.string.layer));
            }

            ListView list = (ListView) contentView.findViewById(R.id.list);
            if (list != null) {

                // Rows come from whichever array matches the mode; the key handler indexes that
                // same array by selected position, so adapter rows must keep the array order.
                final LayerAdapter adapter;
                if (!climateView) {
                    adapter = new LayerAdapter(activity.getApplicationContext(), layers, earthView.settings);
                } else {
                    adapter = new LayerAdapter(activity.getApplicationContext(), climateLayers, earthView.settings);
                }

                list.setAdapter(adapter);

                list.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int i, KeyEvent ev) {
                        if (view instanceof ListView) {
                            ListView listView = (ListView) view;
                            int pos = listView.getSelectedItemPosition();

                            // Center press on key-down flips the selected layer's active flag,
                            // then refreshes the adapter so the row redraws with its new state.
                            // Key-up is not handled here.
                            if (i == KeyEvent.KEYCODE_DPAD_CENTER && ev.getAction() == KeyEvent.ACTION_DOWN) {
                                if (!climateView) {
                                    earthView.settings.setLayerActive(layers[pos], !earthView.settings.isLayerActive(layers[pos]));
                                } else {
                                    earthView.settings.setClimateLayerActive(climateLayers[pos], !earthView.settings.isClimateLayerActive(climateLayers[pos]));
                                }

                                adapter.notifyDataSetChanged();
                                return true;
                            } else if (i == KeyEvent.KEYCODE_DPAD_RIGHT && ev.getAction() == KeyEvent.ACTION_DOWN) {
                                Object option = adapter.getItem(pos);
                                if (TvControlUtils.isSupportedLayer(option)) {
                                    showLayerOptions(option, contentView);
                                }
                                return true;
                            }
                        }

                        // All other keys, including up and down, fall through to the ListView's
                        // own navigation.
                        return false;
                    }
                });
            }
        }

        // The list popup hides the main menu content while it is open.
        hideUntilDismissed(anchor, menu);

        menu.showAtAnchor(view, Gravity.CENTER);
    }

    /**
     * Fills the option container with the water-masking radio pair for the temperature layer. The
     * layer extension popup's view is returned unchanged, and nothing happens if it is null or has
     * no content container.
     */
    private View inflateTemperatureOptions(View menu) {
        if (menu != null) {
            View options = inflateMenu(menu, R.layout.tv_layerextension_temp_menu);

            if (options != null) {
                final RadioGroup radioGroup = (RadioGroup) options.findViewById(R.id.layerextension_temp_group);
                final RadioButton masked_active = (RadioButton) options.findViewById(R.id.layerextension_temp_masked_active);
                final RadioButton masked_inactive = (RadioButton) options.findViewById(R.id.layerextension_temp_masked_inactive);

                if (masked_active != null && masked_inactive != null && radioGroup != null) {
                    // The check state is set before the listener is attached, so setting it does
                    // not write back to settings.
                    if (earthView.settings.isTemperatureOnWaterEnabled) {
                        masked_active.setChecked(true);
                    } else {
                        masked_inactive.setChecked(true);
                    }

                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Unknown ids fall through the switch and leave the flag unchanged.
                            switch (checkedId) {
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
        return menu;
    }

    /**
     * Builds the wind panel: two coloring checkboxes that exclude each other, and a height seek
     * bar with a live label. All three are premium-only.
     */
    private View inflateWindOptions(View menu) {
        if (menu != null) {
            View options = inflateMenu(menu, R.layout.tv_layerextension_wind_menu);

            if (options != null) {

                final CheckBox windSpeed = (CheckBox) options.findViewById(R.id.layerextension_wind_speed);
                final CheckBox windTemperature = (CheckBox) options.findViewById(R.id.layerextension_wind_temp);
                if (windSpeed != null && windTemperature != null) {
                    windSpeed.setChecked(earthView.settings.isWindSpeedColorationEnabled);
                    windTemperature.setChecked(earthView.settings.isWindTemperatureColorationEnabled);

                    windSpeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Premium users: turning one coloring on forces the other off, and the
                            // other box is re-synced. Turning one off leaves both off. Example:
                            // speed on with temperature on sets temperature to false and unchecks
                            // it.
                            boolean premium = Settings.getInstance().isPremium();
                            if (premium) {
                                earthView.settings.isWindSpeedColorationEnabled = b;
                                if (b) {
                                    earthView.settings.isWindTemperatureColorationEnabled = !b;
                                }
                                windTemperature.setChecked(earthView.settings.isWindTemperatureColorationEnabled);
                            } else if (activity != null) {
                                compoundButton.setChecked(!b);

                                showInfoDialog(activity, activity.getString(R.string.meteoearth_premium_title), activity.getString(R.string.meteoearth_premium_feature_use));
                            }
                        }
                    });

                    windTemperature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            boolean premium = Settings.getInstance().isPremium();
                            if (premium) {
                                earthView.settings.isWindTemperatureColorationEnabled = b;
                                if (b) {
                                    earthView.settings.isWindSpeedColorationEnabled = !b;
                                }

                                // Re-syncing the speed box fires its own listener; with false it
                                // only writes false, so there is no endless toggle.
                                windSpeed.setChecked(earthView.settings.isWindSpeedColorationEnabled);
                            } else if (activity != null) {
                                compoundButton.setChecked(!b);

                                showInfoDialog(activity, activity.getString(R.string.meteoearth_premium_title), activity.getString(R.string.meteoearth_premium_feature_use));
                            }
                        }
                    });
                }

                final SeekBar heightSeekBar = (SeekBar) options.findViewById(R.id.layerextension_wind_HightSeekBar);

                final TextView heightLabel = (TextView) options.findViewById(R.id.layerextension_windHight_height_label);

                if (heightSeekBar != null && heightLabel != null) {
                    // Draws the label from the stored height before any input arrives.
                    showLayerOptionsLabel(heightLabel);

                    heightSeekBar.setBackgroundResource(R.drawable.amazon_seekbar_bg);
                    // Maps the stored 0..1 height level onto the bar range; level 0.37 on a bar
                    // with max 100 gives progress 37.
                    heightSeekBar.setProgress(Math.round(earthView.settings.heightLevel * heightSeekBar.getMax()));

                    // Each remote press moves the bar by one fiftieth of its range using integer
                    // division: max 100 gives a step of 2, and any max below 50 gives 0.
                    final int step = Math.round(heightSeekBar.getMax() / 50);

                    // Left and right on key-down move the bar themselves and consume the event, so
                    // the SeekBar's default key handling never runs. Non-premium users get the
                    // premium notice instead of a change.
                    heightSeekBar.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View view, int i, KeyEvent keyEvent) {
                            boolean eventWasHandled = false;
                            if (i == KeyEvent.KEYCODE_DPAD_LEFT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                if (Settings.getInstance().isPremium()) {
                                    int progress = heightSeekBar.getProgress();
                                    heightSeekBar.setProgress(progress - step);
                                } else {
                                    showInfoDialog(activity, activity.getString(R.string.meteoearth_premium_title), activity.getString(R.string.meteoearth_premium_feature_use));
                                }

                                eventWasHandled = true;
                            } else if (i == KeyEvent.KEYCODE_DPAD_RIGHT && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                if (Settings.getInstance().isPremium()) {
                                    int progress = heightSeekBar.getProgress();
                                    heightSeekBar.setProgress(progress + step);
                                } else {
                                    showInfoDialog(activity, activity.getString(R.string.meteoearth_premium_title), activity.getString(R.string.meteoearth_premium_feature_use));
                                }

                                eventWasHandled = true;
                            }

                            return eventWasHandled;
                        }
                    });

                    heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
                            boolean premium = Settings.getInstance().isPremium();
                            // Non-premium progress other than zero snaps back to 0, which calls
                            // this listener again with 0 and stores a height of 0.
                            if (!premium && i != 0) {
                                seekBar.setProgress(0);
                            }

                            // Progress is turned back into a 0..1 level (25 of 100 gives 0.25). It
                            // is written to the local earth view settings when MainActivity has no
                            // earth view, otherwise to the MainActivity's earth view settings.
                            if (MainActivity.getEarthView() == null) {
                                earthView.settings.heightLevel = (float) heightSeekBar.getProgress() / heightSeekBar.getMax();
                            } else {
                                earthView.settings.mainActivity.getEarthView().settings.heightLevel = (float) heightSeekBar.getProgress() / heightSeekBar.getMax();
                                MainActivity.getEarthView().settings.heightLevel = (float) heightSeekBar.getProgress() / heightSeekBar.getMax();
                            }

                            // Refreshes the label after every change, including the snap back to
                            // zero.
                            showLayerOptionsLabel(heightLabel);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                }
            }
        }
        return menu;
    }

    /**
     * Binds four checkboxes (high, medium and low cloud layers plus thunderstorm) straight to
     * their settings flags. Each one is checked and wired on its own, so a missing box in the
     * layout skips only that box.
     */
    private View inflateCloudOptions(View menu) {
        if (menu != null) {
            View options = inflateMenu(menu, R.layout.tv_layerextension_cloud_menu);

            if (options != null) {

                final CheckBox high = (CheckBox) options.findViewById(R.id.layerextension_cloud_top);
                final CheckBox medium = (CheckBox) options.findViewById(R.id.layerextension_cloud_mid);
                final CheckBox low = (CheckBox) options.findViewById(R.id.layerextension_cloud_low);
                final CheckBox light = (CheckBox) options.findViewById(R.id.layerextension_light);
                if (high != null) {
                    high.setChecked(earthView.settings.isHighCloudLayerEnabled);

                    high.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            earthView.settings.isHighCloudLayerEnabled = b;
                        }
                    });
                }

                if (medium != null) {
                    medium.setChecked(earthView.settings.isMediumCloudLayerEnabled);

                    medium.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            earthView.settings.isMediumCloudLayerEnabled = b;
                        }
                    });
                }

                if (low != null) {
                    low.setChecked(earthView.settings.isLowCloudLayerEnabled);

                    low.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            earthView.settings.isLowCloudLayerEnabled = b;
                        }
                    });
                }

                if (light != null) {
                    light.setChecked(earthView.settings.isThunderStormEnabled);

                    light.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            earthView.settings.isThunderStormEnabled = b;
                        }
                    });
                }
            }
        }
        return menu;
    }

    /**
     * Climate air temperature panel: a water-masking pair and a max/min pair, each set up only if
     * all three of its views are found.
     */
    private View inflateClimateTempOptions(View menu) {
        if (menu != null) {
            View options = inflateMenu(menu, R.layout.tv_layerextension_climate_temp_menu);

            if (options != null) {
                final RadioGroup radioGroup_masked = (RadioGroup) options.findViewById(R.id.layerextension_temp_masked_group);
                final RadioButton masked_active = (RadioButton) options.findViewById(R.id.layerextension_climate_temp_masked_active);
                final RadioButton masked_inactive = (RadioButton) options.findViewById(R.id.layerextension_climate_temp_masked_inactive);

                if (masked_active != null && masked_inactive != null && radioGroup_masked != null) {
                    if (earthView.settings.isTemperatureOnWaterEnabled) {
                        masked_active.setChecked(true);
                    } else {
                        masked_inactive.setChecked(true);
                    }

                    radioGroup_masked.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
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

                final RadioGroup radioGroup_minMax = (RadioGroup) options.findViewById(R.id.layerextension_temp_min_max_group);
                final RadioButton max = (RadioButton) options.findViewById(R.id.layerextension_temp_max);
                final RadioButton min = (RadioButton) options.findViewById(R.id.layerextension_temp_min);

                if (min != null && max != null && radioGroup_minMax != null) {
                    // Any type other than Max shows Min as checked.
                    if (earthView.settings.getAirTemperatureType() == EarthViewState.AirTemperatureType.Max) {
                        max.setChecked(true);
                    } else {
                        min.setChecked(true);
                    }

                    radioGroup_minMax.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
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

        return menu;
    }


    /**
     * Climate precipitation panel, built like the climate temperature panel. Its masking pair
     * reads and writes the same isTemperatureOnWaterEnabled flag, so the choice carries over to
     * the temperature panels.
     */
    private View inflateClimatePrecOptions(View menu) {
        if (menu != null) {
            View options = inflateMenu(menu, R.layout.tv_layerextension_climate_prec_menu);

            if (options != null) {
                final RadioGroup radioGroup_masked = (RadioGroup) options.findViewById(R.id.layerextension_prec_masked_group);
                final RadioButton masked_active = (RadioButton) options.findViewById(R.id.layerextension_climate_prec_masked_active);
                final RadioButton masked_inactive = (RadioButton) options.findViewById(R.id.layerextension_climate_prec_masked_inactive);

                if (masked_active != null && masked_inactive != null && radioGroup_masked != null) {
                    if (earthView.settings.isTemperatureOnWaterEnabled) {
                        masked_active.setChecked(true);
                    } else {
                        masked_inactive.setChecked(true);
                    }

                    radioGroup_masked.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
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

                final RadioGroup radioGroup_prec = (RadioGroup) options.findViewById(R.id.layerextension_prec_group);
                final RadioButton days = (RadioButton) options.findViewById(R.id.layerextension_prec_days);
                final RadioButton amount = (RadioButton) options.findViewById(R.id.layerextension_prec_amount);

                if (days != null && amount != null && radioGroup_prec != null) {
                    // NumDays checks the days button; any other type shows amount.
                    if (earthView.settings.getPrecipitationType() == EarthViewState.PrecipitationType.NumDays) {
                        days.setChecked(true);
                    } else {
                        amount.setChecked(true);
                    }

                    radioGroup_prec.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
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

        return menu;
    }

    /**
     * Builds a fresh quick settings popup, hides controls that have no use on this device, wires
     * each visible switch to the earth view settings or MainActivity, then hands the popup and
     * settings to the QuickSettings view before showing it.
     */
    private void showQuickSettings(final View anchor) {
        final MenuPopup menuPopup = new MenuPopup(activity.getApplicationContext(), R.layout.quick_settings, earthView.settings, R.anim.fade_in);
        if (anchor != null) {
            int anchorVisibility = View.INVISIBLE;
            anchor.setVisibility(anchorVisibility);
            menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.setVisibility(View.VISIBLE);
                }
            });
        }

        View contentView = menuPopup.getContentView();
        // Matches the main menu width only once that popup has been measured (width above zero);
        // before the main menu has been shown, the layout keeps its own width.
        View quickSettingsContainer = contentView.findViewById(R.id.quickSettingsContainer);
        if (quickSettingsContainer != null && this.menuPopup != null && this.menuPopup.getWidth() > 0) {
            quickSettingsContainer.setLayoutParams(new FrameLayout.LayoutParams(this.menuPopup.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        // These four controls are always hidden here; the switches below are made visible only
        // when found and wired.
        setViewVisibility(contentView.findViewById(R.id.combineLayersSwitch), View.GONE);
        setViewVisibility(contentView.findViewById(R.id.premium_line_divider), View.GONE);
        setViewVisibility(contentView.findViewById(R.id.moreButton), View.GONE);
        setViewVisibility(contentView.findViewById(R.id.secondScreen), View.GONE);

        TextView category = (TextView) contentView.findViewById(R.id.category);
        if (category != null) {
            category.setText(activity.getResources().getString(R.string.view_options));
            category.setVisibility(View.VISIBLE);
        }

        final Switch fullScreenSwitch = (Switch) contentView.findViewById(R.id.fullScreenSwitch);
        // Only a MainActivity can enter or leave full screen, so other activities never get the
        // switch shown.
        if (fullScreenSwitch != null && activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) activity;
            fullScreenSwitch.setChecked(mainActivity.isFullScreen());
            fullScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        mainActivity.onFullscreenClick(null);
                    } else {
                        mainActivity.onCloseFullscreenClick(null);
                    }
                }
            });

            setViewVisibility(fullScreenSwitch, View.VISIBLE);
        }

        final Switch climateSwitch = (Switch) contentView.findViewById(R.id.climateSwitch);
        if (climateSwitch != null) {
            climateSwitch.setChecked(earthView.settings.isClimateView());
            climateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Flips the stored mode instead of reading the switch value, then logs the new
                    // state as ON or OFF.
                    earthView.settings.setClimateView(!earthView.settings.isClimateView());
                    AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "main view", "toggle climate", earthView.settings.isClimateView() ? "ON" : "OFF");
                }
            });

            setViewVisibility(climateSwitch, View.VISIBLE);
        }

        Switch pickerSwitch = (Switch) contentView.findViewById(R.id.pickerSwitch);
        if (pickerSwitch != null) {
            pickerSwitch.setChecked(earthView.picker.isActive());
            pickerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // togglePicker returns the new state, which is logged.
                    boolean isChecked = earthView.togglePicker();

                    AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "main view", "toggle picker", isChecked ? "ON" : "OFF");
                }
            });

            setViewVisibility(pickerSwitch, View.VISIBLE);
        }

        final Switch lightSwitch = (Switch) contentView.findViewById(R.id.lightSwitch);
        if (lightSwitch != null) {
            lightSwitch.setChecked(earthView.settings.isLightingActive());
            lightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    earthView.settings.setLightingEnabled(b);
                    AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "main view", "toggle daylight", earthView.settings.isLightingActive() ? "ON" : "OFF");
                }
            });

            setViewVisibility(lightSwitch, View.VISIBLE);
        }

        final Switch threeDSwitch = (Switch) contentView.findViewById(R.id.threeDSwitch);
        if (threeDSwitch != null) {
            threeDSwitch.setChecked(earthView.settings.is3DEnabled());
            threeDSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    earthView.settings.set3DEnabled(b);
                    AnalyticsTracker.sendEventWithLabel(MeteoEarthApplication.getAppContext(), "main view", "toggle 3d", earthView.settings.is3DEnabled() ? "ON" : "OFF");
                }
            });

            setViewVisibility(threeDSwitch, View.VISIBLE);
        }

        // The switch reflects whether the info panel is currently attached.
        Switch infoSwitch = (Switch) contentView.findViewById(R.id.info);
        if (infoSwitch != null && activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) activity;
            infoSwitch.setChecked(findInfoView() != null);
            infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Toggles the panel regardless of the switch value, so the panel's presence
                    // decides whether it is added or removed.
                    toggleInfoPanel(mainActivity.getInfoView());
                }
            });

            setViewVisibility(infoSwitch, View.VISIBLE);
        }

        // Restyles only the seek bars present in this layout.
        for (int id : seekBarIds) {
            View seekBar = contentView.findViewById(id);
            if (seekBar != null) {
                seekBar.setBackgroundResource(R.drawable.amazon_seekbar_bg);
            }
        }

        ((QuickSettings) contentView).panel = menuPopup;
        ((QuickSettings) contentView).settings = earthView.settings;
        // The QuickSettings view gets its panel and settings before it is shown.
        menuPopup.showAtAnchor(view, Gravity.CENTER);
    }

    /**
     * Adds the info panel with a slide-in when none is attached, otherwise slides it out and
     * removes it. Needs a MainActivity with a content container; otherwise it returns without
     * change.
     */
    @SuppressLint("NewApi")
    private void toggleInfoPanel(View infoView) {
        ViewGroup infoContainer = null;
        if (activity instanceof MainActivity) {
            infoContainer = ((MainActivity) activity).getContentContainer();
        }
        if (infoContainer == null) {
            return;
        }

        final ViewGroup container = infoContainer;
        final View currentInfo = findInfoView();
        if (currentInfo == null) {
            infoView.setVisibility(View.INVISIBLE);
            // Giving the panel R.id.info is what lets findInfoView find it later, so the next call
            // takes the removal branch.
            infoView.setId(R.id.info);
            // Black at alpha 150 of 255, about 59 percent opaque, so the globe shows through.
            infoView.setBackgroundColor(Color.argb(150, 0, 0, 0));
            container.addView(infoView);

            // The cast assumes the container is a RelativeLayout, since addView just gave the
            // panel params from that container. The rules pin it to the top right and full height.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) infoView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM);
                infoView.setLayoutParams(layoutParams);
            }

            ((LinearLayout) infoView).setGravity(Gravity.CENTER);
            // Top padding equal to the base class bar height keeps the panel content below that
            // bar.
            infoView.setPadding(0, barHeight, 0, 0);

            View infoRoot = ((ViewGroup) infoView).getChildAt(0);
            // The first child is also stretched to full height; it must exist, as getChildAt(0) is
            // used without a check.
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) infoRoot.getLayoutParams();
            if (linearLayoutParams != null) {
                linearLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                infoRoot.setLayoutParams(linearLayoutParams);
            }

            if (infoRoot instanceof ListView) {
                // Remembered so remote up and down can scroll this list while the globe pans.
                sideMenuList = (ListView) infoRoot;
            }

            Animation animation = AnimationUtils.loadAnimation(infoView.getContext(), R.anim.slide_in_right);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());

            // The panel stays invisible until layout is done and is only shown as the slide-in
            // starts, so it does not flash in its final place.
            infoView.setVisibility(View.VISIBLE);
            infoView.startAnimation(animation);
        } else {
            // postOnAnimation exists from Jelly Bean on; there the removal is posted to the next
            // animation frame after the slide-out starts. Older versions remove at once with no
            // animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Animation animation = AnimationUtils.loadAnimation(currentInfo.getContext(), R.anim.slide_out_right);
                animation.setInterpolator(new AccelerateDecelerateInterpolator());

                currentInfo.setVisibility(View.INVISIBLE);
                currentInfo.startAnimation(animation);
                currentInfo.postOnAnimation(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(currentInfo);
                    }
                });
            } else {
                currentInfo.setVisibility(View.INVISIBLE);
                container.removeView(currentInfo);
            }
        }
    }

    /**
     * Maps the stored 0..1 height level linearly onto a unit-dependent range: unit 1 uses
     * 10..9200, any other unit uses 33..30000. Example: level 0.5 with unit 1 gives 0.5 * 9190 +
     * 10 = 4605, shown with no decimals and the unit's suffix.
     */
    private void showLayerOptionsLabel(TextView heightLabel) {
        int altitudeUnit = Settings.getInstance().getAltitudeUnit();
        boolean isMePreferred = altitudeUnit == 1;
        float minVal = isMePreferred ? 10 : 33;
        float maxVal = isMePreferred ? 9200 : 30000;
        heightLabel.setText(String.format("%.0f " + AltitudeUnits.altitudeUnit(altitudeUnit), earthView.settings.heightLevel * (maxVal - minVal) + minVal));
    }

    /**
     * Opens the per-layer options popup on top of the layer list, which it hides until dismissed.
     * Layers not in either switch get a popup with just the title and an empty container.
     */
    private void showLayerOptions(Object selectedLayer, final View anchor) {
        final MenuPopup menu = new MenuPopup(activity.getApplicationContext(), R.layout.tv_layerextension_menu_container, earthView.settings, R.anim.fade_in);
        if (anchor != null) {
            int anchorVisibility = View.INVISIBLE;
            anchor.setVisibility(anchorVisibility);
            menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.setVisibility(View.VISIBLE);
                }
            });
        }

        View optionsView = menu.getContentView();
        if (optionsView != null) {
            String title = getLayerTitle(activity.getApplicationContext(), selectedLayer);
            TextView category = (TextView) optionsView.findViewById(R.id.category);
            if (category != null) {
                category.setText(title);
            }

            // Only Temperature, Wind and CloudSimulation weather layers, and Precipitation and
            // AirTemperature climate layers, have option panels; the inflaters fill the popup's
            // content container in place.
            if (selectedLayer instanceof MeteoEarthConstants.Layers) {
                switch ((MeteoEarthConstants.Layers) selectedLayer) {
                    case Temperature:
                        inflateTemperatureOptions(optionsView);
                        break;
                    case Wind:
                        inflateWindOptions(optionsView);
                        break;
                    case CloudSimulation:
                        inflateCloudOptions(optionsView);
                        break;
                }
            } else if (selectedLayer instanceof MeteoEarthConstants.ClimateLayers) {
                switch ((MeteoEarthConstants.ClimateLayers) selectedLayer) {
                    case Precipitation:
                        inflateClimatePrecOptions(optionsView);
                        break;
                    case AirTemperature:
                        inflateClimateTempOptions(optionsView);
                        break;
                }
            }
        }

        hideUntilDismissed(anchor, menu);

        menu.showAtAnchor(view, Gravity.CENTER);
    }

    // Inflates the layout into the view's content container; returns the inflated view, or null without a container.
    private View inflateMenu(View view, int menuId) {
        ViewGroup menuContainer = (ViewGroup) view.findViewById(R.id.content_container);
        if (menuContainer != null && activity != null) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, inflate returns the container itself rather than the new
            // layout's root, so callers search the container, which now holds the new views.
            view = layoutInflater.inflate(menuId, menuContainer, true);
        } else {
            view = null;
        }
        return view;
    }

    /**
     * Posts to the UI thread because popups and views may only be touched there, whichever thread
     * calls this.
     */
    @Override
    public void showMainMenuOnUiThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMainMenu();
            }
        });
    }

    /**
     * The time bar is a view, so its refresh is also posted to the UI thread.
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
     * With the picker active, moves the picker 2 units instead of the globe. Otherwise it
     * recenters by 80 divided by viewScale, so the on-screen step stays about the same when zoomed
     * in; at viewScale 2 the center moves 40 units.
     */
    @Override
    public void panUp() {
        if (earthView.picker.isActive()) {
            earthView.picker.offsetBy(0, -2, earthView);
        } else {
            RectF rect = new RectF();
            earthView.settings.getViewBounds(rect);
            float viewScale = earthView.settings.viewScale;
            earthView.settings.zoomTo(rect.centerX(), rect.centerY() + 80 / viewScale, 0);

            // Scrolls the info list up 20 pixels only while that leaves a positive offset; from a
            // scroll of 20 or less nothing happens, so the list never scrolls above its top.
            if (sideMenuList != null && sideMenuList.getScrollY() - 20 > 0) {
                sideMenuList.scrollTo(sideMenuList.getScrollX(), sideMenuList.getScrollY() - 20);
            }
        }
    }

    @Override
    public void panDown() {
        if (earthView.picker.isActive()) {
            earthView.picker.offsetBy(0, 2, earthView);
        } else {
            RectF rect = new RectF();
            earthView.settings.getViewBounds(rect);
            float viewScale = earthView.settings.viewScale;
            // Down lowers the center's y, the opposite sign from panUp, with the same 80 /
            // viewScale step.
            earthView.settings.zoomTo(rect.centerX(), rect.centerY() - 80 / viewScale, 0);

            // Scrolls the info list down 20 pixels with no upper bound check.
            if (sideMenuList != null) {
                int preferredScroll = sideMenuList.getScrollY() + 20;
                sideMenuList.scrollTo(sideMenuList.getScrollX(), preferredScroll);
            }
        }
    }

    /**
     * Horizontal pans follow the same rule but leave the info list alone.
     */
    @Override
    public void panLeft() {
        if (earthView.picker.isActive()) {
            earthView.picker.offsetBy(-2, 0, earthView);
        } else {
            RectF rect = new RectF();
            earthView.settings.getViewBounds(rect);
            float viewScale = earthView.settings.viewScale;
            earthView.settings.zoomTo(rect.centerX() - 80 / viewScale, rect.centerY(), 0);
        }
    }

    @Override
    public void panRight() {
        if (earthView.picker.isActive()) {
            earthView.picker.offsetBy(2, 0, earthView);
        } else {
            RectF rect = new RectF();
            earthView.settings.getViewBounds(rect);
            float viewScale = earthView.settings.viewScale;
            earthView.settings.zoomTo(rect.centerX() + 80 / viewScale, rect.centerY(), 0);
        }
    }

    /**
     * Only a MainActivity can switch mode; after the switch updateLayout runs so the base class
     * can rearrange for the new mode.
     */
    @Override
    public void toggleFullScreen() {
        if (activity instanceof MainActivity) {
            if (((MainActivity) activity).isFullScreen()) {
                ((MainActivity) activity).onCloseFullscreenClick(null);
            } else {
                ((MainActivity) activity).onFullscreenClick(null);
            }
            updateLayout();
        }
    }

    /**
     * While playing, jumps the time bar forward one fiftieth of its range (max 1000 gives 20).
     * When paused, zooms in by 5 percent, e.g. scale 2.0 becomes 2.1.
     */
    @Override
    public void stepForward() {
        if (timeBar != null) {
            if (timeBar.isPlaying()) {
                int interval = Math.round(timeBar.getTimeSeekBarMax() / 50);
                timeBar.setTimeSeekBarProgress(timeBar.getTimeSeekBarProgress() + interval);
            } else {
                earthView.settings.setViewScale(earthView.settings.viewScale * 1.05f);
            }
        }
    }

    /**
     * Mirror of stepForward: back one fiftieth of the time range while playing, otherwise scale
     * times 0.95, so 2.0 becomes 1.9. A 5 percent step up followed by one down does not return
     * exactly to the start.
     */
    @Override
    public void stepBackward() {
        if (timeBar != null) {
            if (timeBar.isPlaying()) {
                int interval = Math.round(timeBar.getTimeSeekBarMax() / 50);
                timeBar.setTimeSeekBarProgress(timeBar.getTimeSeekBarProgress() - interval);
            } else {
                earthView.settings.setViewScale(earthView.settings.viewScale * 0.95f);
            }
        }
    }

    /**
     * Keeps the main menu's title, row labels and click handling together so the row order and the
     * dispatch switch can be checked side by side.
     */
    private static final class MenuActions {

        /**
         * Maps a clicked row position to its action; positions outside 0..4 do nothing. The parent
         * view becomes the anchor that submenus hide while they are open.
         */
        public static void dispatchMenuAction(AmazonFireTVControl amazonControl, int position, View parentView) {
            switch (position) {
                case 0:
                    amazonControl.showLayerMenu(parentView);
                    break;
                case 1:
                    amazonControl.showFavoritesMenu(parentView);
                    break;
                case 2:
                    amazonControl.showQuickSettings(parentView);
                    break;
                // Row 3 opens the separate activity, matching the fourth label in
                // getMainMenuItems.
                case 3:
                    amazonControl.openAmazonActivity();
                    break;
                case 4:
                    amazonControl.openPreferences();
                    break;
            }
        }

        public static String getMainMenuTitle(AmazonFireTVControl amazonControl) {
            return amazonControl.activity.getString(R.string.main_menu);
        }

        /**
         * Order here defines the positions used by dispatchMenuAction: layer, favorite, view
         * options, the activity row, settings.
         */
        public static String[] getMainMenuItems(AmazonFireTVControl amazonControl) {
            return new String[]{amazonControl.activity.getString(R.string.select_layer), amazonControl.activity.getString(R.string.select_favorite), amazonControl.activity.getString(R.string.view_options), amazonControl.activity.getString(R.string.edit_favorits), amazonControl.activity.getString(R.string.mainview_settings)};
        }
    }
}
