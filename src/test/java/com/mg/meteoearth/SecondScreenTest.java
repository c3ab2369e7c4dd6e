package com.mg.meteoearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.evveza.meteoearth.utils.tvcontrol.secondscreen.RemoteEarthView;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants.Layers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The globe on an external display (quick settings' screencast switch), the phone steering it.
 * No frames are played while it shows: Robolectric's surface holder has no frame for the remote
 * globe's size.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GlobeScreen screen;

    @After
    public void tearDown() {
        screen.close();
    }

    private View find(int id) {
        return screen.activity.findViewById(id);
    }

    private void clickFirstLayerRow() {
        View row = ((ViewGroup) find(R.id.layersLinearLayout)).getChildAt(0);
        row.findViewById(R.id.toggleLayerBtn).performClick();
    }

    @Test
    public void externalDisplayShowsTheGlobeAndThePhoneSteersIt() {
        screen = new GlobeScreen(null).frames(0.2f);
        // Adds a 1920×1080 dp display with no globe on it yet.
        int display = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        screen.activity.onQuickSettingsClick(find(R.id.btnQuickSettings));
        // Lets the quick settings popup show, so that it is the latest popup window.
        ShadowLooper.idleMainLooper();
        Switch screencast = (Switch) shadowOf(app).getLatestPopupWindow()
                .getContentView().findViewById(R.id.secondScreen);
        screencast.setChecked(true);
        // the selected route names no display yet: the wireless display settings open
        assertEquals("android.settings.WIFI_DISPLAY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(MainActivity.isSecondScreenActive());
        // the phone's own display turning shows no globe on it
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w470dp-h320dp");
        ShadowLooper.idleMainLooper();
        assertNull(MainActivity.getRemoteEarthView());

        // the display is ready
        ShadowDisplayManager.changeDisplay(display, "w1920dp-h1080dp");
        ShadowLooper.idleMainLooper();
        RemoteEarthView remote = MainActivity.getRemoteEarthView();
        assertNotNull(remote);
        assertEquals(display, remote.getDisplay().getDisplayId());
        assertEquals(R.id.secondscreen_container, ((View) remote.getParent()).getId());
        assertTrue(MainActivity.isSplitViewActive());
        // Both views use the same settings object, so the phone's bars steer the remote globe.
        assertSame(remote.settings, screen.activity.settings);
        assertTrue(remote.settings.isLayerActive(Layers.Wind));
        // the phone's globe shows no layers, its layer bar switches the remote globe's
        assertFalse(screen.earthView.getEarthCtrl().isLayerActive(Layers.Wind));
        clickFirstLayerRow();
        assertTrue(remote.settings.isLayerActive(Layers.Temperature));
        find(R.id.toggle3DButton).performClick();
        assertFalse(remote.settings.is3DEnabled());

        // Unchecking removes the remote globe and gives the phone's globe its settings back.
        screencast.setChecked(false);
        ShadowLooper.idleMainLooper();
        assertNull(MainActivity.getRemoteEarthView());
        assertFalse(remote.isAttachedToWindow());
        assertSame(screen.earthView.settings, screen.activity.settings);
        // the phone's globe shows the layers again, and its layer bar switches them
        screen.frames(0.2f);
        assertTrue(screen.earthView.getEarthCtrl().isLayerActive(Layers.Wind));
        assertTrue(screen.earthView.getEarthCtrl().isLayerActive(Layers.Temperature));
        clickFirstLayerRow();
        assertFalse(screen.earthView.settings.isLayerActive(Layers.Temperature));
        boolean threeD = screen.earthView.settings.is3DEnabled();
        find(R.id.toggle3DButton).performClick();
        assertEquals(!threeD, screen.earthView.settings.is3DEnabled());
    }
}
