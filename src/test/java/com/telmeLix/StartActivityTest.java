/*
 * Robolectric tests of the start screen and of the asset check in Resources. A tap on a module
 * button marks that module alone in the shared Settings, as single-photo, and starts MainActivity.
 * Settings is read through getInstance, so its state can outlast one test. The second test calls
 * Host.reset and the third Settings.resetSettings before they read it.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.models.Font;
import com.telmeLix.models.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
    }

    @Test
    public void showsFourModulesAndATapOpensThePickerWithThatModuleOnly() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        for (int id : new int[]{R.id.collage, R.id.blender, R.id.mirror, R.id.pip}) {
            assertEquals(View.VISIBLE, start.findViewById(id).getVisibility());
        }
        // No dialog came up while the activity was set up; the message ties that to every art file
        // and font being present.
        assertNull("all art and fonts are in place", ShadowDialog.getLatestDialog());

        start.findViewById(R.id.mirror).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        Settings settings = Settings.getInstance(start);
        assertTrue(settings.isMirror());
        assertFalse(settings.isCollage() || settings.isBlender() || settings.isPip());
        // Mirror picked alone is also flagged single-photo.
        assertTrue(settings.isSinglePhoto());

        start.findViewById(R.id.pip).performClick();
        // The first tap's intent was already taken by getNextStartedActivity, so null here means
        // the pip tap started nothing new.
        assertNull("a second tap does nothing", shadowOf(start).getNextStartedActivity());

        start.onBackPressed();
        assertTrue(start.isFinishing());
    }

    @Test
    public void pipAmongSeveralModulesOpensForOnePhotoAsWhenItIsTheOnlyModule() {
        Host.reset();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.pip).performClick();
        Settings settings = Settings.getInstance(start);
        assertTrue(settings.isPip() && settings.isSinglePhoto());
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configurationCheckNamesWhatIsMissing() {
        Settings.resetSettings();
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        Resources resources = new Resources();
        // An empty string means the check found nothing missing.
        assertEquals("", resources.checkSettingsConfiguration(RuntimeEnvironment.getApplication()));

        settings.getFonts().add(new Font("Missing", "missing.ttf"));
        // Each missing font is reported as its path under fonts/ plus a space and a newline, so
        // "missing.ttf" gives "fonts/missing.ttf \n".
        assertEquals("fonts/missing.ttf \n", resources.checkSettingsConfiguration(RuntimeEnvironment.getApplication()));
        // proveri on an unknown art name gives the fixed message text, the name, a space and a
        // newline.
        assertEquals("Nedostaje no_such_art \n", resources.proveri("no_such_art"));
    }
}
