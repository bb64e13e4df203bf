package com.sytanix.dataservices;

import javax.inject.Singleton;

/**
 * Remembers which page is in front, so that push messages about it can update the page instead of
 * raising a notification. Pages are enum constants: those of {@link Page} and of {@link FeatureToggle.Pages}.
 */
@Singleton
public class CurrentPageDataService {

    public enum Page {
        RECEIPT_LIST
    }

    private Enum<?> currentPage;

    /**
     * The page's activity calls this in onResume.
     */
    public final synchronized void setCurrentPage(Enum<?> page) {
        currentPage = page;
    }

    /**
     * The page's activity calls this in onPause. Only the given page is cleared, so a page that
     * pauses after the next one resumed leaves the newer entry alone.
     */
    public final synchronized void clearCurrentPage(Enum<?> page) {
        if (currentPage == page) {
            currentPage = null;
        }
    }

    public final synchronized boolean isCurrentPage(Enum<?> page) {
        return page != null && page == currentPage;
    }
}
