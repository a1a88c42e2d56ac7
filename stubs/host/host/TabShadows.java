/*
 * Part of the host's stand-ins: Robolectric's TabHost, TabSpec and TabActivity shadows fake the
 * tabs (no indicator views, no tab activity started). These shadows have no methods, so the
 * platform's own TabHost runs; its LocalActivityManager fails inside ActivityThread on 15, so
 * TabActivities builds each tab's activity with Robolectric, with the TabActivity as its parent.
 * They are named in src/test/resources/robolectric.properties.
 */
package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Holds Robolectric shadows: three empty ones, so the platform's TabHost, TabSpec and TabActivity
 * code runs, and TabActivities, which keeps each tab's ActivityController by id. TabActivities
 * builds a tab on its first start, and when the tab changes it pauses the old tab and resumes the
 * new one only while the group is resumed.
 */
public class TabShadows {
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    /** Starts, switches, pauses, resumes, stops and destroys the tabs' activities. */
    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        @RealObject
        LocalActivityManager real;
        final Map<String, ActivityController<? extends Activity>> tabs = new LinkedHashMap<>();
        String current;
        boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> tab = tabs.get(id);
            if (current != null && !current.equals(id) && resumed) {
                tabs.get(current).pause();
            }
            if (tab == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                tab = Robolectric.buildActivity(cls, intent).create(); // attaches it
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                ReflectionHelpers.setField(Activity.class, tab.get(), "mParent", parent);
                Shadows.shadowOf(tab.get()).setParent(parent); // what getParent() answers under Robolectric
                tab.start().postCreate(null);
                tabs.put(id, tab);
            }
            if (resumed && !id.equals(current)) {
                tab.resume();
            }
            current = id;
            return tab.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : tabs.get(current).get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return tabs.containsKey(id) ? tabs.get(id).get() : null;
        }

        /**
         * The saved state is ignored here, whereas the platform's manager keeps it to restore its
         * activities.
         */
        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        /**
         * No tab's state is saved here, unlike the platform's manager, which gathers its
         * activities' saved states into a Bundle.
         */
        @Implementation
        protected Bundle saveInstanceState() {
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (current != null) {
                tabs.get(current).resume();
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            resumed = false;
            if (current != null) {
                tabs.get(current).pause();
            }
        }

        @Implementation
        protected void dispatchStop() {
            for (ActivityController<? extends Activity> tab : tabs.values()) {
                tab.stop();
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> tab : tabs.values()) {
                tab.destroy();
            }
            tabs.clear();
        }
    }
}
