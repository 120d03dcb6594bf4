/*
 * Fixed table of filter options for each content section, with section numbers, filter kind codes,
 * display names and parameter names kept as constants. listOfFilterType builds the whole table as
 * a new list on every call, and getFilterTypeListBySec scans that list to keep the rows of one
 * section in table order. No state is shared between calls.
 */
package com.app.item;

import java.util.ArrayList;

public class FilterType {

    /**
     * Section numbers stored as filterTypeSec; TV is 3 and SPORT is 4, yet the table lists sport
     * rows before TV rows.
     */
    public static final int MOVIE = 1,
            SHOW = 2,
            TV = 3,
            SPORT = 4;

    public static final String LANGUAGE = "Language",
            GENRE = "Genre",
            ORDER_TYPE = "Order Type",
            CATEGORY = "Category";

    public static final String TY_LANGUAGE = "1",
            TY_GENRE = "2",
            TY_ORDER_TYPE = "3",
            TY_CATEGORY_SP = "4",
            TY_CATEGORY_TV = "5";

    /**
     * Both category constants hold "cat_id", so sport and TV category rows share one parameter
     * name and differ only in their kind codes "4" and "5".
     */
    public static final String PR_LANGUAGE = "lang_id",
            PR_GENRE = "genre_id",
            PR_ORDER = "filter",
            PR_CATEGORY_SP = "cat_id",
            PR_CATEGORY_TV = "cat_id";


    private int filterTypeSec;
    private String filterType;
    private String filterTypeName;
    private String filterTypeParameterName;

    /**
     * Leaves the section at 0 and every string null; the static table never contains such an
     * object.
     */
    public FilterType() {
        super();
    }

    public FilterType(int filterTypeSec, String filterType, String filterTypeName, String filterTypeParameterName) {
        this.filterTypeSec = filterTypeSec;
        this.filterType = filterType;
        this.filterTypeName = filterTypeName;
        this.filterTypeParameterName = filterTypeParameterName;
    }

    public String getFilterType() {
        return filterType;
    }

    public String getFilterTypeName() {
        return filterTypeName;
    }

    public int getFilterTypeSec() {
        return filterTypeSec;
    }

    public String getFilterTypeParameterName() {
        return filterTypeParameterName;
    }

    /**
     * Movie and show each get language, genre and order type rows; sport and TV each get a
     * category and an order type row, ten rows in all.
     */
    public static ArrayList<FilterType> listOfFilterType() {

        ArrayList<FilterType> globalList = new ArrayList<FilterType>();
        globalList.add(new FilterType(MOVIE, TY_LANGUAGE, LANGUAGE, PR_LANGUAGE));
        globalList.add(new FilterType(MOVIE, TY_GENRE, GENRE, PR_GENRE));
        globalList.add(new FilterType(MOVIE, TY_ORDER_TYPE, ORDER_TYPE, PR_ORDER));

        globalList.add(new FilterType(SHOW, TY_LANGUAGE, LANGUAGE, PR_LANGUAGE));
        globalList.add(new FilterType(SHOW, TY_GENRE, GENRE, PR_GENRE));
        globalList.add(new FilterType(SHOW, TY_ORDER_TYPE, ORDER_TYPE, PR_ORDER));

        globalList.add(new FilterType(SPORT, TY_CATEGORY_SP, CATEGORY, PR_CATEGORY_SP));
        globalList.add(new FilterType(SPORT, TY_ORDER_TYPE, ORDER_TYPE, PR_ORDER));

        globalList.add(new FilterType(TV, TY_CATEGORY_TV, CATEGORY, PR_CATEGORY_TV));
        globalList.add(new FilterType(TV, TY_ORDER_TYPE, ORDER_TYPE, PR_ORDER));

        return globalList;
    }

    /**
     * For example, getFilterTypeListBySec(TV) returns the TV category row with code "5" followed
     * by the TV order type row; an unknown section number returns an empty list, not null.
     */
    public static ArrayList<FilterType> getFilterTypeListBySec(int fSec) {
        ArrayList<FilterType> globalList = listOfFilterType();
        ArrayList<FilterType> mGlobalList = new ArrayList<FilterType>();
        for (FilterType fType : globalList) {
            if (fType.getFilterTypeSec() == fSec) {
                mGlobalList.add(fType);
            }
        }

        return mGlobalList;
    }
}
