/*
 * Reads Wi-Fi state from WifiManager: the SSIDs of saved networks, and whether the current
 * connection's SSID appears in a given set of names. Both functions strip every double quote, so
 * names compare equal whether or not the platform wrapped them in quotes.
 */
package org.zenrodex.denotify.ui2;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class WifiNetworksKt {

    public static final List<String> getConfiguredSsids(WifiManager $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Iterable result;
        // A null result gives an empty list.
        List configuredNetworks = $receiver.getConfiguredNetworks();
        Iterable source;
        if (configuredNetworks != null) {
            source = (Iterable) configuredNetworks;
            // collectionSizeOrDefault gives the source's size when it is a Collection and 10
            // otherwise, to presize the list.
            Collection destination = (Collection) new ArrayList(CollectionsKt.collectionSizeOrDefault(source, 10));
            Iterator iterator;
            Object item;
            for (iterator = source.iterator(); iterator.hasNext(); ) {
                item = iterator.next();
                WifiConfiguration configuration = (WifiConfiguration) item;
                destination.add(configuration.SSID);
            }
            source = (Iterable) (List) destination;
            result = destination = (Collection) new ArrayList(CollectionsKt.collectionSizeOrDefault(source, 10));
            for (iterator = source.iterator(); iterator.hasNext(); ) {
                item = iterator.next();
                String ssid = (String) item;
                // Removes every quote, not just the outer pair: "\"Home\"" becomes "Home", and a
                // quote inside a name is removed too.
                destination.add(StringsKt.replace(ssid, "\"", "", false));
            }
        } else {
            result = (Iterable) CollectionsKt.emptyList();
        }
        return (List) result;
    }

    public static final boolean isConnectedTo(WifiManager $receiver, Collection<String> networks) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(networks, "networks");
        String cleanedCurrentNetwork = null;
        boolean res;
        // With Wi-Fi off the result is false without reading connection info.
        if ($receiver.isWifiEnabled()) {
            WifiInfo connectionInfo = $receiver.getConnectionInfo();
            if (connectionInfo != null) {
                String cur = connectionInfo.getSSID();
                if (cur != null) {
                    // When there is no connection info or SSID, cleanedCurrentNetwork stays null,
                    // so only a null entry in networks can match.
                    cleanedCurrentNetwork = StringsKt.replace(cur, "\"", "", false);
                }
            }
            Iterable<String> candidates = (Iterable) networks;
            Collection matches = (Collection) new ArrayList();
            for (Iterator iterator = candidates.iterator(); iterator.hasNext(); ) {
                Object item = iterator.next();
                String network = (String) item;
                // A null-safe, case-sensitive exact comparison; entries in networks must already
                // be free of quotes to match.
                if (Intrinsics.areEqual((Object) network, (Object) cleanedCurrentNetwork)) {
                    matches.add(item);
                }
            }
            // The XOR negates isEmpty, so any match gives true: current "\"Home\"" against
            // {"Home","Work"} matches "Home" and returns true.
            res = ((List) matches).isEmpty() ^ true;
        } else {
            res = false;
        }
        return res;
    }
}
