/*
 * Static helpers that hold no state, each making exactly one method call on the view or themed
 * context passed as its first argument and returning that call's result, if any. Overloads share
 * the name m and differ only in parameter types.
 */
package androidx.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.ActivityChooserView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ButtonBarLayout;
import androidx.appcompat.widget.SearchView;

public final /* synthetic */ class ImmLeaksCleaner$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns a new Context with the given configuration applied; the wrapper passed in keeps its
     * own configuration.
     */
    public static /* synthetic */ Context m(ContextThemeWrapper contextThemeWrapper, Configuration configuration) {
        return contextThemeWrapper.createConfigurationContext(configuration);
    }

    public static /* synthetic */ int m(AppCompatSpinner appCompatSpinner) {
        return appCompatSpinner.getTextDirection();
    }

    /**
     * Takes the same single spinner argument as the text-direction overload, so it needs a
     * distinct name.
     */
    public static /* synthetic */ int m$1(AppCompatSpinner appCompatSpinner) {
        return appCompatSpinner.getTextAlignment();
    }

    public static /* synthetic */ void m(ActionBarContainer actionBarContainer) {
        actionBarContainer.invalidateOutline();
    }

    /**
     * Passes all six remaining arguments through unchanged and in the same order.
     */
    public static /* synthetic */ void m(ActivityChooserView activityChooserView, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        activityChooserView.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static /* synthetic */ void m(ButtonBarLayout buttonBarLayout, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        buttonBarLayout.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static /* synthetic */ void m(SearchView.SearchAutoComplete searchAutoComplete) {
        searchAutoComplete.refreshAutoCompleteResults();
    }
}
