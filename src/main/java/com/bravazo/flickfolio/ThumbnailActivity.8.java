package com.bravazo.flickfolio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bravazo.flickfolio.adapters.GroupListAdapter;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.tasks.DeleteAsyncTask;
import com.bravazo.flickfolio.tasks.GetImagesAsyncTask;
import com.bravazo.sharedlibrary.FavoriteUi;
import com.bravazo.sharedlibrary.RemoteConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Thumbnail grid activity with a favorites filter, adding images to groups, media scanning, and
 * reloads when child screens return.
 */
@SuppressWarnings({"Convert2Diamond", "Convert2Lambda"})
public class ThumbnailActivity extends CastActivity implements ITagFilterActivity, IProgress, IMediaScanner, IRefresh, ActivityCompat.OnRequestPermissionsResultCallback
{
    private Bravazo m_bravazo = null;
    private GridView m_gridView = null;
    private MaterialDialog m_progressDialog = null;
    // 0 shows all photos; any positive value shows favorites only.
    private int m_ratingFilter = 0;
    // Non-null only while a media scan connection is open or being opened.
    private MediaScannerConnection m_scanner = null;
    private boolean m_selectAll = true;

    // Shows a multi-choice list of the account's groups and adds the images to the chosen ones.
    // Named sets of groups live in default shared preferences. "add.selections" holds the set
    // names and "selections.<name>" holds that set's group ids, both "|"-separated. A header
    // spinner reapplies a saved set.
    public static void addToGroup(final Activity parent, final Bravazo bravazo, final List<SnapImage> images)
    {
        try
        {
            final SnapAlbum[] groups = bravazo.getGroups(parent, false);
            HashMap<Integer, Integer> loaded = new HashMap<Integer, Integer>();
            GroupListAdapter.load(parent, loaded, groups);
            final List<SnapAlbum> selected = new ArrayList<SnapAlbum>();
            List<SnapAlbum> unselected = new ArrayList<SnapAlbum>();
            for(int i = 0; i < groups.length; i++)
            {
                if (loaded.containsKey(i))
                {
                    selected.add(groups[i]);
                }
                else
                {
                    unselected.add(groups[i]);
                }
            }
            // Groups whose index is a key in loaded are listed first and the rest after, each part
            // keeping its original order.
            selected.addAll(unselected);
            // Because selected has the same length as groups, toArray fills and returns groups
            // itself, so groups is reordered in place. From here on, every dialog index is an
            // index into selected, not into the original group order.
            SnapAlbum[] temp = selected.toArray(groups);
            final String[] names = new String[temp.length];
            for(int i = 0; i < temp.length; i++)
            {
                names[i] = (String) temp[i].get("name");
            }
            final boolean selections[] = new boolean[names.length];
            LayoutInflater layoutInflater =  (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View header = layoutInflater.inflate(R.layout.addgroupheader, null);
            final Spinner spinner = header.findViewById(R.id.selections);
            header.setVisibility(View.GONE);
            final MaterialDialog dialog = new MaterialDialog.Builder(parent)
                .title(R.string.menu_addgroup)
                .items(names)
                .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice()
                {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text)
                    {
                        // With alwaysCallMultiChoiceCallback this runs on every check change. The
                        // array is rebuilt from which each time, so it always mirrors the checked
                        // rows, and the save action reads it instead of asking the dialog.
                        Arrays.fill(selections, false);
                        for(Integer index : which)
                        {
                            int i = index;
                            Bravazo.log("Dialog onSelection: " + i);
                            selections[i] = true;
                        }
                        // Returning true lets the check change go through.
                        return (true);
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .callback(new MaterialDialog.ButtonCallback()
                {
                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        List<SnapAlbum> addToGroups = new ArrayList<SnapAlbum>();
                        // These indices refer to positions in selected, matching the order of
                        // names.
                        Integer[] selections = dialog.getSelectedIndices();
                        if (selections != null)
                        {
                            Bravazo.log("selections length:" + selections.length + " selected size: " + selected.size());
                            for(int i = 0; i < selections.length; i++)
                            {

                                Bravazo.log("dialog selection: " + i + " " + selections[i]);
                                addToGroups.add(selected.get(selections[i]));
                            }
                        }
                        Bravazo.log("Selection size: " + selections.length + " addToGroups: " + addToGroups.size());
                        if (addToGroups.size() > 0)
                        {
                            MaterialDialog addDialog = ImageContextMenu.addToGroups(parent, bravazo, images, addToGroups);
                            ((IProgress)parent).setProgress(addDialog);
                            // The dialog was built with autoDismiss(false), so returning here
                            // keeps it open when addToGroups gives back null. An empty choice
                            // closes it without adding anything.
                            if (addDialog == null)
                                return;
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog)
                    {
                        // An explicit cancel is needed because autoDismiss(false) stops the
                        // buttons from closing the dialog themselves.
                        dialog.cancel();
                    }

                    @Override
                    public void onNeutral(final MaterialDialog dialog)
                    {
                        final MaterialDialog saveDialog = new MaterialDialog.Builder(parent)
                                .title(R.string.menu_save)
                                .negativeText(R.string.dialog_cancel)
                                .positiveText(R.string.dialog_ok)
                                .positiveFocus(true)
                                .customView(R.layout.saveselection, true)
                                .showListener(new DialogInterface.OnShowListener() 
                                {
                                    @Override
                                    public void onShow(DialogInterface dialog) 
                                    {
                                        EditText selectionName = (EditText) ((MaterialDialog)dialog).findViewById(R.id.selectionName);
                                        selectionName.requestFocus();
                                    }
                                })
                                .callback(new MaterialDialog.ButtonCallback()
                                {
                                    @Override
                                    public void onPositive(MaterialDialog positiveDialog)
                                    {
                                        View view = positiveDialog.findViewById(R.id.selectionName);
                                        EditText selectionName = (EditText)view;
                                        String name = selectionName.getText().toString();
                                        // An empty name saves nothing.
                                        if (name.equals(""))
                                            return;
                                        List<SnapAlbum> addToGroups = new ArrayList<SnapAlbum>();
                                        // This is the boolean array kept by the list callback;
                                        // position i matches selected.get(i) and names[i].
                                        for(int i = 0; i < selections.length; i++)
                                        {
                                            if (selections[i])
                                                addToGroups.add(selected.get(i));
                                        }
                                        String groupString = "";
                                        for(SnapAlbum qualified : addToGroups)
                                        {
                                            // Group ids are stored each followed by "|", for
                                            // example "a|b|". The spinner listener splits on "|"
                                            // and skips empty tokens, so the trailing separator
                                            // does no harm. An id containing "|" would be read
                                            // back as two ids.
                                            groupString += qualified.get("id") + "|";
                                        }
                                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(parent);
                                        List<String> selectionsNames = new ArrayList<String>();
                                        String sourceString = sharedPreferences.getString("add.selections", "");
                                        StringTokenizer tokenizer = new StringTokenizer(sourceString, "|");
                                        while (tokenizer.hasMoreElements())
                                        {
                                            selectionsNames.add(tokenizer.nextToken());
                                        }
                                        // Saving under an existing name keeps a single entry in
                                        // the name list and overwrites its group ids.
                                        if (!selectionsNames.contains(name))
                                            selectionsNames.add(name);
                                        String namesString = "";
                                        for(String qualified : selectionsNames)
                                        {
                                            namesString += qualified + "|";
                                        }
                                        SharedPreferences.Editor edit = sharedPreferences.edit();
                                        edit.putString("add.selections", namesString);
                                        edit.putString("selections." + name, groupString);
                                        edit.apply();
                                        int index = getGroupSelectionIndex(parent, name);
                                        // The spinner listener treats position 0 as no saved set,
                                        // so saved entries sit one position higher than their
                                        // index.
                                        loadGroupSelections(parent, spinner, getGroupSelectionNames(parent), index + 1);
                                        header.setVisibility(View.VISIBLE);
                                        // Let the header lay out before shifting the list below it
                                        new Handler().postDelayed(new Runnable() 
                                        {
                                            @Override
                                            public void run() 
                                            {
                                                // Visibility is read again when the delayed task
                                                // runs, so the margin matches the header's state at
                                                // that moment.
                                                if (header.getVisibility() == View.VISIBLE)
                                                {
                                                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialog.getRecyclerView().getLayoutParams();
                                                    // The list is pushed down by the header's height so
                                                    // the header overlay does not cover its first rows.
                                                    layoutParams.topMargin = header.getHeight();
                                                    dialog.getRecyclerView().setLayoutParams(layoutParams);
                                                }
                                                else
                                                {
                                                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialog.getRecyclerView().getLayoutParams();
                                                    layoutParams.topMargin = 0;
                                                    dialog.getRecyclerView().setLayoutParams(layoutParams);
                                                }
                                            }
                                        }, 100);       
                                    }
                                })
                            .build();
                        saveDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        saveDialog.show();
                    }
                })
                .autoDismiss(false)
                .positiveText(R.string.dialog_ok)
                .positiveFocus(true)
                .negativeText(R.string.dialog_cancel)
                .neutralText(R.string.menu_save)
                .build();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
            List<String> names2 = getGroupSelectionNames(parent);
            if (names2.size() > 0)
                header.setVisibility(View.VISIBLE);

            loadGroupSelections(parent, spinner, names2, 0);
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Checks are cleared first. The placeholder at position 0 then leaves nothing
                    // checked, and a saved set replaces the current checks rather than adding to
                    // them.
                    dialog.setSelectedIndices(new Integer[0]);
                    if (position == 0)
                        return;
                    String name = (String)spinner.getAdapter().getItem(position);
                    List<String> groupIds = new ArrayList<String>();
                    StringTokenizer tokenizer = new StringTokenizer(prefs.getString("selections." + name, ""), "|");
                    while (tokenizer.hasMoreElements())
                    {
                        groupIds.add(tokenizer.nextToken());
                    }
                    List<Integer> indexes = new ArrayList<Integer>();
                    // Ids with no matching group are skipped, and each id maps to the first group
                    // in selected with that id.
                    for(String groupId : groupIds)
                    {
                        int index = 0;
                        for(SnapAlbum album : selected)
                        {
                            if (groupId.equals(album.get("id")))
                            {
                                indexes.add(index);
                                break;
                            }
                            index++;
                        }
                    }
                    Integer[] selections = new Integer[indexes.size()];
                    indexes.toArray(selections);
                    dialog.setSelectedIndices(selections);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
            // The header is added as a child of the list's parent FrameLayout, pinned to the top.
            // Only the list's top margin keeps the two from overlapping.
            FrameLayout dialogParent = (FrameLayout)dialog.getRecyclerView().getParent();
            FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            headerParams.gravity = Gravity.TOP; 
            header.setLayoutParams(headerParams);
            dialogParent.addView(header);

            final DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialogInterface)
                {
                    // This runs on show and again after the edit dialog changes the header, so the
                    // list margin always follows the header's visibility.
                    if (header.getVisibility() == View.VISIBLE)
                    {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialog.getRecyclerView().getLayoutParams();
                        layoutParams.topMargin = header.getHeight();
                        dialog.getRecyclerView().setLayoutParams(layoutParams);
                    }
                    else
                    {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialog.getRecyclerView().getLayoutParams();
                        layoutParams.topMargin = 0;
                        dialog.getRecyclerView().setLayoutParams(layoutParams);
                    }
                }
            };

            dialog.setOnShowListener(onShowListener);
            ImageButton edit = header.findViewById(R.id.edit);
            edit.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    final List<String> names = getGroupSelectionNames(parent);
                    String[] itemnames = new String[names.size()];
                    names.toArray(itemnames);
                    final boolean selections[] = new boolean[itemnames.length];
                    final MaterialDialog dialog = new MaterialDialog.Builder(parent)
                        .title(R.string.dialog_remove)
                        .items(itemnames)
                        .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice()
                        {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text)
                            {
                                Arrays.fill(selections, false);
                                for(Integer index : which)
                                {
                                    int i = index;
                                    selections[i] = true;
                                }
                                return (true);
                            }
                        })
                        .alwaysCallMultiChoiceCallback()
                        .callback(new MaterialDialog.ButtonCallback()
                        {
                            @Override
                            public void onPositive(MaterialDialog dialog)
                            {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(parent);
                                String namesString = "";
                                for(int i = 0; i < itemnames.length; i++)
                                {
                                    // The name list is rewritten with only the unchecked names, in
                                    // their original order, each followed by "|".
                                    if (!selections[i])
                                        namesString += itemnames[i] + "|";
                                }
                                SharedPreferences.Editor edit = sharedPreferences.edit();
                                edit.putString("add.selections", namesString);
                                SDKHelper.commit(edit);
                                List<String> names = getGroupSelectionNames(parent);
                                loadGroupSelections(parent, spinner, names, 0); 
                                // When every saved name was removed, the header is hidden and the
                                // list margin goes back to 0.
                                if (namesString.equals(""))
                                {
                                    header.setVisibility(View.GONE);
                                    onShowListener.onShow(dialog);
                                    return;
                                }
                                header.setVisibility(View.VISIBLE);
                                onShowListener.onShow(dialog);          
                            }
                        })
                        .positiveText(R.string.dialog_remove)
                        .positiveFocus(true)
                        .negativeText(R.string.dialog_cancel)
                        .build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                }
            });

            // D-pad left/right moves focus between the positive and negative buttons
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        	
	                @Override
	                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
	                    if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN ) {
	                    	if (dialog.getActionButton(DialogAction.NEGATIVE).hasFocus())
	                    	{
	                    		dialog.getActionButton(DialogAction.POSITIVE).requestFocus();
	                    	}
	                    	else
	                    	{
	                    		dialog.getActionButton(DialogAction.NEGATIVE).requestFocus();
	                    	}
                			// Returning true consumes the key, so the default focus search does
                			// not move focus a second time. From any other focused view, right
                			// goes to the negative button and left to the positive one.
                			return true;
	                    }
	                    if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN ) {
	                    	if (dialog.getActionButton(DialogAction.POSITIVE).hasFocus())
	                    	{
	                    		dialog.getActionButton(DialogAction.NEGATIVE).requestFocus();
	                    	}
	                    	else
	                    	{
	                    		dialog.getActionButton(DialogAction.POSITIVE).requestFocus();
	                    	}
                			return true;
	                    }
	                    return false;
	                }
	            });

            dialog.show();
            
        }
        catch(Throwable e)
        {
            // Any failure while building the dialog is only logged, and no dialog is shown.
            Bravazo.log("AddToGroupError", e);
        }
    }

    private void showFavoriteFilter()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        View view = getLayoutInflater().inflate(R.layout.thumbnail_filter_bottomsheet, null);
        if (SDKHelper.isTV(this))
        {
            // Padding is the stored "calibrate" value plus 2 pixels on every side. For example, 10
            // gives 12, and no stored value gives 2.
            int size = prefs.getInt("calibrate", 0) + 2;
            view.setPadding(size, size, size, size);
            View nestedLayout = view.findViewById(R.id.nested_layout);
            if (nestedLayout != null)
                nestedLayout.setPadding(SDKHelper.scaleToDPI(this, 8), 0, SDKHelper.scaleToDPI(this, 8), 0);
        }
        view.findViewById(R.id.bottom_sheet_header).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.bottom_sheet_header_title)).setText(R.string.filter);
        ((ImageView)view.findViewById(R.id.bottom_sheet_header_icon)).setImageResource(R.drawable.ic_rating_filter);

        BottomSheetItem favorites = (BottomSheetItem)view.findViewById(R.id.filter_favorites);
        BottomSheetItem allPhotos = (BottomSheetItem)view.findViewById(R.id.filter_all_photos);
        boolean favoritesSelected = m_ratingFilter > 0;

        favorites.setImageResource(favoritesSelected ? R.drawable.ic_check : 0);
        allPhotos.setImageResource(favoritesSelected ? 0 : R.drawable.ic_check);
        favorites.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setFavoriteFilter(true);
                dialog.dismiss();
            }
        });
        allPhotos.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setFavoriteFilter(false);
                dialog.dismiss();
            }
        });
        View selectedItem = favoritesSelected ? favorites : allPhotos;
        dialog.setContentView(view);
        // The sheet opens fully expanded so both choices are visible at once.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // Focus moves to the current choice once the sheet is shown, so D-pad users start
                // on the checked item.
                selectedItem.requestFocus();
            }
        });
        dialog.show();
    }

    private void updateFavoriteFilterButton()
    {
        FavoriteUi.renderFilterButton((ImageButton)findViewById(R.id.ratingFilter), m_ratingFilter > 0);
    }

    private void toggleFavoriteFilter()
    {
        setFavoriteFilter(!(m_ratingFilter > 0));
    }

    private void setFavoriteFilter(boolean favoritesOnly)
    {
        // An unchanged choice does nothing, so repeated taps do not start another image load.
        if ((m_ratingFilter > 0) == favoritesOnly)
            return;
        // Only 0 or 1 is stored here; getRatingFilter also maps any positive value to 1.
        m_ratingFilter = favoritesOnly ? 1 : 0;
        updateFavoriteFilterButton();
        new GetImagesAsyncTask(this, false, true).execute();
    }

    public int getRatingFilter()
    {
        return (m_ratingFilter > 0 ? 1 : 0);
    }

    public int resetRatingFilter()
    {
        setFavoriteFilter(false);
        // Always 0, the value the filter has after the reset.
        return (0);
    }

    public void selectItem(String imageId)
    {
        try
        {
            if (m_gridView != null)
            {
                BaseAdapter adapter = (BaseAdapter)m_gridView.getAdapter();
                if (adapter != null)
                {
                    for(int i = 0, size = adapter.getCount(); i < size; i++)
                    {
                        Object item = adapter.getItem(i);
                        // Items match by their "id" field. Items that are not SnapImage are
                        // skipped, and only the first match is selected. A null imageId throws and
                        // is only logged.
                        if ((item instanceof SnapImage) &&  imageId.equals(((SnapImage)item).get("id")))
                        {
                            m_gridView.setSelection(i);
                            break;
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            Bravazo.log("", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        GridView grid = getGridView();
        if (grid != null)
            enableFastScroll(grid);
        if (SDKHelper.isTV(this) && (requestCode == 202) && (GalleryActivity.sRestoreOnBack != null) && RemoteConfig.bool("select_on_back"))
        {
            selectItem(GalleryActivity.sRestoreOnBack);
        }
        // This is cleared for every result, not only 202, so a stale id is never applied on a
        // later return.
        GalleryActivity.sRestoreOnBack = null;
        if (requestCode == 1011)
        {
            // The slideshow starts whatever result code came back.
            handleOptionSelected(R.id.slideshow);
            return;
		}
		else if ((resultCode == Constants.RESULT_LIGHT_REFRESH) || (resultCode == Constants.RESULT_CASCADING_REFRESH))
		{
            if (resultCode == Constants.RESULT_CASCADING_REFRESH)
                setResult(resultCode);
            new GetImagesAsyncTask(this, false, true).execute();
		}
		else if ((requestCode == 206) && (resultCode == Constants.RESULT_CREATED))
		{
            // This result must carry data with a "title" extra.
            setTitle(data.getStringExtra("title"));
            setResult(Constants.RESULT_REFRESH);
            return;
        }
        else if (requestCode == 204)
        {
            refresh();
            return;
        }
        else if (requestCode == 781)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (DeleteAsyncTask.hasPendingImage())
                {
                    DeleteAsyncTask.deletePendingImage(this, m_bravazo);
                }
                else
                {
                    refresh();
                }
            }
            else
            {
                DeleteAsyncTask.clearPendingImage();
            }
            return;
        }
        else if (getGridView() != null)
        {
            getGridView().invalidateViews();
		}
        // Only results that reach this point go to super; the branches that return above skip it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void refresh()
    {
        m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.menu_refresh), getResources().getString(R.string.message_refreshing), true, false);

        new GetImagesAsyncTask(this, true, false).execute();
    }

    @Override
    public boolean onSearchRequested()
    {
        Intent login = new Intent(this, SearchActivity.class);
        login.putExtra("account", m_bravazo.getAccount());
        startActivity(login);
        // Returning true marks the search request as handled.
        return (true);
    }

    @Override
    public void scan(String filename)
    {
        // A scan that is still connected is closed before a new one starts.
        if (m_scanner != null)
            m_scanner.disconnect();
        m_scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient()
        {
            @Override
            public void onMediaScannerConnected()
            {
                if (m_scanner != null)
                    try
                    {
                        // connect is asynchronous, so the file is scanned only once the connection
                        // reports it is ready.
                        m_scanner.scanFile(filename, null);
                    }
                    catch(Throwable e)
                    {
                        Bravazo.log("", e);
                    }
            }
            @Override
            public void onScanCompleted(String path, Uri uri)
            {
                if (m_scanner != null)
                {
                    m_scanner.disconnect();
                    // The field is cleared after completion, so the next scan opens a fresh
                    // connection and the null checks above skip late callbacks.
                    m_scanner = null;
                }
            }
        });
        m_scanner.connect();
    }
    
	public boolean isSelectAll()
	{
		return(m_selectAll);
	}

}
