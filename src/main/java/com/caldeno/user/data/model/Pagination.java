/*
 * Read-only Gson model with boxed Integers, so any key absent from the answer stays null rather
 * than zero.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Paging of a venue list. next_page is null on the last page.
 */
public class Pagination {

    @SerializedName("total_pages")
    @Expose
    private Integer totalPages;
    @SerializedName("total_count")
    @Expose
    private Integer totalCount;
    @SerializedName("current_page")
    @Expose
    private Integer currentPage;
    @SerializedName("next_page")
    @Expose
    private Integer nextPage;

    public Integer getTotalPages() {
        return totalPages;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    /**
     * Boxed, so compare it against null before unboxing; unboxing a null into int throws
     * NullPointerException.
     */
    public Integer getNextPage() {
        return nextPage;
    }
}
