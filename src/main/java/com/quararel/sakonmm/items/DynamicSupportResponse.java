/*
 * Gson model for a reply listing support tickets. The JSON array under GetSelfServiceTicketsResult
 * is mapped to a list of inner objects, each holding a category id, a subcategory id and a display
 * name.
 */
package com.quararel.sakonmm.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DynamicSupportResponse {

    @SerializedName("GetSelfServiceTicketsResult")
    @Expose
    private List<GetSelfServiceTicketsResult> results = null;

    public List<GetSelfServiceTicketsResult> getResults() {
        return results;
    }

    public class GetSelfServiceTicketsResult {

        /**
         * The ids are boxed Integers, so a missing JSON value leaves null rather than zero.
         */
        @SerializedName("CategoryId")
        @Expose
        private Integer categoryId;
        @SerializedName("SubCategoryId")
        @Expose
        private Integer subCategoryId;
        @SerializedName("TicketDisplayName")
        @Expose
        private String ticketDisplayName;

        public Integer getCategoryId() {
            return categoryId;
        }

        public Integer getSubCategoryId() {
            return subCategoryId;
        }

        public String getTicketDisplayName() {
            return ticketDisplayName;
        }
    }

}
