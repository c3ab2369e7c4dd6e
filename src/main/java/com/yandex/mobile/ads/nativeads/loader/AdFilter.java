/*
 * Removes native ads whose app-package conditions fail on this device. An ad is rejected by its
 * exclusions if any listed package is installed within its allowed version range. It is rejected
 * by its requirements unless every listed package is. Both checks go through one helper that
 * treats a missing list as a pass and leave version checks to PackageVersionChecker. A response
 * that lost any ads is marked FILTERED.
 */
package com.yandex.mobile.ads.nativeads.loader;

import android.content.Context;

import com.yandex.mobile.ads.nativeads.model.AppPackage;
import com.yandex.mobile.ads.nativeads.model.AppPackageList;
import com.yandex.mobile.ads.nativeads.model.NativeAdData;
import com.yandex.mobile.ads.nativeads.model.NativeAdResponse;
import com.yandex.mobile.ads.report.status.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

class AdFilter {

    /**
     * Decides over a non-null package list; passesEntries calls it only after its null checks.
     */
    interface EntryPredicate {
        boolean accepts(List<AppPackage> entries);
    }

    private final PackageVersionChecker checker;

    AdFilter(Context context) {
        this.checker = new PackageVersionChecker(context);
    }

    NativeAdResponse filterAssets(NativeAdResponse pResponse) {
        // A null response, or a response with a null ad list, comes back unchanged.
        if (null != pResponse) {
            final List<NativeAdData> assets = pResponse.getNativeAds();
            if (null != assets) {
                final int originalSize = assets.size();
                final List<NativeAdData> filtered = new ArrayList<>();
                for (final NativeAdData asset : assets) {
                    // Exclusions are checked first, and && skips the requirements once an ad is
                    // excluded.
                    if (passesExclusions(asset) && passesRequirements(asset)) {
                        filtered.add(asset);
                    }
                }
                // Filtering only ever removes ads, so a smaller size means something was dropped.
                // With 3 ads in and 2 kept, the status is set; with all 3 kept, it is left alone.
                if (filtered.size() < originalSize) {
                    pResponse.setReportParameter("status", ResponseStatus.FILTERED);
                }
                // The response always gets the new list, even when nothing was removed.
                pResponse.setNativeAds(filtered);
            }
        }
        return pResponse;
    }

    private static boolean passesEntries(final AppPackageList pContainer, final EntryPredicate pPredicate) {
        if (null != pContainer) {
            final List<AppPackage> entries = pContainer.getPackages();
            if (null != entries) {
                return pPredicate.accepts(entries);
            }
        }
        // No container or no package list means no condition, so the ad passes.
        return true;
    }

    boolean passesExclusions(final NativeAdData pAsset) {
        return passesEntries(pAsset.getExclusions(), new EntryPredicate() {

            @Override
            public boolean accepts(final List<AppPackage> pEntries) {
                // An empty exclusion list passes, and a single allowed installed package is enough
                // to reject the ad.
                for (final AppPackage entry : pEntries) {
                    if (checker.isVersionAllowed(entry)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    boolean passesRequirements(final NativeAdData pAsset) {
        return passesEntries(pAsset.getRequirements(), new EntryPredicate() {

            @Override
            public boolean accepts(final List<AppPackage> pEntries) {
                // An empty requirement list passes; any package that is missing or outside its
                // range rejects the ad.
                for (final AppPackage entry : pEntries) {
                    if (!checker.isVersionAllowed(entry)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

}
