/*
 * Holds app-wide state on an Application subclass: five String arrays (cables, couplers,
 * splitters, indoor and outdoor taps), a unit string, a fullscreen flag, the current search text
 * and an insertion-loss file name. The arrays and unit have no default, so a setter must run
 * before the matching getter or the getter reports an uninitialized property through Intrinsics.
 * The search text starts as an empty string, and its setter rejects null. The fullscreen flag and
 * insertion-loss file name are stored and returned with no checks.
 */
package dralario.listview;

import kotlin.jvm.internal.Intrinsics;

import android.app.Application;

public final class Globals extends Application {
    /**
     * These six fields are public, so other code can assign them directly and skip the setters'
     * null checks. Reading a field directly while it is unset gives null rather than the getter's
     * uninitialized-property report.
     */
    public String[] cables;
    public String[] couplers;
    public String[] splitters;
    public String[] indoortaps;
    public String[] outdoortaps;
    public String unit;

    /**
     * Defaults to false until setFullscreen is called.
     */
    private boolean fullscreen;

    /**
     * Starts non-null and setSearchText checks its argument, so getSearchText has no uninitialized
     * check.
     */
    private String searchText = "";
    /**
     * Defaults to null, and setInsertionLossFile accepts null, so callers of getInsertionLossFile
     * must handle a null result.
     */
    private String insertionLossFile;
    public final boolean isFullscreen() {
        return this.fullscreen;
    }

    public final void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public final String[] getCables() {
        String[] value = this.cables;
        // An unset field is passed to Intrinsics.throwUninitializedPropertyAccessException by its
        // field name. If that call returns, the null is still returned.
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cables");
        }

        return value;
    }

    public final void setCables(String[] cables) {
        // Every checked setter hands the new value to Intrinsics.checkParameterIsNotNull before
        // storing it. The later getters follow the same pattern.
        Intrinsics.checkParameterIsNotNull(cables, "<set-?>");
        this.cables = cables;
    }

    public final String[] getCouplers() {
        String[] value = this.couplers;
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("couplers");
        }

        return value;
    }

    public final void setCouplers(String[] couplers) {
        Intrinsics.checkParameterIsNotNull(couplers, "<set-?>");
        this.couplers = couplers;
    }

    public final String[] getSplitters() {
        String[] value = this.splitters;
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("splitters");
        }

        return value;
    }

    public final void setSplitters(String[] splitters) {
        Intrinsics.checkParameterIsNotNull(splitters, "<set-?>");
        this.splitters = splitters;
    }

    public final String[] getIndoortaps() {
        String[] value = this.indoortaps;
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("indoortaps");
        }

        return value;
    }

    public final void setIndoortaps(String[] indoortaps) {
        Intrinsics.checkParameterIsNotNull(indoortaps, "<set-?>");
        this.indoortaps = indoortaps;
    }

    public final String[] getOutdoortaps() {
        String[] value = this.outdoortaps;
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("outdoortaps");
        }

        return value;
    }

    public final void setOutdoortaps(String[] outdoortaps) {
        Intrinsics.checkParameterIsNotNull(outdoortaps, "<set-?>");
        this.outdoortaps = outdoortaps;
    }

    public final String getUnit() {
        String value = this.unit;
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("unit");
        }

        return value;
    }

    public final void setUnit(String unit) {
        Intrinsics.checkParameterIsNotNull(unit, "<set-?>");
        this.unit = unit;
    }

    public final String getSearchText() {
        return this.searchText;
    }

    public final void setSearchText(String searchText) {
        Intrinsics.checkParameterIsNotNull(searchText, "<set-?>");
        this.searchText = searchText;
    }

    public final String getInsertionLossFile() {
        return this.insertionLossFile;
    }

    /**
     * Unlike the other String setters, this one has no null check, so passing null clears the
     * stored name.
     */
    public final void setInsertionLossFile(String insertionLossFile) {
        this.insertionLossFile = insertionLossFile;
    }
}
