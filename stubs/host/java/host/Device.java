// Stand-in for the part of an Android device that Robolectric leaves out: creating the manifest's content providers.
package host;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android creates the content providers the manifest declares (here the Facebook SDK's init provider, which a real
 * build merges in) when the app starts; Robolectric does not, so the host (stubs/start and the tests) calls
 * {@link #installProviders()} once it has started.
 */
public final class Device {

    private Device() {
    }

    public static void installProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }
}
