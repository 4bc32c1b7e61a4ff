package com.galnelor.air.video.v0240.model;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;

/**
 * What a 2.4 client asks browseService.getItems for. A null folderId lists the roots, which are
 * never sorted or filtered.
 */
@Serializable(name = "air.video.BrowseRequest", deserializeVersions = 240)
public class BrowseRequest {

    public static enum SortField {
        NAME,
        LAST_MODIFIED
    }

    public static enum SortDirection {
        ASC,
        DESC
    }

    private String folderId;
    private SortField sortField = SortField.NAME;
    private SortDirection sortDirection = SortDirection.ASC;
    private boolean filterOriginalItems;
    private boolean preloadDetails;

    @Serialized
    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    @Serialized
    public SortField getSortField() {
        return sortField;
    }

    public void setSortField(SortField sortField) {
        this.sortField = sortField;
    }

    @Serialized
    public SortDirection getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(SortDirection sortDirection) {
        this.sortDirection = sortDirection;
    }

    /**
     * True hides each original whose converted copy lies beside it.
     */
    @Serialized
    public boolean isFilterOriginalItems() {
        return filterOriginalItems;
    }

    public void setFilterOriginalItems(boolean filterOriginalItems) {
        this.filterOriginalItems = filterOriginalItems;
    }

    /**
     * True fills cached detail into the first items of the answer.
     */
    @Serialized
    public boolean isPreloadDetails() {
        return preloadDetails;
    }

    public void setPreloadDetails(boolean preloadDetails) {
        this.preloadDetails = preloadDetails;
    }

}
