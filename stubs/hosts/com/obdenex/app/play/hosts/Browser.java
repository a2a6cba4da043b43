// Stand-in for the browser that provides the Trusted Web Activity, a host that is not rebuilt here.
// It speaks the custom tabs service protocol to the app and hands the message channel to the Page.
package com.obdenex.app.play.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import com.obdenex.app.play.LegacyTicketVerifier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.function.Consumer;

public class Browser extends CustomTabsService {
    public static final String PACKAGE = "org.example.browser";
    public Page page;
    public Consumer<String> log = line -> {};
    private boolean channel;

    /** Installs the browser on the device: its https activity, its service, and the binding to it. */
    public static Browser install(Application app) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName tab = new ComponentName(PACKAGE, PACKAGE + ".Tab");
        ComponentName service = new ComponentName(PACKAGE, Browser.class.getName());
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("https");
        pm.addActivityIfNotPresent(tab);
        pm.addIntentFilterForActivity(tab, view);
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature("b0")});
        pm.getInternalMutablePackageInfo(PACKAGE).signingInfo = signing;
        Browser browser = Robolectric.setupService(Browser.class);
        Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, browser.onBind(bind));
        return browser;
    }

    /** Opens a Trusted Web Activity intent: the page loads at its URL. */
    public void open(Intent intent) {
        // Sends the started and finished navigation events at once without loading the intent's
        // URL, whereas a browser reports them as the page actually loads.
        CustomTabsCallback callback = CustomTabsSessionToken.getSessionTokenFromIntent(intent).getCallback();
        channel = false;
        callback.onNavigationEvent(CustomTabsCallback.NAVIGATION_STARTED, null);
        callback.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken session) {
        return true;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) {
        // Reports the relationship as verified from the origin alone, with no Digital Asset Links
        // lookup, unlike a browser.
        boolean verified = relation == RELATION_USE_AS_ORIGIN && Uri.parse(LegacyTicketVerifier.ORIGIN).equals(origin);
        session.getCallback().onRelationshipValidationResult(relation, origin, verified, null);
        return true;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri postMessageOrigin) {
        channel = true;
        session.getCallback().onMessageChannelReady(null);
        return true;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) {
        if (!channel) return RESULT_FAILURE_MESSAGING_ERROR;
        log.accept("app -> page: " + message);
        try {
            // The page answers within this call, so the reply reaches the callback before
            // postMessage returns; a browser relays messages asynchronously.
            String answer = page.answer(message);
            if (answer != null) {
                log.accept("page -> app: " + answer);
                session.getCallback().onPostMessage(answer, null);
            }
        } catch (Exception error) {
            return RESULT_FAILURE_REMOTE_ERROR;
        }
        return RESULT_SUCCESS;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String command, Bundle extras) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
