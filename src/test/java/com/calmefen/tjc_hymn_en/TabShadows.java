package com.calmefen.tjc_hymn_en;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test-only stand-ins for Robolectric's own TabHost and TabActivity shadows, which only record
 * tabs: these empty ones let the framework's code run, so each tab embeds its activity as on a phone.
 */
public class TabShadows {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SandboxAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
	    return false;
	}
    }
}
