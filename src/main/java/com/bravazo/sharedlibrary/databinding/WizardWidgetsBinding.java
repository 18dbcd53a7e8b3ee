/*
 * Gives typed access to the views of the wizard_widgets layout: the header, choice and preview
 * columns, the titles and subtitles, the scroll view, the four checkboxes and the overlay preview.
 * Both inflate overloads build the layout and pass its root to bind. bind looks up each child by
 * id in a fixed order and builds the holder only when all of them are found. If any is missing, it
 * throws instead, so every public field of a returned binding refers to a real view.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;
import com.bravazo.sharedlibrary.settings.SlideshowOverlayPreviewView;

public final class WizardWidgetsBinding implements ViewBinding {
    /**
     * The layout's top-level view, which getRoot hands back. bind casts it to LinearLayout, so the
     * layout's root element must be a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout answersColumn;

    @NonNull
    public final LinearLayout choicesColumn;

    @NonNull
    public final LinearLayout headerColumn;

    @NonNull
    public final ScrollView messageScrollview;

    @NonNull
    public final LinearLayout previewColumn;

    @NonNull
    public final TextView slideshowWidgetsSubtitle;

    @NonNull
    public final TextView slideshowWidgetsTitle;

    @NonNull
    public final LinearLayout widgetChoices;

    @NonNull
    public final CheckBox widgetClock;

    @NonNull
    public final LinearLayout widgetContent;

    @NonNull
    public final CheckBox widgetInfo;

    @NonNull
    public final CheckBox widgetMap;

    /**
     * A custom view type from the settings package rather than a framework widget, so the layout
     * must declare exactly this class for the widget_preview id.
     */
    @NonNull
    public final SlideshowOverlayPreviewView widgetPreview;

    @NonNull
    public final TextView widgetSubtitle;

    @NonNull
    public final CheckBox widgetWeather;

    @NonNull
    public final TextView widgetsTitle;

    /**
     * Private, so instances come only from bind, which passes a non-null view for every argument.
     */
    private WizardWidgetsBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout answersColumn, @NonNull LinearLayout choicesColumn,
            @NonNull LinearLayout headerColumn, @NonNull ScrollView messageScrollview,
            @NonNull LinearLayout previewColumn, @NonNull TextView slideshowWidgetsSubtitle,
            @NonNull TextView slideshowWidgetsTitle, @NonNull LinearLayout widgetChoices,
            @NonNull CheckBox widgetClock, @NonNull LinearLayout widgetContent, @NonNull CheckBox widgetInfo,
            @NonNull CheckBox widgetMap, @NonNull SlideshowOverlayPreviewView widgetPreview,
            @NonNull TextView widgetSubtitle, @NonNull CheckBox widgetWeather,
            @NonNull TextView widgetsTitle) {
        this.rootView = rootView;
        this.answersColumn = answersColumn;
        this.choicesColumn = choicesColumn;
        this.headerColumn = headerColumn;
        this.messageScrollview = messageScrollview;
        this.previewColumn = previewColumn;
        this.slideshowWidgetsSubtitle = slideshowWidgetsSubtitle;
        this.slideshowWidgetsTitle = slideshowWidgetsTitle;
        this.widgetChoices = widgetChoices;
        this.widgetClock = widgetClock;
        this.widgetContent = widgetContent;
        this.widgetInfo = widgetInfo;
        this.widgetMap = widgetMap;
        this.widgetPreview = widgetPreview;
        this.widgetSubtitle = widgetSubtitle;
        this.widgetWeather = widgetWeather;
        this.widgetsTitle = widgetsTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WizardWidgetsBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is inflated without parent layout params and is left detached;
        // the caller must add it to a hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WizardWidgetsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToParent false and attaches by hand below, while still
        // passing parent so the root gets layout params suited to it. If attachToParent is true,
        // parent must be non-null, or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.wizard_widgets, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after attaching, so the returned fields point at the same views now
        // inside parent.
        return bind(root);
    }

    @NonNull
    public static WizardWidgetsBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress. After a break it still names the view that was
        // not found, which the exception message reports.
        int id;
        // Each lookup that returns null breaks out of this labeled block and falls through to the
        // throw. Only when every lookup succeeds is the return statement reached.
        missingId: {
            id = R.id.answers_column;
            // Searches the descendants of rootView for this id and yields null rather than
            // throwing when none matches.
            LinearLayout answersColumn = ViewBindings.findChildViewById(rootView, id);
            if (answersColumn == null) {
                break missingId;
            }
            id = R.id.choices_column;
            LinearLayout choicesColumn = ViewBindings.findChildViewById(rootView, id);
            if (choicesColumn == null) {
                break missingId;
            }
            id = R.id.header_column;
            LinearLayout headerColumn = ViewBindings.findChildViewById(rootView, id);
            if (headerColumn == null) {
                break missingId;
            }
            id = R.id.message_scrollview;
            ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
            if (messageScrollview == null) {
                break missingId;
            }
            id = R.id.preview_column;
            LinearLayout previewColumn = ViewBindings.findChildViewById(rootView, id);
            if (previewColumn == null) {
                break missingId;
            }
            id = R.id.slideshow_widgets_subtitle;
            TextView slideshowWidgetsSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (slideshowWidgetsSubtitle == null) {
                break missingId;
            }
            id = R.id.slideshow_widgets_title;
            TextView slideshowWidgetsTitle = ViewBindings.findChildViewById(rootView, id);
            if (slideshowWidgetsTitle == null) {
                break missingId;
            }
            id = R.id.widget_choices;
            LinearLayout widgetChoices = ViewBindings.findChildViewById(rootView, id);
            if (widgetChoices == null) {
                break missingId;
            }
            id = R.id.widget_clock;
            CheckBox widgetClock = ViewBindings.findChildViewById(rootView, id);
            if (widgetClock == null) {
                break missingId;
            }
            id = R.id.widget_content;
            LinearLayout widgetContent = ViewBindings.findChildViewById(rootView, id);
            if (widgetContent == null) {
                break missingId;
            }
            id = R.id.widget_info;
            CheckBox widgetInfo = ViewBindings.findChildViewById(rootView, id);
            if (widgetInfo == null) {
                break missingId;
            }
            id = R.id.widget_map;
            CheckBox widgetMap = ViewBindings.findChildViewById(rootView, id);
            if (widgetMap == null) {
                break missingId;
            }
            id = R.id.widget_preview;
            SlideshowOverlayPreviewView widgetPreview = ViewBindings.findChildViewById(rootView, id);
            if (widgetPreview == null) {
                break missingId;
            }
            id = R.id.widget_subtitle;
            TextView widgetSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (widgetSubtitle == null) {
                break missingId;
            }
            id = R.id.widget_weather;
            CheckBox widgetWeather = ViewBindings.findChildViewById(rootView, id);
            if (widgetWeather == null) {
                break missingId;
            }
            id = R.id.widgets_title;
            TextView widgetsTitle = ViewBindings.findChildViewById(rootView, id);
            if (widgetsTitle == null) {
                break missingId;
            }
            // If the root is not a LinearLayout, this cast throws ClassCastException even when
            // every child was found.
            return new WizardWidgetsBinding((LinearLayout) rootView, answersColumn, choicesColumn,
                    headerColumn, messageScrollview, previewColumn, slideshowWidgetsSubtitle,
                    slideshowWidgetsTitle, widgetChoices, widgetClock, widgetContent, widgetInfo,
                    widgetMap, widgetPreview, widgetSubtitle, widgetWeather, widgetsTitle);
        }
        // getResourceName gives the package:type/entry form. For example, when widget_map is
        // absent, id still holds R.id.widget_map and the message ends with something like
        // yourpackage:id/widget_map.
        throw new NullPointerException("Missing required view with ID: "
            .concat(rootView.getResources().getResourceName(id)));
    }
}
