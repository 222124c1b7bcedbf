package syrabex.autoset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaFile;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import libcore.io.IoUtils;

// ----------------------------------------------------------------------------
//  ListPreference replacement including WYSIWYG field typesetting,
//  Inheritance: DialogPreference > AutoListPreference
// ----------------------------------------------------------------------------

public class AutoListPreference extends DialogPreference
    implements
      AdapterView.OnItemClickListener,
      PreferenceManager.OnActivityResultListener
{

    /**
     * Labels of a static list, used only when mListType is below 0. Each label pairs by index with
     * mEntryValues, and createList only builds rows when there are no more labels than values.
     */
    private CharSequence[] mEntries;
    /**
     * Values stored for static entries. findIndexOfValue searches them from the end and stops at
     * the first null slot, which parseArray leaves for string names that do not resolve.
     */
    private CharSequence[] mEntryValues;
    /**
     * Used for every app and component lookup: listing installed apps, loading labels and icons,
     * and resolving stored component names in getSummary and getThumbnailIcon.
     */
    public PackageManager mPackageManager;
    /**
     * Adapter position of the checked row in single choice, -1 until setItem binds a row whose
     * value equals the stored one. The audio list uses it in onItemClick to uncheck the previous
     * row before checking the tapped one.
     */
    public int mCurrentIndex;

    /**
     * Adapter for the dialog list items, filterable by the search text
     */
    private class ListAdapter extends BaseAdapter implements Filterable
    {
        /**
         * Only the context is kept. The adapter reaches the preference through
         * AutoListPreference.this, and the second argument is not stored.
         */
        public ListAdapter(Context context, AutoListPreference outerPreference) {
            mContext = context;
        }

        /**
         * @return the context of the adapter
         */
        public Context getContext()
        {
             return mContext;
        }

        /**
         * Get Counts for List Items
         */
        @Override
        public int getCount()
        {
            // Counts the filtered rows, so a search shrinks the list view. The count is 0 until
            // setList has run.
            return filteredList != null ? filteredList.size() : 0;
        }

        @Override
        public Filter getFilter()
        {
            // Each call returns a fresh Filter. performFiltering runs on the filter's worker
            // thread and only reads mList, while publishResults swaps the shown list on the UI
            // thread.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    //constraint is the result from text you want to filter against.
                    ArrayList tempList = filtering(constraint);
                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                    return filterResults;
                }

                // Matches the constraint as a lower-cased substring of each row's label, not its
                // value: "cam" keeps "Camera" and "Webcam". Rows that are not
                // AutoListPreference$Object, such as the leading null row of a single-choice list,
                // never pass. Any filtering pass, even with empty text, therefore removes the
                // empty choice.
                private ArrayList filtering(CharSequence constraint) {
                    ArrayList ret = new ArrayList();
                    List<Object> list = mList;
                    int lsize = list.size();
                    for (int i = 0; i < lsize; i++) {
                        Object item = list.get(i);
                        if (item instanceof AutoListPreference$Object) {
                            AutoListPreference$Object object = (AutoListPreference$Object) item;
                            String lowerString = object.entrie.toString().toLowerCase();
                            String constrainedString = constraint.toString().toLowerCase();
                            if (lowerString.contains(constrainedString)) {
                                ret.add(object);
                            }
                        }
                    }
                    return ret;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Only filteredList is replaced. mList keeps the full list, so every later
                    // constraint searches all rows again.
                    filteredList = (List) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Object getItem(int position)
        {
            // The empty choice row maps to null here, as does any row that is not an
            // AutoListPreference$Object.
            if (filteredList != null) {
                Object item = filteredList.get(position);
                if (item instanceof AutoListPreference$Object) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Rows have no stable ids; the list view identifies them by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflating and finding child views happens only for a new row view. Recycled views
            // keep their ViewHolder in the tag and are only rebound by setItem.
            if (convertView == null) {
                Context context = getContext();
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int listItemLayout = AutoSet$Utils.getIDinternalLayout(context, "zff_autoset_list_item_view");
                convertView = inflater.inflate(listItemLayout, parent, false);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            setItem(position, (ViewHolder) convertView.getTag());
            return convertView;
        }

        /**
         * All three references point at the same list object. Until a filter is published, the
         * adapter, its unfiltered copy and the preference's mGenericList share one list.
         */
        public void setList(List<Object> list) {
            mList = list;
            filteredList = list;
            outerPreference().mGenericList = list;
        }

        /**
         * Binds one row. An AutoListPreference$Object shows its label, its value in the secondary
         * text and its thumbnail, while the null row shows mEmptyValue and an empty value. The
         * value string, empty for the null row, decides whether the radio button or check box is
         * checked, so the empty row is checked when the stored value is the empty string.
         */
        public void setItem(int position, ViewHolder holder) {
            Object item = filteredList.get(position);
            String valueString = "";
            if (item instanceof AutoListPreference$Object) {
                AutoListPreference$Object object = (AutoListPreference$Object) item;
                holder.tv.setText(object.entrie);
                valueString = (String) object.value;
                holder.tvs.setText(valueString);
                holder.iv.setImageDrawable(object.thumbnail);
            } else {
                holder.tv.setText(outerPreference().mEmptyValue);
                holder.tvs.setText("");
                holder.iv.setImageDrawable(null);
            }
            AutoListPreference preference = outerPreference();
            boolean compare = preference.compareCurrentItemAndValue(valueString);

            // In single choice the matching row's position is remembered in mCurrentIndex.
            // Positions are those of the current filtered list, so they shift while a search is
            // active.
            if (!preference.mMultiChoice) {
                if (compare) {
                    preference.mCurrentIndex = position;
                }
                holder.rb.setChecked(compare);
            }
            else {
                holder.chb.setChecked(compare);
            }
        }

        /**
         * Gives the adapter and the nested ViewHolder a short way to reach the enclosing
         * preference and its shared fields.
         */
        final AutoListPreference outerPreference() {
            return AutoListPreference.this;
        }

        private Context mContext;
        List<Object> mList;
        List<Object> filteredList;
        private HashMap<String, Integer> alphaIndexer;

        /**
         * Holds the views of one list item
         */
        private class ViewHolder
        {
            /**
             * Label, value text, thumbnail, and the radio button or check box of one row. The
             * constructor hides the views that the preference's settings do not use.
             */
            TextView tv;
            TextView tvs;
            ImageView iv;
            RadioButton rb;
            CheckBox chb;

            public ViewHolder(View itemView) {
                Context context = ListAdapter.this.getContext();

                tv = (TextView) itemView.findViewById(
                    AutoSet$Utils.getIDinternalId(context, "zff_autoset_listText"));
                tvs = (TextView) itemView.findViewById(
                    AutoSet$Utils.getIDinternalId(context, "zff_autoset_listTextSecondary"));
                // The value text is only hidden, never left empty. onItemClick reads the chosen
                // value back from this view, so it is filled even when visiblevalue is off.
                if (!outerPreference().mVisibleValue) {
                    tvs.setVisibility(View.GONE);
                }
                iv = (ImageView) itemView.findViewById(
                    AutoSet$Utils.getIDinternalId(context, "zff_autoset_listImage"));
                // Without a drawable array, the image stays visible only for app, component and
                // image lists, whose rows get icons from PackageManager or from decoded files; all
                // other types hide it. With a drawable array, every type keeps it.
                if (outerPreference().mThumbnailsArray == null) {
                    switch(outerPreference().mListType) {
                        case 0 :
                        case 1 :
                        case 2 :
                        case 3 :
                        case 4 :
                        case 48 :
                            break;
                        default :
                            iv.setVisibility(View.GONE);
                            break;
                    }
                }
                rb = (RadioButton) itemView.findViewById(
                    AutoSet$Utils.getIDinternalId(context, "zff_autoset_listRadioButton"));
                // Exactly one of the radio button and the check box stays visible, chosen by
                // mMultiChoice.
                if (outerPreference().mMultiChoice) {
                    rb.setVisibility(View.GONE);
                }
                chb = (CheckBox) itemView.findViewById(
                    AutoSet$Utils.getIDinternalId(context, "zff_autoset_listCheckBox"));
                if (!outerPreference().mMultiChoice) {
                    chb.setVisibility(View.GONE);
                }
            }
        }
    }

    public ListAdapter mListAdapter;
    public ListView mListView;
    public TextView mProgressText;
    public ProgressBar mProgressBar;
    public EditText mSearchText;
    public ImageView mIconView;
    /**
     * The list last built by createGenericList and handed to the adapter. It holds the sorted
     * rows, including the leading null row of single-choice lists.
     */
    public List<Object> mGenericList;
    /**
     * Written by refreshProgressText on the list-building thread and shown by mRunnable on the UI
     * thread every 500 ms.
     */
    public String mProgressString;
    /**
     * Text shown for the empty choice row and for stored items whose label can no longer be
     * resolved. initASet loads it from a resource.
     */
    public CharSequence mEmptyValue;

    /**
     * Plain file names of the source folder, filled by getSourcePathFileNameList or by createList.
     * handleFile only removes destination files whose names appear here, and does nothing while
     * this is null.
     */
    private ArrayList mSourceFileNameList;
    private ArrayList mDestinationFileNameList;
    /**
     * Source folder of file lists, always ending in '/'. It comes from the pathlist attribute,
     * from the folder of the first stored path, or from a picked file. onDialogClosed clears it
     * unless it came from the attribute.
     */
    private String mPathList;
    private TextView mFilterText;
    private Button mPath;
    public Class mTypeSet;
    public Drawable[] mThumbnailsArray;
    /**
     * Path of the last file started by playMedia. In multi choice, unchecking a different file
     * leaves that playback running.
     */
    private String mLastValue;
    public boolean mVisibleValue;
    /**
     * The three notify flags are only passed on to AutoSet$PostRun by postASet.
     */
    private boolean mNotifyBroadcast;
    private boolean mNotifyScript;
    private boolean mNotifyPatch;
    public boolean mMultiChoice;
    private boolean mSearch;
    private boolean mColorTriggered;
    private int mColor;
    private String mNeedReboot;
    private String[] mDependInValues;
    private String[] mDependOutValues;
    private String mBroadcast;
    private String mBroadcastOn;
    private String mBroadcastOff;
    private String mRunScript;
    private String mRunScriptOn;
    private String mRunScriptOff;
    private String mSummary;
    private String mSummaryOn;
    private String mSummaryOff;
    private String mDefaultValue;
    /**
     * Current value as shown and compared in the dialog. Multi-choice, script and patch values
     * hold several items joined by ';'. Checkbox taps change it before it is saved, and getASet
     * reloads it from storage.
     */
    private String mValue;
    /**
     * Raw filterlist attribute, shown as "FILTER: ..." in the dialog. setFilterList splits it into
     * mFilterNames, mFilterActions, mFilterCategories and mFilterValues.
     */
    private String mFilterList;
    private CharSequence[] mFilterNames;
    private String[] mFilterActions;
    private String[] mFilterCategories;
    private CharSequence[] mFilterValues;
    /**
     * List kind set by setTypeList: -1 static entries, 0 apps, 1 launchable apps, 2 activities, 3
     * services, 4 receivers, 16 to 19 scripts, 32 patches, 48 images, 49 audio, 64 any file. A
     * check such as "greater than 4" therefore means every folder-based type.
     */
    public int mListType;
    /**
     * 1 when picked files are stored as URI strings instead of paths. It is set only by the "uri"
     * typevalue on image, audio and file lists, and valueUriToPath turns such values back into
     * paths.
     */
    private int mTypeValue;
    private int mMaxLines;
    /**
     * Checked once per item by createList. onDismiss sets it while a list is still loading so the
     * loop returns early, and onBindDialogView resets it.
     */
    private boolean mCreateListCancel;
    /**
     * True when files are picked one by one through the content picker instead of being listed
     * from a folder. A trailing '*' in typelist or the "uri" typevalue sets it.
     */
    private boolean mNoList;
    /**
     * True only when the folder came from the pathlist attribute. Such a folder survives dialog
     * closing, and the path button is not clickable.
     */
    private boolean mPathListPersistent;
    private Handler mHandler;
    private Runnable mRunnable;
    public MediaPlayer mMediaPlayer;
    /**
     * The running list-building task, kept so onDismiss can cancel it.
     */
    private AsyncTask<Void, Void, Void> mLoadItems;

    static {
        // One folder list shared by every instance. prepareFilePaths records each folder it has
        // prepared, so its mkdir and chmod commands run only once until onBindView clears the list
        // for script and patch types.
        AutoSet$Utils.sPathListArray = new ArrayList<>();
    }

    public AutoListPreference(Context context) {
        this(context, null);
    }

    public AutoListPreference(Context context, AttributeSet attrs) {
        // Everything in initASet needs getContext(), so it runs after the DialogPreference
        // constructor.
        super(context, attrs);
        initASet(context, attrs);
    }

    /**
     * Reads all custom attributes in a fixed order. setTypeList runs first because setPathList
     * checks mNoList and setTypeValue checks mListType. setPathList only sees mNoList from a '*'
     * suffix, since the "uri" typevalue is applied after it. Without attributes, only the dialog
     * and widget layouts are set.
     */
    private void initASet(Context context, AttributeSet attrs) {
        mCurrentIndex = -1;
        mEmptyValue = null;
        mMediaPlayer = null;
        mRunnable = null;
        mDestinationFileNameList = null;
        mSourceFileNameList = null;
        mPathListPersistent = false;
        mNoList = false;
        mPackageManager = context.getPackageManager();

        if (attrs != null) {
            setTypeList(attrs.getAttributeValue(null, "typelist"));
            setPathList(attrs.getAttributeValue(null, "pathlist"));
            setFilterList(attrs.getAttributeValue(null, "filterlist"));

            // Only static lists read entries. The framework ListPreference attributes are tried
            // first, then the plain "entries" and "entryvalues" attributes through parseArray.
            if (mListType < 0) {
                TypedArray a = context.obtainStyledAttributes(
                        attrs,
                        com.android.internal.R.styleable.ListPreference,
                        0,
                        0);

                CharSequence[] array = a.getTextArray(
                        com.android.internal.R.styleable.ListPreference_entries);
                // parseArray accepts an array resource name, a ';'-separated list of string
                // resource names, or a literal ';'-separated list.
                if (array == null) {
                    String string = attrs.getAttributeValue(null, "entries");
                    if (string != null) {
                        array = parseArray(string);
                    }
                }

                // the entry values are only read if there are entries
                if (array != null) {
                    mEntries = array;

                    array = a.getTextArray(
                            com.android.internal.R.styleable.ListPreference_entryValues);
                    // The typed array is recycled exactly once on either branch, right after the
                    // last read from it.
                    a.recycle();
                    if (array != null) {
                        mEntryValues = array;
                    } else {
                        String string = attrs.getAttributeValue(null, "entryvalues");
                        if (string != null) {
                            array = parseArray(string);
                            if (array != null) {
                                mEntryValues = array;
                            }
                        }
                    }
                } else {
                    a.recycle();
                }
            }
            // Thumbnails are read for every list type. File lists hand them out in listing order,
            // and static lists by entry index.
            setDrawableArray(attrs.getAttributeValue(null, "drawablearray"));

            int id = AutoSet$Utils.getIDinternalString(context, "zff_autoset_empty_value");
            mEmptyValue = context.getResources().getText(id);

            AutoSet$Utils.setTypeSet(this, attrs.getAttributeValue(null, "typeset"));
            mMultiChoice = attrs.getAttributeBooleanValue(null, "multichoice", false);
            mMaxLines = attrs.getAttributeIntValue(null, "maxlines", 0);
            setDependInValues(attrs.getAttributeValue(null, "depend-in"));
            setDependOutValues(attrs.getAttributeValue(null, "depend-out"));
            // Each summary is a string resource when the name resolves, otherwise the literal
            // text. getSummary uses the chosen one as a format string.
            mSummary = resolveSummary(attrs.getAttributeValue(null, "summary"));
            mSummaryOff = resolveSummary(attrs.getAttributeValue(null, "summary-off"));
            mSummaryOn = resolveSummary(attrs.getAttributeValue(null, "summary-on"));
            setColor(attrs.getAttributeValue(null, "color"));
            mNeedReboot = attrs.getAttributeValue(null, "needreboot");
            mSearch = attrs.getAttributeBooleanValue(null, "search", false);
            mVisibleValue = attrs.getAttributeBooleanValue(null, "visiblevalue", false);
            setTypeValue(attrs.getAttributeValue(null, "typevalue"));

            mBroadcast = attrs.getAttributeValue(null, "broadcast");
            mBroadcastOff = attrs.getAttributeValue(null, "broadcast-off");
            mBroadcastOn = attrs.getAttributeValue(null, "broadcast-on");
            mNotifyBroadcast = attrs.getAttributeBooleanValue(null, "notify-broadcast", false);
            mRunScript = attrs.getAttributeValue(null, "runscript");
            mRunScriptOff = attrs.getAttributeValue(null, "runscript-off");
            mRunScriptOn = attrs.getAttributeValue(null, "runscript-on");
            mNotifyScript = attrs.getAttributeBooleanValue(null, "notify-script", false);
            mNotifyPatch = attrs.getAttributeBooleanValue(null, "notify-patch", false);

            // For scripts and patches, this starts a background task that rebuilds the stored
            // value and then calls getASet.
            presetFilePath();

            // without a default value the stored value is read now, except for scripts and patches
            if (mDefaultValue == null) {
                // Types 16, 17 and 32 skip the read here because presetFilePath's task calls
                // getASet once it has rewritten the stored value.
                switch (mListType) {
                    case 16 :
                    case 17 :
                    case 32 :
                        break;
                    default :
                        getASet();
                        break;
                }
            }
        }

        // Both layouts are set whether or not attributes were given.
        int dialogLayout = AutoSet$Utils.getIDinternalLayout(context, "zff_autoset_list_dialog_view");
        setDialogLayoutResource(dialogLayout);

        int listIconLayout = AutoSet$Utils.getIDinternalLayout(context, "zff_autoset_list_icon_view");
        setWidgetLayoutResource(listIconLayout);
    }

    /**
     * Loads the stored string into the preference. URI values become paths when mTypeValue is set,
     * setValue persists and caches the result, and the summary depends on whether out-dependents
     * would be disabled. Unlike setASet, it neither touches files nor notifies dependents. With
     * nothing stored and a default present, the default goes through setASet instead, with all its
     * side effects.
     */
    public void getASet() {
        String key = getKey();
        if (key != null) {
            String stringValue = AutoSet$Utils.getString(this, key);
            if (stringValue != null) {
                String s = valueUriToPath(stringValue);
                setValue(s);
                boolean outDependents = AutoSet$Utils.handleOutDependents(
                    s, mDependOutValues, mListType < 0);
                String summary = getSummary(outDependents);
                setSummary(summary);
            } else if (mDefaultValue != null) {
                setASet(mDefaultValue);
            }
        }
    }

    /**
     * A color resource name wins; otherwise the text is parsed as a color literal. Text that fails
     * to parse leaves mColorTriggered false, so no background color is applied.
     */
    private void setColor(String color) {
        if (color != null) {
            Context context = getContext();
            int id = AutoSet$Utils.resolveIdentifier(context, color, "color");
            int iColor;
            if (id == 0) {
                try {
                    iColor = AutoSet$Utils.convertToColorInt(color);
                } catch (NumberFormatException e) {
                    return;
                }
            } else {
                iColor = context.getResources().getColor(id);
            }
            mColor = iColor;
            mColorTriggered = true;
        }
    }

    /**
     * Maps the typelist text to a list type; unknown or missing text gives -1, a static list. The
     * starred forms choose the same type and also set mNoList, so "script-b*" gives type 17 picked
     * through the content picker.
     */
    private void setTypeList(String typelist) {
        int listType = -1;
        boolean noList = false;
        // a trailing '*' picks the files directly instead of listing a folder
        if (typelist != null) {
            switch (typelist) {
                case "app" :
                    listType = 0;
                    break;
                case "app-l" :
                    listType = 1;
                    break;
                case "activity" :
                    listType = 2;
                    break;
                case "service" :
                    listType = 3;
                    break;
                case "receiver" :
                    listType = 4;
                    break;
                case "script" :
                    listType = 16;
                    break;
                case "script*" :
                    listType = 16;
                    noList = true;
                    break;
                case "script-b" :
                    listType = 17;
                    break;
                case "script-b*" :
                    listType = 17;
                    noList = true;
                    break;
                case "script-o" :
                    listType = 18;
                    break;
                case "script-o*" :
                    listType = 18;
                    noList = true;
                    break;
                case "script-n" :
                    listType = 19;
                    break;
                case "script-n*" :
                    listType = 19;
                    noList = true;
                    break;
                case "patch" :
                    listType = 32;
                    break;
                case "patch*" :
                    listType = 32;
                    noList = true;
                    break;
                case "image" :
                    listType = 48;
                    break;
                case "image*" :
                    listType = 48;
                    noList = true;
                    break;
                case "audio" :
                    listType = 49;
                    break;
                case "audio*" :
                    listType = 49;
                    noList = true;
                    break;
                case "file" :
                    listType = 64;
                    break;
                case "file*" :
                    listType = 64;
                    noList = true;
                    break;
            }
        }
        mListType = listType;
        mNoList = noList;
    }

    /**
     * The "uri" typevalue only counts for image, audio and file lists (type 48 and up), where it
     * also forces picking through the content picker. Any other value keeps paths and leaves
     * mNoList as setTypeList set it.
     */
    private void setTypeValue(String typevalue) {
        int typeValue = 0;
        boolean noList = mNoList;
        if (typevalue != null && mListType >= 48) {
            switch (typevalue) {
                case "uri" :
                    typeValue = 1;
                    noList = true;
                    break;
            }
        }
        mTypeValue = typeValue;
        mNoList = noList;
    }

    /**
     * Builds the thumbnail array from an array resource, or from ';'-separated drawable names
     * after an "android:drawable/" or "drawable/" prefix; any other text gives no thumbnails. A
     * name that does not resolve leaves a null slot, so later drawables keep their index:
     * "drawable/a;missing;c" gives [a, null, c].
     */
    private void setDrawableArray(String drawablearray) {
        Drawable[] array = null;
        if (drawablearray != null) {
            Context context = getContext();
            int id = AutoSet$Utils.resolveIdentifier(context, drawablearray, "array");
            if (id > 0) {
                TypedArray ta = context.getResources().obtainTypedArray(id);
                int count = ta.length();
                Drawable[] a = new Drawable[count];
                for (int i = 0; i < count; i ++) {
                    a[i] = ta.getDrawable(i);
                }
                ta.recycle();
                array = a;
            } else {
                String pack, type, path;
                if (drawablearray.startsWith(type = "android:drawable/")) {
                    pack = "android";
                    path = drawablearray.replaceFirst(type, "");
                } else if (drawablearray.startsWith(type = "drawable/")) {
                    pack = context.getPackageName();
                    path = drawablearray.replaceFirst(type, "");
                } else {
                    path = null;
                    pack = null;
                }
                if (path != null) {
                    Resources res = context.getResources();
                    String[] names = path.split(";");
                    if (names != null) {
                        int count = names.length;
                        if (count != 0) {
                            array = new Drawable[count];
                            for (int i = 0; i < count; i ++) {
                                int resId = res.getIdentifier(names[i], "drawable", pack);
                                if (resId > 0) {
                                    Drawable item = res.getDrawable(resId);
                                    if (item != null) {
                                        array[i] = item;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        mThumbnailsArray = array;
    }

    /**
     * Ignored for starred types, which never list a folder. A trailing '/' is added so file names
     * can be appended directly: "/sdcard/scripts" becomes "/sdcard/scripts/".
     */
    private void setPathList(String pathitem) {
        if (pathitem != null && !mNoList) {
            StringBuffer buf = new StringBuffer(pathitem);
            if (!pathitem.endsWith("/")) {
                buf.append("/");
            }
            mPathList = buf.toString();
            mPathListPersistent = true;
        }
    }

    /**
     * Parses "values name=... action=... category=...". Each part is ';'-separated, the keyword
     * parts may come in any order, and each part ends one character before the next keyword. For
     * "foo;bar name=Cam action=android.intent.action.MAIN", the name part is "Cam", the action
     * part runs to the end, and the leading values are "foo" and "bar". A keyword whose part would
     * be empty leaves its array unset.
     */
    private void setFilterList(String filteritem) {
        if (filteritem != null) {
            mFilterList = filteritem;
            int nameIndex    = filteritem.indexOf("name=");
            int actionIndex  = filteritem.indexOf("action=");
            int categoryIndex= filteritem.indexOf("category=");
            int imin, imax;
            // add filters to arrays
            String delim = ";";
            if (nameIndex >= 0) {
                // The part ends one character before the nearest later keyword. An absent keyword
                // has index -1, so min and max are tried in turn, and the end of the text is used
                // when no keyword follows.
                imax = Math.min(actionIndex, categoryIndex) - 1;
                if (nameIndex >= imax) {
                    imax = Math.max(actionIndex, categoryIndex) - 1;
                    if (nameIndex >= imax) {
                        imax = filteritem.length();
                    }
                }
                imin = nameIndex + 5;
                if (imin < imax) {
                    String names = filteritem.substring(imin, imax);
                    mFilterNames = names.split(delim);
                }
            }
            // add actions to arrays
            if (actionIndex >= 0) {
                imax = Math.min(nameIndex, categoryIndex) - 1;
                if (actionIndex >= imax) {
                    imax = Math.max(nameIndex, categoryIndex) - 1;
                    if (actionIndex >= imax) {
                        imax = filteritem.length();
                    }
                }
                imin = actionIndex + 7;
                if (imin < imax) {
                    String actions = filteritem.substring(imin, imax);
                    mFilterActions = actions.split(delim);
                }
            }
            // add categories to arrays
            if (categoryIndex >= 0) {
                imax = Math.min(nameIndex, actionIndex) - 1;
                if (categoryIndex >= imax) {
                    imax = Math.max(nameIndex, actionIndex) - 1;
                    if (categoryIndex >= imax) {
                        imax = filteritem.length();
                    }
                }
                imin = categoryIndex + 9;
                if (imin < imax) {
                    String categories = filteritem.substring(imin, imax);
                    mFilterCategories = categories.split(delim);
                }
            }
            // add values to arrays
            imin = Math.min(nameIndex, actionIndex);
            // Values are the text before the first keyword. With no keyword at all, imax becomes
            // the full length, so the whole text is values; text that starts with a keyword has no
            // values.
            if (imin < 0) { imin = Math.max(nameIndex, actionIndex); }
            imax = Math.min(imin, categoryIndex) - 1;
            if (imax < -1) {
                imax = Math.max(imin, categoryIndex) - 1;
                if (imax < -1) { imax = filteritem.length(); }
            }
            if (0 < imax) {
                String values = filteritem.substring(0, imax);
                mFilterValues = values.split(delim);
            }
        }
    }

    /**
     * depend-in values go to handleInDependents in onDependencyChanged, and depend-out values go
     * to handleOutDependents whenever the value is read or saved.
     */
    private void setDependInValues(String dependin) {
        if (dependin != null) {
            mDependInValues = dependin.split(";");
        }
    }

    private void setDependOutValues(String dependOut) {
        if (dependOut != null) {
            mDependOutValues = dependOut.split(";");
        }
    }

    /**
     * Treats the text as a string resource name first; when it does not resolve, the text itself
     * is the summary.
     */
    private String resolveSummary(String summary) {
        if (summary != null) {
            Context context = getContext();
            int id = AutoSet$Utils.resolveIdentifier(context, summary, "string");
            if (id != 0) {
                summary = context.getResources().getString(id);
            }
        }
        return summary;
    }

    /**
     * "string/a;b" returns the texts of strings a and b from this app, "android:string/..." looks
     * in the platform package, and "one;two" returns the literal items. Resource names that do not
     * resolve leave null slots.
     */
    private CharSequence[] parseArray(String s) {
        CharSequence[] array = null;
        if (s != null) {
            Context context = getContext();
            int id = AutoSet$Utils.resolveIdentifier(context, s, "array");
            if (id > 0) {
                TypedArray ta = context.getResources().obtainTypedArray(id);
                int count = ta.length();
                CharSequence[] a = new CharSequence[count];
                for (int i = 0; i < count; i ++) {
                    a[i] = ta.getText(i);
                }
                ta.recycle();
                array = a;
            } else {
                String pack, type;
                if (s.startsWith(type = "android:string/")) {
                    pack = "android";
                    s = s.replaceFirst(type, "");
                } else if (s.startsWith(type = "string/")) {
                    pack = context.getPackageName();
                    s = s.replaceFirst(type, "");
                } else {
                    pack = null;
                }
                String[] names = s.split(";");
                if (names != null) {
                    int count = names.length;
                    if (count != 0) {
                        if (pack != null) {
                            Resources res = context.getResources();
                            CharSequence[] a = new CharSequence[count];
                            for (int i = 0; i < count; i ++) {
                                int resId = res.getIdentifier(names[i], "string", pack);
                                if (resId > 0) {
                                    CharSequence item = res.getText(resId);
                                    if (item != null) {
                                        a[i] = item;
                                    }
                                }
                            }
                            array = a;
                        } else {
                            array = names;
                        }
                    }
                }
            }
        }
        return array;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The framework calls this from the Preference constructor, so mDefaultValue is already
        // set when initASet checks it.
        super.onGetDefaultValue(a, index);
        return (mDefaultValue = a.getString(index));
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        // With depend-in values, AutoSet$Utils.handleInDependents replaces the framework's enable
        // and disable handling entirely.
        String[] dependValues = mDependInValues;
        if (dependValues == null) {
            super.onDependencyChanged(dependency, disableDependent);
        }
        if (dependValues != null) {
            AutoSet$Utils.handleInDependents(this, dependValues);
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        boolean disableDependent = false;
        String key = getKey();
        if (key != null) {
            String stringValue = AutoSet$Utils.getString(this, key);
            disableDependent = AutoSet$Utils.handleOutDependents(
                    stringValue, mDependOutValues, mListType < 0);
        }
        return disableDependent;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // A nonzero maxlines lets the title wrap to that many lines.
        if (mMaxLines != 0) {
            Context context = getContext();
            int id = AutoSet$Utils.getIDandroidId(context, "title");
            TextView titleTextView = (TextView) view.findViewById(id);
            titleTextView.setSingleLine(false);
            titleTextView.setMaxLines(mMaxLines);
        }
        int listType = mListType;
        // Static lists show the widget icon only when a drawable array was given.
        if (listType < 0) {
            if (mThumbnailsArray == null) {
                return;
            }
        } else if (listType == 16 || listType == 17 || listType == 32) {
            // Clearing the shared folder list here makes the next prepareFilePaths run its mkdir
            // and chmod commands again.
            AutoSet$Utils.sPathListArray.clear();
        }
        Context context = getContext();
        int id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_listIcon");
        mIconView = (ImageView) view.findViewById(id);
        // For image lists the icon arrives later through requestIcon, which writes to mIconView,
        // so the view is looked up before this call.
        Drawable icon = getThumbnailIcon();
        mIconView.setImageDrawable(icon);
    }

    @Override
    protected void onClick() {
        String path = null;
        // Folder-based types (above 4) need a folder before the dialog can list anything: the
        // configured one, or else the folder of the first stored path, e.g. "/sdcard/s/" for
        // "/sdcard/s/a.sh;/sdcard/s/b.sh". Without either, and always for starred types, the
        // content picker opens instead of the dialog.
        if (mListType > 4) {
            if (!mNoList) {
                if (mPathList != null) {
                    super.onClick();
                    return;
                }
                path = getPathFromKey();
                mPathList = path;
                if (path != null) {
                    super.onClick();
                    return;
                }
            }
            // without a folder the files are picked by an activity
            boolean customSettings =
                    AutoListPreference.class.getName().startsWith(
                            getContext().getPackageName());
            // When this class name starts with the host app's package, the result is routed
            // through AutoSet's static starter. Otherwise this preference registers with the
            // PreferenceManager for the result.
            if (customSettings) {
                startActivityForResultLocal();
            }
            if (!customSettings) {
                startActivityForResultSystem();
            }
            return;
        }
        super.onClick();
    }

    // opens the dialog without the folder checks of onClick()
    private void superOnClick() {
        super.onClick();
    }

    @Override
    protected void showDialog(Bundle state) {
        // The dialog exists only after super.showDialog. The window then pans instead of resizing
        // when the keyboard opens for the search field.
        super.showDialog(state);
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        window.setAttributes(params);
        AlertDialog alertDialog = (AlertDialog) dialog;
        // Single-choice lists save on tap, so the OK button is hidden. Audio lists keep it because
        // a tap there only previews the sound.
        if (!mMultiChoice && mListType != 49) {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
        Context context = getContext();
        if (mMaxLines != 0) {
            View titleView = alertDialog.findViewById(AutoSet$Utils.getIDandroidId(context, "alertTitle"));
            if (titleView != null) {
                TextView titleTextView = (TextView) titleView;
                titleTextView.setSingleLine(false);
                titleTextView.setMaxLines(mMaxLines);
                titleTextView.setTextAppearance(context,
                        AutoSet$Utils.getIDandroidStyle(context, "TextAppearance.Medium"));
            }
        }
        // The three panels are looked up by name through AutoSet$Utils.getIDandroidId. This only
        // runs after setColor has succeeded.
        if (mColorTriggered) {
            int color = mColor;
            alertDialog.findViewById(AutoSet$Utils.getIDandroidId(context, "parentPanel")).setBackgroundColor(color);
            alertDialog.findViewById(AutoSet$Utils.getIDandroidId(context, "topPanel")).setBackgroundColor(color);
            alertDialog.findViewById(AutoSet$Utils.getIDandroidId(context, "buttonPanel")).setBackgroundColor(color);
        }
    }

    /**
     * Returns true when both are the same reference, including both null; otherwise a null on
     * either side gives false. Single-value lists compare whole strings. Script, patch and
     * multi-choice values are split on ';' so any one item matches: with "a;b" stored, "b" matches
     * there but not in a plain single-choice list.
     */
    public boolean compareCurrentItemAndValue(String iValue) {
        String rValue = mValue;
        if (iValue == rValue) {
            return true;
        }
        if (iValue == null || rValue == null) {
            return false;
        }
        int listType = mListType;
        if (listType != 16 && listType != 17 && listType != 32 && !mMultiChoice) {
            return rValue.equals(iValue);
        }
        // scripts, patches and multi choice values hold several items
        String[] items = rValue.split(";");
        for (String match : items) {
            if (iValue.equals(match)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when no filters are set. With names, the label must contain at least one of
     * them or the row is rejected. With values, the value must also contain at least one of them:
     * names "Cam" and values "org.demo" keep the label "Camera" only when its value contains
     * "org.demo". Matching is case-sensitive.
     */
    private boolean isFilteredEntries(CharSequence entrie, CharSequence value) {
        boolean r = true;
        String s = (String) entrie;
        String v = (String) value;
        CharSequence[] names = mFilterNames;
        if (names != null) {
            int count = names.length;
            if (count != 0) {
                for (int n = 0; n < count; n ++) {
                    r = s.contains(names[n]);
                    if (r) break;
                }
                if (!r) return r;
            }
        }
        CharSequence[] values = mFilterValues;
        if (values != null) {
            int count = values.length;
            if (count != 0) {
                for (int n = 0; n < count; n ++) {
                    r = v.contains(values[n]);
                    if (r) return r;
                }
            }
        }
        return r;
    }

    /**
     * Accepts a component when one of its IntentFilters has one of the wanted actions and also one
     * of the wanted categories; an unset filter list counts as met. An empty intent list gives
     * true, so components with no filters pass.
     */
    private boolean isFilteredIntents(List intentsList) {
        boolean r = true;
        int count = intentsList.size();
        for (int i = 0; i < count; i ++) {
            Object object = intentsList.get(i);
            if (object instanceof IntentFilter) {
                IntentFilter filter = (IntentFilter) object;
                String[] actions = mFilterActions;
                String[] categories = mFilterCategories;
                if (actions != null) {
                    int n = actions.length;
                    if (n != 0) {
                        for (int k = 0; k < n; k ++) {
                            r = filter.hasAction(actions[k]);
                            if (r) break;
                        }
                        if (!r) continue;
                    }
                }
                if (categories != null) {
                    int n = categories.length;
                    if (n != 0) {
                        for (int k = 0; k < n; k ++) {
                            r = filter.hasCategory(categories[k]);
                            if (r) break;
                        }
                        if (!r) continue;
                    }
                }
                if (r) return r;
            }
        }
        return r;
    }

    /**
     * Takes the first ';' item of the stored value, after URI conversion, and returns its folder
     * with a trailing '/'. Values that are not absolute paths give null.
     */
    private String getPathFromKey() {
        String path = null;
        String key = getKey();
        if (key != null) {
            String p = valueUriToPath(AutoSet$Utils.getString(this, key));
            if (p != null) {
                if (p.startsWith("/")) {
                    String[] array = p.split(";");
                    if (array.length != 0) {
                        path = prepareString(array[0]);
                    }
                }
            }
        }
        return path;
    }

    private void presetFilePath() {
        int listType = mListType;
        // The shell and folder work run on a worker thread. getASet then runs on the UI thread
        // once the stored value has been rebuilt.
        if (listType > 4 && (listType == 16 || listType == 17 || listType == 32)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    prepareFilePaths();
                    updateValueToDestinationPath();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    getASet();
                }
            }.execute();
        }
    }

    public void prepareFilePaths() {
        // Prepares the boot scripts folder and the overlay folder for script and patch lists, each
        // only while sPathListArray does not yet hold it. All commands go to one su shell, and the
        // remount targets the last folder added in this call.
        switch (mListType) {
          case 16 :
          case 17 :
          case 32 :
            ArrayList cmdList = new ArrayList();
            ArrayList paths = AutoSet$Utils.sPathListArray;
            String bootScriptsPath = null;
            AutoSet$Utils.setBootScriptsPath(getContext());
            String s = AutoSet$Utils.sBootScriptsPath;
            if (s != null) {
                if (!paths.contains(s)) {
                    bootScriptsPath = s;
                    paths.add(s);
                    createPathCmdList(cmdList, s);
                }
            }
            s = "/system/vendor/overlay/";
            if (!paths.contains(s)) {
                bootScriptsPath = s;
                paths.add(s);
                createPathCmdList(cmdList, s);
            }
            int count = cmdList.size();
            if (count != 0) {
                String[] cmdArray = (String[]) cmdList.toArray(new String[count]);
                if (cmdArray != null) {
                    runSH(cmdArray, bootScriptsPath);
                }
            }
        }
    }

    /**
     * Creates the folder only when it is missing, and always makes it 755. For a missing
     * "/system/vendor/overlay/" it adds "mkdir '/system/vendor/overlay/'" and "chmod -R 755
     * '/system/vendor/overlay/'", each ending in a newline so the shell runs them as separate
     * commands.
     */
    private static void createPathCmdList(ArrayList cmdList, String path) {
        File f = new File(path);
        if (!f.exists() || !f.isDirectory()) {
            StringBuffer mkdirCmd = new StringBuffer("mkdir ");
            mkdirCmd.append(quoteShellArgument(path));
            mkdirCmd.append("\n");
            cmdList.add(mkdirCmd.toString());
        }
        StringBuffer chmodCmd = new StringBuffer("chmod -R 755 ");
        chmodCmd.append(quoteShellArgument(path));
        chmodCmd.append("\n");
        cmdList.add(chmodCmd.toString());
    }

    // wraps a path in single quotes so the shell takes it as one literal argument
    private static String quoteShellArgument(String s) {
        // Each embedded quote ends the quoted text, adds an escaped quote and reopens the quoting:
        // it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Writes the whole script to one "sh" process and closes its input. The method does not wait
     * for the shell to finish, so callers go on while the commands may still be running.
     */
    private void runSH(String[] cmdArray, String mountPath) {
        if (cmdArray != null) {
            try {
                Process process = Runtime.getRuntime().exec("sh");
                DataOutputStream os = new DataOutputStream(process.getOutputStream());
                // The first line switches the shell to su, so every command written after it runs
                // in that shell. The target folder is remounted writable before the list and
                // read-only after it.
                os.writeBytes("su\n");
                // A null mountPath, or no mount command for it, skips the remount step.
                if (mountPath != null) {
                    String mountCmd = AutoSet$Utils.getMountPath(mountPath, false);
                    if (mountCmd != null) {
                        os.writeBytes(mountCmd);
                    }
                }
                for (String cmd : cmdArray) {
                    os.writeBytes(cmd);
                }
                if (mountPath != null) {
                    String mountCmd = AutoSet$Utils.getMountPath(mountPath, true);
                    if (mountCmd != null) {
                        os.writeBytes(mountCmd);
                    }
                }
                os.writeBytes("exit\n");
                os.flush();
                os.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the stored value from what is deployed: each file of the source folder that also
     * exists in the destination folder is stored as its source path. With source "/sdcard/s/"
     * holding a.sh and b.sh and only b.sh deployed, the value becomes "/sdcard/s/b.sh". When no
     * folder or no match is found, it stores an empty string.
     */
    public void updateValueToDestinationPath() {
        String value = "";
        // When mPathList was not set yet, this check fills it from the stored value as a side
        // effect.
        if (mPathList != null || (mPathList = getPathFromKey()) != null) {
            ArrayList destinationFileNameList = getDestinationPathFileNameList();
            if (destinationFileNameList != null && destinationFileNameList.size() != 0) {
                ArrayList sourceFileNameList = getSourcePathFileNameList();
                if (sourceFileNameList != null) {
                    int count = sourceFileNameList.size();
                    if (count != 0) {
                        StringBuffer stringValue = new StringBuffer();
                        for (int i = 0; i < count; i++) {
                            String fileName = (String) sourceFileNameList.get(i);
                            if (destinationFileNameList.contains(fileName)) {
                                stringValue.append(mPathList);
                                stringValue.append(fileName);
                                stringValue.append(";");
                            }
                        }
                        int stringValueLength = stringValue.length();
                        if (stringValueLength != 0 && stringValue.charAt(stringValueLength - 1) == ';') {
                            stringValue.deleteCharAt(stringValueLength - 1);
                        }
                        value = stringValue.toString();
                    }
                }
            }
        }
        String key = getKey();
        if (key != null) {
            AutoSet$Utils.putString(this, key, value);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only multi-choice and audio lists have an OK button, so only they save here;
        // single-choice lists already saved in onItemClick. Cancelling, or the dismiss after an
        // item tap, reloads the stored value through getASet, which drops unsaved checkbox changes
        // in mValue.
        if (positiveResult) {
            if (mMultiChoice || mListType == 49) {
                boolean outDependents = setASet(mValue);
                postASet(outDependents);
                String needReboot = mNeedReboot;
                if (needReboot != null) {
                    AutoSet$Utils.needRebootDialog(getContext(), needReboot);
                }
            }
            // Multi choice keeps the derived folder after OK. Every other close clears it unless
            // it came from the pathlist attribute, so the next click derives it again.
            if (mMultiChoice) {
                return;
            }
        } else {
            getASet();
        }
        if (!mPathListPersistent) {
            mPathList = null;
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When no value is being restored and AutoSet$Utils reports the data as cleared, a String
        // default is written with setASet and all its side effects. Otherwise an existing default
        // only triggers a re-read of the stored value.
        super.onSetInitialValue(restoreValue, defaultValue);
        if (!restoreValue && AutoSet$Utils.checkDataCleared(this)) {
            if (defaultValue instanceof String) {
                setASet((String) defaultValue);
            }
        } else if (mDefaultValue != null) {
            getASet();
        }
    }

    public void setValue(String value) {
        try {
            // persistString throws ClassCastException when the key already holds a value of
            // another type. The key is then cleared, and mValue stays unchanged without a change
            // notification.
            persistString(value);
        } catch (ClassCastException e) {
            AutoSet$Utils.clearKey(this);
            return;
        }
        mValue = value;
        notifyChanged();
    }

    /**
     * Saves a choice. The value as given, possibly URI strings, goes to AutoSet$Utils.putString,
     * while file handling, the cached value and the summary use the path form. Dependents are
     * notified here, and the returned flag tells postASet whether they were disabled. Without a
     * key nothing happens and false is returned.
     */
    public boolean setASet(String value) {
        boolean outDependents = false;
        String key = getKey();
        if (key != null) {
            AutoSet$Utils.putString(this, key, value);
            String s = valueUriToPath(value);
            handleFile(s);
            setValue(s);
            outDependents = AutoSet$Utils.handleOutDependents(
                    s, mDependOutValues, mListType < 0);
            String summary = getSummary(outDependents);
            setSummary(summary);
            super.notifyDependencyChange(outDependents);
        }
        return outDependents;
    }

    /**
     * The six broadcast and script strings are passed in this fixed order, nulls included. The
     * Runnable is posted to the calling thread's Looper, so it runs after the current event, e.g.
     * after the dialog dismiss in onItemClick.
     */
    private void postASet(boolean outDependents) {
        String runValue = mValue;
        List runScriptList = new ArrayList();
        runScriptList.add(mBroadcast);
        runScriptList.add(mBroadcastOn);
        runScriptList.add(mBroadcastOff);
        runScriptList.add(mRunScript);
        runScriptList.add(mRunScriptOn);
        runScriptList.add(mRunScriptOff);
        boolean notifyBroadcast = mNotifyBroadcast;
        boolean notifyScript = mNotifyScript;
        boolean notifyPatch = mNotifyPatch;

        Handler h = new Handler();
        Runnable runnable = new AutoSet$PostRun(this, null, runValue, outDependents,
            runScriptList, notifyBroadcast, notifyScript, notifyPatch);
        h.post(runnable);
    }

    /**
     * Returns the file name of each ';' item of mValue: "/a/x.sh;/b/y.sh" gives [x.sh, y.sh]. A
     * null value gives an empty list, and an empty value gives a list with one empty string.
     */
    private ArrayList getShortListValue() {
        ArrayList list = new ArrayList<String>();
        String value = mValue;
        if (value != null) {
            String[] array = value.split(";");
            int count = array.length;
            for (int i = 0; i < count; i ++) {
                value = array[i];
                if (value != null) {
                    if (!value.isEmpty()) {
                        value = value.substring(value.lastIndexOf("/") + 1, value.length());
                    }
                }
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Lists the names of plain files in the folder, excluding subfolders, and caches the result in
     * mSourceFileNameList. The cache is set to null when the folder is missing.
     */
    private ArrayList getSourcePathFileNameList(String path) {
        ArrayList list = null;
        if (path != null) {
            File f = new File(path);
            if (f.exists() && f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    list = new ArrayList();
                    for (File file : files) {
                        if (!file.isFile()) continue;
                        String name = file.getName();
                        list.add(name);
                    }
                }
            }
        }
        mSourceFileNameList = list;
        return list;
    }

    private ArrayList getSourcePathFileNameList() {
        return getSourcePathFileNameList(mPathList);
    }

    /**
     * The destination is the boot scripts folder for scripts and the overlay folder for patches;
     * other types give null. The result is cached in mDestinationFileNameList for handleFile.
     */
    private ArrayList getDestinationPathFileNameList() {
        ArrayList list = null;
        String path = AutoSet$Utils.sBootScriptsPath;
        int listType = mListType;
        if (listType == 16 || listType == 17 || listType == 32) {
            if (listType == 32) {
                path = "/system/vendor/overlay/";
            }
            File f = new File(path);
            if (f.exists() && f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    list = new ArrayList();
                    for (File file : files) {
                        if (!file.isFile()) continue;
                        path = file.getName();
                        list.add(path);
                    }
                }
            }
        }
        mDestinationFileNameList = list;
        return list;
    }

    /**
     * Compares by file name only, so "/a/x.sh" and "/b/x.sh" both match "x.sh".
     */
    private boolean checkMatchesValue(String value, String fileName) {
        boolean matches = false;
        String[] array = value.split(";");
        for (String s : array) {
            if (s != null) {
                if (!s.isEmpty()) {
                    s = s.substring(s.lastIndexOf("/") + 1, s.length());
                    if (s.equals(fileName)) {
                        matches = true;
                        break;
                    }
                }
            }
        }
        return matches;
    }

    /**
     * Mirrors a saved script or patch selection into the destination folder. Deployed files whose
     * names also occur in the source folder but not in the new value are removed; then every
     * chosen file is copied over and made 755. Files that did not come from this source folder are
     * left alone. With both folders holding a.sh and b.sh and the value "/s/b.sh", it writes rm of
     * a.sh, then cp and chmod of b.sh. Other list types return at once.
     */
    private void handleFile(String value) {
        String targetPath = AutoSet$Utils.sBootScriptsPath;
        int listType = mListType;
        if (listType > 4) {
            if (listType != 16 && listType != 17) {
                targetPath = "/system/vendor/overlay/";
                if (listType != 32) {
                    return;
                }
            }
            // Scripts depend on AutoSet$Utils.sBootScriptsPath; while it is null, nothing is done.
            if (targetPath != null) {
                List cmdList = new ArrayList();
                ArrayList sourceFileNameList = mSourceFileNameList;
                // Nothing runs until a source listing exists, which createList or a picker result
                // provides.
                if (sourceFileNameList != null) {
                    ArrayList destinationFileNameList = mDestinationFileNameList;
                    if (destinationFileNameList != null) {
                        int itemCount = destinationFileNameList.size();
                        if (itemCount != 0) {
                            for (int i = 0; i < itemCount; i ++) {
                                String fileName = (String) destinationFileNameList.get(i);
                                if (sourceFileNameList.contains(fileName)) {
                                    boolean cmdRemoveItem = true;
                                    if (value != null) {
                                        if (!value.isEmpty()) {
                                            if (checkMatchesValue(value, fileName)) {
                                                cmdRemoveItem = false;
                                            }
                                        }
                                    }
                                    if (cmdRemoveItem) {
                                        StringBuffer cmd = new StringBuffer();
                                        cmd.append("rm ");
                                        cmd.append(quoteShellArgument(targetPath + fileName));
                                        cmd.append("\n");
                                        cmdList.add(cmd.toString());
                                    }
                                }
                            }
                        }
                    }
                    if (value != null) {
                        if (!value.isEmpty()) {
                            String[] sourcePaths = value.split(";");
                            int itemCount = sourcePaths.length;
                            for (int i = 0; i < itemCount; i++) {
                                String sourcePath = sourcePaths[i];
                                File f = new File(sourcePath);
                                StringBuffer cmd = new StringBuffer();
                                cmd.append("cp ");
                                cmd.append(quoteShellArgument(sourcePath));
                                cmd.append(" ");
                                String pathName = f.getName();
                                cmd.append(quoteShellArgument(targetPath + pathName));
                                cmd.append("\n");
                                String cmdString = cmd.toString();
                                cmdList.add(cmdString);
                                cmdString = "chmod 755 ";
                                cmd = new StringBuffer();
                                cmd.append(cmdString);
                                cmd.append(quoteShellArgument(targetPath + pathName));
                                cmd.append("\n");
                                cmdString = cmd.toString();
                                cmdList.add(cmdString);
                            }
                        }
                    }
                    // clear the resource cache after changing overlays
                    if (targetPath.equals("/system/vendor/overlay/")) {
                        StringBuffer clearCacheCmd = new StringBuffer();
                        clearCacheCmd.append("rm -R ");
                        String cacheDir = "/data/resource-cache";
                        clearCacheCmd.append(cacheDir);
                        clearCacheCmd.append("\n");
                        cmdList.add(clearCacheCmd.toString());
                    }
                    int commandCount = cmdList.size();
                    if (commandCount != 0) {
                        String[] cmdArray = (String[]) cmdList.toArray(new String[commandCount]);
                        if (cmdArray != null) {
                            runSH(cmdArray, targetPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the list-building thread. For dynamic lists it builds rows from the current listing
     * and rewrites mValue to keep only previously stored items that were found again, so items
     * that disappeared drop out of the value. An empty or missing listing returns before that
     * rewrite, and a cancel returns the rows built so far.
     */
    public List createList() {
        List genericList = new ArrayList<Object>();
        int listType = mListType;
        if (listType >= 0) {
            // create a generic list with DRAWABLE, ENTRIE, VALUE
            if (!mMultiChoice) {
                // The leading null row lets a single-choice user clear the value, since it binds
                // with an empty value string.
                genericList.add(null);
            }
            List currentItems = new ArrayList(); // current items from the stored value
            StringBuffer stringValue = new StringBuffer();
            List list = getList();
            int count = 0;
            Drawable thumbImage = null;
            CharSequence title = "";
            CharSequence summary = "";
            switch (listType) {
                case 0 :
                case 1 :
                    // Type 1 keeps only apps with a launch intent. Any exception for one app skips
                    // that app.
                    if (list != null) {
                        count = list.size();
                        if (count != 0) {
                            PackageManager pm = mPackageManager;
                            String currentItem = mValue;
                            if (currentItem != null) {
                                currentItems.addAll(Arrays.asList(currentItem.split(";")));
                            }
                            for (int i = 0; i < count; i++) {
                                refreshProgressText(i, count);
                                if (mCreateListCancel) {
                                    return genericList;
                                }
                                try {
                                    Object object = list.get(i);
                                    if (object instanceof ApplicationInfo) {
                                        ApplicationInfo aInfo = (ApplicationInfo) object;
                                        String pkgName = aInfo.packageName;
                                        if ((mListType == 0 ||
                                                pm.getLaunchIntentForPackage(pkgName) != null)) {
                                            title = aInfo.loadLabel(pm);
                                            summary = pkgName;
                                            if (isFilteredEntries(title, summary)) {
                                                thumbImage = aInfo.loadIcon(pm);
                                            } else {
                                                continue;
                                            }
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        continue;
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                                addObject(genericList, currentItems, stringValue,
                                        title, summary, thumbImage);
                            }
                            // Reporting 100 % stops the progress timer.
                            refreshProgressText(count, count);
                            break;
                        }
                    }
                    // Reaching this line means there was nothing to list, so mValue keeps its old
                    // value.
                    return genericList;
                case 2 :
                case 3 :
                case 4 :
                    if (list != null) {
                        count = list.size();
                        if (count != 0) {
                            PackageManager pm = mPackageManager;
                            String currentItem = mValue;
                            if (currentItem != null) {
                                currentItems.addAll(Arrays.asList(currentItem.split(";")));
                            }
                            for (int i = 0; i < count; i++) {
                                refreshProgressText(i, count);
                                if (mCreateListCancel) {
                                    return genericList;
                                }
                                List<?> listOfItems;
                                int itemCount;
                                try {
                                    Object object = list.get(i);
                                    if (!(object instanceof ApplicationInfo)) {
                                        continue;
                                    }
                                    ApplicationInfo aInfo = (ApplicationInfo) object;
                                    // Each app's package file is parsed to reach its declared
                                    // components. An app that fails to parse is skipped.
                                    PackageParser.Package info = AutoSet$Utils.parsePackage(aInfo.publicSourceDir);
                                    if (listType == 2) {
                                        listOfItems = info.activities;
                                    } else if (listType == 3) {
                                        listOfItems = info.services;
                                    } else {
                                        listOfItems = info.receivers;
                                    }
                                    itemCount = listOfItems.size();
                                } catch (Exception e) {
                                    continue;
                                }
                                // An exception for one component ends the loop over the rest of
                                // that app's components.
                                for (int j = 0; j < itemCount; j++) {
                                    try {
                                        Object object = listOfItems.get(j);
                                        List intentsList;
                                        ComponentInfo intentInfo;
                                        if (listType != 3) {
                                            // receivers are parsed as activities
                                            if (!(object instanceof PackageParser.Activity)) {
                                                continue;
                                            }
                                            PackageParser.Activity activity =
                                                (PackageParser.Activity) object;
                                            intentsList = activity.intents;
                                            intentInfo = activity.info;
                                        } else {
                                            if (!(object instanceof PackageParser.Service)) {
                                                continue;
                                            }
                                            PackageParser.Service service =
                                                (PackageParser.Service) object;
                                            intentsList = service.intents;
                                            intentInfo = service.info;
                                        }
                                        if (intentsList == null || !isFilteredIntents(intentsList)) {
                                            continue;
                                        }
                                        ComponentName cpName = new ComponentName(
                                            intentInfo.packageName,
                                            intentInfo.name);
                                        ComponentInfo componentInfo;
                                        if (listType == 2) {
                                            componentInfo = pm.getActivityInfo(cpName, 0);
                                        } else if (listType == 3) {
                                            componentInfo = pm.getServiceInfo(cpName, 0);
                                        } else {
                                            componentInfo = pm.getReceiverInfo(cpName, 0);
                                        }
                                        CharSequence label = componentInfo.loadLabel(pm);
                                        String labelString;
                                        // A missing or empty label falls back to the package name.
                                        if (label == null || (labelString = (String) label).isEmpty()) {
                                            labelString = componentInfo.packageName;
                                        }
                                        title = labelString;
                                        // The summary is the flattened "package/class" name, which
                                        // getSummary and getThumbnailIcon turn back into a
                                        // ComponentName.
                                        summary = cpName.flattenToString();
                                        if (!isFilteredEntries(title, summary)) {
                                            continue;
                                        }
                                        thumbImage = componentInfo.loadIcon(pm);
                                    } catch (Exception e) {
                                        break;
                                    }
                                    addObject(genericList, currentItems, stringValue,
                                        title, summary, thumbImage);
                                }
                            }
                            refreshProgressText(count, count);
                            break;
                        }
                    }
                    return genericList;
                case 16 :
                case 17 :
                case 18 :
                case 19 :
                case 32 :
                case 48 :
                case 49 :
                case 64 :
                    if (list != null) {
                        count = list.size();
                        if (count != 0) {
                            int thumbIndex = 0;
                            // File names are collected before the filter check, so handleFile also
                            // knows about files that filters hide.
                            ArrayList sourceFileNames = mSourceFileNameList = new ArrayList<String>();
                            ArrayList shortList;
                            // Script and patch rows are checked by what is deployed in the
                            // destination folder; other file rows are checked by the names in the
                            // stored value.
                            if (listType == 16 || listType == 17 || listType == 32) {
                                shortList = getDestinationPathFileNameList();
                            } else {
                                shortList = getShortListValue();
                                if (listType == 32) {
                                    shortList = getDestinationPathFileNameList();
                                }
                            }
                            if (shortList != null) {
                                currentItems.addAll(shortList);
                            }
                            for (int i = 0; i < count; i++) {
                                refreshProgressText(i, count);
                                if (mCreateListCancel) {
                                    return genericList;
                                }
                                // Reset for each file, so an icon decoded for one image never
                                // carries over to the next.
                                thumbImage = null;
                                Object object = list.get(i);
                                if (!(object instanceof File)) {
                                    continue;
                                }
                                File file = (File) object;
                                if (!file.exists() || !file.isFile()) {
                                    continue;
                                }
                                title = file.getName();
                                summary = file.getAbsolutePath();
                                if (listType == 16 || listType == 17 ||
                                    listType == 18 || listType == 19) {
                                    // Scripts need a recognised header, and patches must be
                                    // overlay packages; images and audio are judged by MIME type.
                                    // A file that fails its check gets no row and no source name.
                                    title = getScriptName(file);
                                    if (title == null) {
                                        continue;
                                    }
                                } else if (listType == 32) {
                                    title = getPatchName(file);
                                    if (title == null) {
                                        continue;
                                    }
                                } else if (listType == 48) {
                                    if (!checkFileType((String) summary)) {
                                        continue;
                                    }
                                    thumbImage = getIcon((String) summary);
                                } else if (listType == 49) {
                                    if (!checkFileType((String) summary)) {
                                        continue;
                                    }
                                }
                                String sourceFileName = file.getName();
                                sourceFileNames.add(sourceFileName);
                                // Drawables from the array go, in listing order, to files that
                                // have no image of their own. With three qualifying text files and
                                // two drawables, the third file gets none.
                                if (thumbImage == null) {
                                    Drawable[] thumbArray = mThumbnailsArray;
                                    if (thumbArray != null) {
                                        if (thumbIndex < thumbArray.length) {
                                            thumbImage = thumbArray[thumbIndex];
                                            thumbIndex ++;
                                        }
                                    }
                                }
                                if (!isFilteredEntries(title, summary)) {
                                    continue;
                                }
                                genericList.add(new AutoListPreference$Object(title, summary, thumbImage));
                                // Matching is by file name, and the full path of the listed file
                                // goes into the rebuilt value.
                                if (currentItems.size() != 0) {
                                    if (currentItems.contains(sourceFileName)) {
                                        stringValue.append(summary);
                                        stringValue.append(";");
                                    }
                                }
                            }
                            refreshProgressText(count, count);
                            break;
                        }
                    }
                    return genericList;
                default :
                    return genericList;
            }
            // Only the dynamic branches that listed items reach this point. The trailing ';' left
            // by the loop is removed before mValue is replaced.
            int stringValueLength = stringValue.length();
            if (stringValueLength != 0 && stringValue.charAt(stringValueLength - 1) == ';') {
                stringValue = stringValue.deleteCharAt(stringValue.length() - 1);
            }
            mValue = stringValue.toString();
        } else {
            CharSequence[] entries = mEntries;
            CharSequence[] entryValues = mEntryValues;
            Drawable[] thumbnails = mThumbnailsArray;
            // Static rows are built only when every entry has a value. Thumbnails match by entry
            // index, and filtered-out entries are skipped without shifting that index.
            int count = entries.length;
            if (count <= entryValues.length) {
                for (int i = 0; i < count; i++) {
                    CharSequence title = entries[i];
                    CharSequence summary = entryValues[i];
                    Drawable drawable = null;
                    if (isFilteredEntries(title, summary)) {
                        if (thumbnails != null) {
                            if (i < thumbnails.length) {
                                drawable = thumbnails[i];
                            }
                        }
                        genericList.add(new AutoListPreference$Object(title, summary, drawable));
                    }
                }
            }
        }
        return genericList;
    }

    /**
     * Adds the row and, when the stored items include its value, appends that value with a
     * trailing ';' for the rebuilt mValue. Apps match by package name and components by flattened
     * name.
     */
    private static void addObject(List toList, List smallList, StringBuffer stringBuffer,
            CharSequence entrie, CharSequence value, Drawable thumbnail) {
        AutoListPreference$Object object = new AutoListPreference$Object(entrie, value, thumbnail);
        toList.add(object);
        if (smallList.size() != 0) {
            if (smallList.contains(value)) {
                stringBuffer.append(value);
                stringBuffer.append(";");
            }
        }
    }

    /**
     * Builds the summary text. Each ';' item of mValue becomes a label: apps and components
     * through PackageManager, scripts and patches through their titles, other files by name, and
     * unresolved items as mEmptyValue. Labels are joined with " / ", e.g. "Camera / Clock". The
     * summary attribute, or else summary-on while dependents stay enabled and summary-off when
     * they are disabled, then serves as a format string, so "Use: %s" gives "Use: Camera / Clock".
     */
    private String getSummary(boolean outDependents) {
        String lists = mValue;
        if (lists != null) {
            String[] items = lists.split(";");
            int count = items.length;
            ArrayList itemList = new ArrayList<String>();
            PackageManager pm = mPackageManager;
            for (int i = 0; i < count; i ++) {
                String summ;
                String item = items[i];
                switch (mListType) {
                    case -1 :
                        // Static items missing from the entry values give null and are left out;
                        // when every item is left out, the text becomes mEmptyValue.
                        summ = (String) getEntry(item);
                        break;
                    case 0 :
                    case 1 :
                        try {
                            ApplicationInfo appInfo = pm.getApplicationInfo(item, 0);
                            summ = (String) appInfo.loadLabel(pm);
                        } catch (PackageManager.NameNotFoundException e) {
                            summ = (String) mEmptyValue;
                        }
                        break;
                    case 2 :
                        try {
                            ComponentInfo actInfo = pm.getActivityInfo(
                                ComponentName.unflattenFromString(item), 0);
                            CharSequence label = actInfo.loadLabel(pm);
                            summ = (String) label;
                            if (label == null || summ.isEmpty()) {
                                summ = actInfo.packageName;
                            }
                        } catch (PackageManager.NameNotFoundException|NullPointerException e) {
                            summ = (String) mEmptyValue;
                        }
                        break;
                    case 3 :
                        try {
                            ComponentInfo servInfo = pm.getServiceInfo(
                                ComponentName.unflattenFromString(item), 0);
                            CharSequence label = servInfo.loadLabel(pm);
                            summ = (String) label;
                            if (label == null || summ.isEmpty()) {
                                summ = servInfo.packageName;
                            }
                        } catch (PackageManager.NameNotFoundException|NullPointerException e) {
                            summ = (String) mEmptyValue;
                        }
                        break;
                    case 4 :
                        try {
                            ComponentInfo recInfo = pm.getReceiverInfo(
                                ComponentName.unflattenFromString(item), 0);
                            CharSequence label = recInfo.loadLabel(pm);
                            summ = (String) label;
                            if (label == null || summ.isEmpty()) {
                                summ = recInfo.packageName;
                            }
                        } catch (PackageManager.NameNotFoundException|NullPointerException e) {
                            summ = (String) mEmptyValue;
                        }
                        break;
                    case 16 :
                    case 17 :
                    case 18 :
                    case 19 :
                        if (!item.isEmpty()) {
                            File f = new File(item);
                            if (f.exists()) {
                                summ = getScriptName(f);
                                break;
                            }
                        }
                        summ = (String) mEmptyValue;
                        break;
                    case 32 :
                        if (!item.isEmpty()) {
                            File f = new File(item);
                            if (f.exists()) {
                                summ = getPatchName(f);
                                break;
                            }
                        }
                        summ = (String) mEmptyValue;
                        break;
                    case 48 :
                    case 49 :
                    case 64 :
                        if (!item.isEmpty()) {
                            File f = new File(item);
                            if (f.exists()) {
                                summ = f.getName();
                                break;
                            }
                        }
                        summ = (String) mEmptyValue;
                        break;
                    default :
                        return lists;
                }
                if (summ != null) {
                    itemList.add(summ);
                }
            }
            int itemCount = itemList.size();
            if (itemCount != 0) {
                StringBuffer stringBuffer = new StringBuffer();
                items = (String[]) itemList.toArray(new String[itemCount]);
                count = items.length;
                stringBuffer.append(items[0]);
                for (int i = 1; i < count; i ++) {
                    stringBuffer.append(" / ");
                    stringBuffer.append(items[i]);
                }
                lists = stringBuffer.toString();
            } else {
                lists = (String) mEmptyValue;
            }
        }
        String summary = mSummary;
        if (summary == null) {
            if (!outDependents) {
                summary = mSummaryOn;
            } else {
                summary = mSummaryOff;
            }
            if (summary == null) {
                return lists;
            }
        }
        return String.format(summary, lists);
    }

    /**
     * Static lists search entry values from the last one down and stop at a null slot. File lists,
     * for a single stored item only, return its position among all plain files of its folder
     * sorted ignoring case: with B.sh, a.sh and c.txt in the folder, "/f/B.sh" gives 1. Anything
     * else gives -1.
     */
    public int findIndexOfValue(String value) {
        if (value != null) {
            CharSequence[] values = mEntryValues;
            if (values != null) {
                for (int i = values.length - 1; i >= 0; i--) {
                    CharSequence entryValue = values[i];
                    if (entryValue == null) {
                        break;
                    }
                    if (entryValue.equals(value)) {
                        return i;
                    }
                }
                return -1;
            }
            // for files the index is the position in the sorted folder listing
            if (mListType >= 16) {
                ArrayList shortList = getShortListValue();
                if (shortList != null && shortList.size() <= 1) {
                    Object fileName = shortList.get(0);
                    String path = getPathFromKey();
                    if (path != null) {
                        List fileNames = getSourcePathFileNameList(path);
                        if (fileNames != null) {
                            int count = fileNames.size();
                            if (count != 0) {
                                String[] names = (String[]) fileNames.toArray(new String[count]);
                                Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
                                return Arrays.asList(names).indexOf(fileName);
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    public CharSequence getEntry(String value) {
        int index = findIndexOfValue(value);
        return index >= 0 && mEntries != null ? mEntries[index] : null;
    }

    /**
     * Picks the widget icon for the stored value: a thumbnail by index for static and most file
     * lists, PackageManager icons for apps and components, and a background-decoded image for
     * image lists. An unknown package or component leaves the icon null.
     */
    private Drawable getThumbnailIcon() {
        Drawable icon = null;
        String p = mValue;
        if (p != null) {
            PackageManager pm = mPackageManager;
            try {
                switch (mListType) {
                    case -1 :
                    case 16 :
                    case 17 :
                    case 18 :
                    case 19 :
                    case 32 :
                    case 49 :
                    case 64 :
                        Drawable[] array = mThumbnailsArray;
                        if (array != null) {
                            int index = findIndexOfValue(p);
                            if (index >= 0 && index < array.length) {
                                icon = array[index];
                            }
                        }
                        break;
                    case 0 :
                    case 1 :
                        icon = pm.getApplicationInfo(p, 0).loadIcon(pm);
                        break;
                    case 2 :
                        icon = pm.getActivityInfo(
                            ComponentName.unflattenFromString(p), 0).loadIcon(pm);
                        break;
                    case 3 :
                        icon = pm.getServiceInfo(
                            ComponentName.unflattenFromString(p), 0).loadIcon(pm);
                        break;
                    case 4 :
                        icon = pm.getReceiverInfo(
                            ComponentName.unflattenFromString(p), 0).loadIcon(pm);
                        break;
                    case 48 :
                        // the image is loaded in the background and set when ready
                        File f = new File(p);
                        if (f.exists() && f.isFile()) {
                            p = f.getAbsolutePath();
                            requestIcon(p);
                        }
                        break;
                }
            } catch (PackageManager.NameNotFoundException|NullPointerException e) {
            }
        }
        return icon;
    }

    /**
     * Scales the image to 96 pixels wide, keeping its aspect ratio: 1920 by 1080 gives an aspect
     * of about 1.78, so 96 by 54. A file that cannot be decoded, or one too large to load, gives
     * null.
     */
    public Drawable getIcon(String path) {
        Drawable d = null;
        if (path != null) {
            try {
                Bitmap iconBitmap = BitmapFactory.decodeFile(path);
                float width = (float) iconBitmap.getWidth();
                float height = (float) iconBitmap.getHeight();
                float aspect = width / height;
                int thumbWidth = 96;
                int thumbHeight = (int) ((float) thumbWidth / aspect);
                Bitmap bitmap = Bitmap.createScaledBitmap(
                        iconBitmap, thumbWidth, thumbHeight, false);
                if (bitmap != iconBitmap) {
                    iconBitmap.recycle();
                }
                Resources res = getContext().getResources();
                d = new BitmapDrawable(res, bitmap);
            } catch (NullPointerException | OutOfMemoryError e) {
            }
        }
        return d;
    }

    /**
     * Decoding runs on a worker thread; only setting the view happens on the UI thread.
     */
    private void requestIcon(String path) {
        new AsyncTask<String, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(String... params) {
                return getIcon(params[0]);
            }
            @Override
            protected void onPostExecute(Drawable d) {
                mIconView.setImageDrawable(d);
            }

        }.execute(path);
    }

    /**
     * Runs on the list-building thread and only updates the text: 37 of 150 gives "24 %". Reaching
     * 100 % stops the timer and resets the text to "0 %".
     */
    private void refreshProgressText(int current, int max) {
        int percent = (int) (100 * ((float) current / max));
        if (percent >= 100) {
            removeRefreshProgressDelayed();
            percent = 0;
        }
        mProgressString = percent + " %";
    }

    public void removeRefreshProgressDelayed() {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
    }

    /**
     * Each call makes a new Handler on the calling thread. The Runnable reposts itself every 500
     * ms until removeRefreshProgressDelayed removes it.
     */
    public void runRefreshProgressDelayed() {
        mHandler = new Handler();
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                public void run() {
                    mProgressText.setText(mProgressString);
                    mHandler.postDelayed(this, 500);
                }
            };
        }
        mHandler.postDelayed(mRunnable, 500);
    }

    @Override
    protected void onBindDialogView(View view) {
        // Runs each time the dialog is shown: it looks up the dialog views, wires the search field
        // and the path button, and starts building the list.
        super.onBindDialogView(view);
        Context context = getContext();
        int id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_listDialog");
        mListView = (ListView) view.findViewById(id);
        int idRoot = AutoSet$Utils.getIDinternalId(context, "zff_autoset_progressBar");
        mProgressBar = (ProgressBar) view.findViewById(idRoot);
        idRoot = AutoSet$Utils.getIDinternalId(context, "zff_autoset_progressText");
        mProgressText = (TextView) view.findViewById(idRoot);
        id = AutoSet$Utils.getIDinternalId(context, "zff_autoset_search_text");
        mSearchText = (EditText) view.findViewById(id);
        if (mSearch) {
            mSearchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence charSeq, int start, int before, int count) {
                    try {
                        // While mListAdapter is still null, typing is ignored.
                        mListAdapter.getFilter().filter(charSeq);
                    } catch (NullPointerException e) {
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            mSearchText.setVisibility(View.VISIBLE);
        }
        idRoot = AutoSet$Utils.getIDinternalId(context, "zff_autoset_filter");
        mFilterText = (TextView) view.findViewById(idRoot);
        idRoot = AutoSet$Utils.getIDinternalId(context, "zff_autoset_path");
        mPath = (Button) view.findViewById(idRoot);

        ListView listView = mListView;
        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);
        listView.setFadingEdgeLength(0);
        listView.setScrollingCacheEnabled(false);

        if (mColorTriggered) {
            view.setBackgroundColor(mColor);
        }

        // Reset so that a list cancelled by an earlier dismiss can be built again.
        mCreateListCancel = false;
        String filterList = mFilterList;
        if (filterList != null) {
            StringBuffer filterBuffer = new StringBuffer();
            filterBuffer.append("FILTER: ");
            filterBuffer.append(filterList);
            filterList = filterBuffer.toString();
            TextView filterText = mFilterText;
            filterText.setText(filterList);
            filterText.setVisibility(View.VISIBLE);
        }
        // The timer starts before the task so the percentage updates while the list loads.
        runRefreshProgressDelayed();
        createGenericList();
        // Only folder-based lists show the path button. It opens the picker only when the folder
        // was not configured, and a derived folder is shown in bold italic.
        switch (mListType) {
            case -1 :
            case 0 :
            case 1 :
            case 2 :
            case 3 :
            case 4 :
                return;
            default :
                Button pathButton = mPath;
                String list = mPathList;
                View.OnClickListener pathClicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean customSettings =
                                AutoListPreference.class.getName().startsWith(
                                        getContext().getPackageName());
                        if (customSettings) {
                            startActivityForResultLocal();
                        }
                        if (!customSettings) {
                            startActivityForResultSystem();
                        }
                    }};
                if (!mPathListPersistent) {
                    pathButton.setOnClickListener(pathClicker);
                }
                pathButton.setVisibility(View.VISIBLE);
                if (list != null) {
                    StringBuffer listBuffer = new StringBuffer();
                    listBuffer.append("PATH: ");
                    listBuffer.append(list);
                    list = listBuffer.toString();
                    pathButton.setText(list);
                    if (!mPathListPersistent) {
                        Typeface textType = pathButton.getPaint().getTypeface();
                        pathButton.setTypeface(textType, Typeface.BOLD_ITALIC);
                    }
                }
        }
    }

    private void createGenericList() {
        // the list is built in a background thread, the adapter is set when it is done
        mLoadItems = new AsyncTask<Void, Void, Void>() {
            // Sorts dynamic lists by label, ignoring case; the null row compares equal to every
            // row. The adapter is built here but only attached to the list view in onPostExecute
            // on the UI thread.
            @Override
            protected Void doInBackground(Void... params) {
                List list = null;
                try {
                    list = createList();
                } catch (NullPointerException e) {
                }
                // A NullPointerException in createList leaves list null, so the adapter gets no
                // rows and getCount returns 0.
                mGenericList = list;
                if (list != null && mListType >= 0) {
                    Collections.sort(mGenericList, new Comparator<Object>() {
                        @Override
                        public int compare(Object left, Object right) {
                            if (left instanceof AutoListPreference$Object
                                    && right instanceof AutoListPreference$Object) {
                                return String.CASE_INSENSITIVE_ORDER.compare(
                                    ((AutoListPreference$Object) left).entrie.toString(),
                                    ((AutoListPreference$Object) right).entrie.toString());
                            }
                            return 0;
                        }
                    });
                }
                ListAdapter adapter = new ListAdapter(getContext(), AutoListPreference.this);
                adapter.setList(mGenericList);
                mListAdapter = adapter;
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Progress views are shown only while the task runs and are hidden again in
                // onPostExecute, which a cancelled task does not reach.
                mProgressText.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.refreshDrawableState();
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                mProgressText.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                // Set the adapter
                mListView.setAdapter(mListAdapter);
            }
        };
        mLoadItems.execute();
    }

    /**
     * Apps and components start from all installed applications. Folder lists return the folder's
     * entries sorted by name, ignoring case, and null when mPathList is not a folder.
     */
    private List getList() {
        int listType = mListType;
        List list = null;
        String path = null;
        switch (listType) {
            case 0 :
            case 1 :
            case 2 :
            case 3 :
            case 4 :
                list = mPackageManager.getInstalledApplications(1000);
                break;
            case 16 :
            case 17 :
            case 18 :
            case 19 :
            case 32 :
            case 48 :
            case 49 :
            case 64 :
                path = mPathList;
                if (path != null) {
                    File folder = new File(path);
                    if (folder.exists() && folder.isDirectory()) {
                        File[] files = folder.listFiles();
                        if (files != null) {
                            Arrays.sort(files, new Comparator<File>() {
                                @Override
                                public int compare(File left, File right) {
                                    return String.CASE_INSENSITIVE_ORDER.compare(
                                        left.getName(), right.getName());
                                }
                            });
                            list = Arrays.asList(files);
                        }
                    }
                }
                break;
        }
        return list;
    }

    /**
     * Gives a script's title, or null when the file is not a script. Files over 10240 bytes are
     * rejected, and an unreadable file keeps its name. The title is the text between the first two
     * "***": "#!/system/bin/sh\n# ***Fast charge***" gives "Fast charge". Without markers, the
     * file name is used.
     */
    private String getScriptName(File file) {
        if ((int) file.length() > 10240) {
            return null;
        }
        String script;
        try {
            script = IoUtils.readFileAsString(file.getAbsolutePath());
        } catch (IOException e) {
            return file.getName();
        }
        // a script starts with a shell header or "#script", its title is enclosed in "***"
        if (script.indexOf("#!/system/bin/sh") < 0 && script.indexOf("#script") < 0) {
            return null;
        }
        int start = script.indexOf("***");
        if (start >= 0) {
            start += 3;
            int end = script.indexOf("***", start);
            if (end >= 0 && end >= start) {
                return script.substring(start, end);
            }
        }
        return file.getName();
    }

    private String getPatchName(File file) {
        // KITKAT_WATCH and later use the newer PackageParser API; both variants decide the same
        // way.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? getPatchNameSDK21(file) : getPatchNameSDK19(file);
    }

    /**
     * Returns null unless the file parses as an overlay package. The label is used unless it is
     * just the package name: a label "org.demo.overlay" that equals the package, with no separate
     * non-localized label or class name, gives the file name instead.
     */
    private String getPatchNameSDK19(File file) {
        PackageParser parser = new PackageParser(file.getAbsolutePath());
        parser.setSeparateProcesses(null);
        DisplayMetrics metrics = new DisplayMetrics();
        ApplicationInfo appInfo;
        try {
            PackageParser.Package pkg = parser.parsePackage(file, null, metrics, 512);
            // only overlay packages are patches
            if (pkg.mOverlayTarget == null) {
                return null;
            }
            appInfo = pkg.applicationInfo;
        } catch (Exception e) {
            return null;
        }
        String label = (String) appInfo.loadLabel(mPackageManager);
        if (label != null) {
            CharSequence nonLocalizedLabel = appInfo.nonLocalizedLabel;
            if (nonLocalizedLabel != null && label.equals(nonLocalizedLabel)) {
                return label;
            }
            String name = appInfo.name;
            if (name != null && label.equals(name)) {
                return label;
            }
            String packageName = appInfo.packageName;
            if (packageName == null || !label.equals(packageName)) {
                return label;
            }
        }
        // a label that is only the package name is replaced by the file name
        return file.getName();
    }

    /**
     * Same decision as getPatchNameSDK19, using the parser that takes display metrics by setter
     * and parses with only the file and flags.
     */
    private String getPatchNameSDK21(File file) {
        PackageParser parser = new PackageParser();
        parser.setSeparateProcesses(null);
        parser.setDisplayMetrics(new DisplayMetrics());
        ApplicationInfo appInfo;
        try {
            PackageParser.Package pkg = parser.parsePackage(file, 512);
            // only overlay packages are patches
            if (pkg.mOverlayTarget == null) {
                return null;
            }
            appInfo = pkg.applicationInfo;
        } catch (Exception e) {
            return null;
        }
        String label = (String) appInfo.loadLabel(mPackageManager);
        if (label != null) {
            CharSequence nonLocalizedLabel = appInfo.nonLocalizedLabel;
            if (nonLocalizedLabel != null && label.equals(nonLocalizedLabel)) {
                return label;
            }
            String name = appInfo.name;
            if (name != null && label.equals(name)) {
                return label;
            }
            String packageName = appInfo.packageName;
            if (packageName == null || !label.equals(packageName)) {
                return label;
            }
        }
        // a label that is only the package name is replaced by the file name
        return file.getName();
    }

    /**
     * Handles a tap. Static lists with thumbnails update the widget icon by row position at once.
     * The value is read from the row's secondary text, so the empty row gives "". Single choice
     * saves, dismisses and runs postASet, except audio, which only moves the check and previews
     * the sound until OK is pressed. Multi choice toggles the check box, updates mValue without
     * saving, and starts or stops the preview.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // save selection to ASET ...
        switch (mListType) {
            case -1 :
                Drawable[] array = mThumbnailsArray;
                if (array == null) break;
                if (position < array.length) {
                    Drawable drawable = array[position];
                    mIconView.setImageDrawable(drawable);
                }
        }
        Context context = getContext();
        int textSecondaryId = AutoSet$Utils.getIDinternalId(context, "zff_autoset_listTextSecondary");
        TextView tv = (TextView) view.findViewById(textSecondaryId);
        String value = (String) tv.getText();

        if (!mMultiChoice) {
            mValue = value;
            if (mListType != 49) {
                boolean outDependents = setASet(mValue);
                getDialog().dismiss();
                postASet(outDependents);
                String reboot = mNeedReboot;
                if (reboot != null) {
                    AutoSet$Utils.needRebootDialog(getContext(), reboot);
                }
            } else {
                ListView listView = mListView;
                int index = mCurrentIndex;
                if (index >= 0) {
                    listView.setItemChecked(index, false);
                }
                listView.setItemChecked(position, true);
                listView.invalidateViews();
                playMedia(value, true);
                mCurrentIndex = position;
            }
        } else {
            int checkBoxId = AutoSet$Utils.getIDinternalId(context, "zff_autoset_listCheckBox");
            CheckBox checkBox = (CheckBox) view.findViewById(checkBoxId);
            boolean isChecked = checkBox.isChecked();
            checkBox.setChecked(!isChecked);
            setMultiValue(value, !isChecked);
            playMedia(value, !isChecked);
        }
    }

    /**
     * Result path used when the picker was started by startActivityForResultLocal; the preference
     * comes from sPreferenceInstance. Code 119 takes the folder of the picked file and opens the
     * list dialog, 136 stores one file, and 153 stores several; 153 without clip data falls
     * through to the single-file case. The static fields are cleared whatever the outcome.
     */
    public static void onActivityResultStatic(int requestCode, int resultCode, Intent data) {
        AutoListPreference preference = (AutoListPreference) AutoSet$Utils.sPreferenceInstance;

        if (resultCode == Activity.RESULT_OK && data != null) {
            boolean postRun = false;
            String key = null;
            String instanceValue = null;
            String runPath = null;

            switch (requestCode) {
                case 119 : // folder select
                    Uri singleUri = data.getData();
                    if (singleUri != null) {
                        String list = AutoListPreference$DocumentUtils.getPath(
                                preference.getContext(), singleUri);
                        list = preference.prepareString(list);
                        preference.mPathList = list;
                        key = AutoSet$Utils.sPreferenceKey;
                        if (key != null) {
                            preference.setKey(key);
                            preference.superOnClick();
                        }
                    }
                    break;
                // Multiple files are stored as their URI strings joined by ';', whatever the
                // typevalue. Files failing checkFileType are skipped, and runPath ends as the
                // folder of the last accepted file.
                case 153 : // multi select
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        Context context = preference.getContext();
                        StringBuffer stringValue = new StringBuffer();
                        int count = clipData.getItemCount();
                        if (count != 0) {
                            for (int i = 0; i < count; i++) {
                                Uri uri = clipData.getItemAt(i).getUri();
                                String item = AutoListPreference$DocumentUtils.getPath(context, uri);
                                if (!preference.checkFileType(item)) continue;
                                runPath = preference.prepareString(item);
                                // The stored item is the URI, while the type check and runPath use
                                // the resolved path.
                                item = uri.toString();
                                stringValue.append(item);
                                if (i + 1 < count) {
                                    stringValue.append(";");
                                }
                            }
                            instanceValue = stringValue.toString();
                            postRun = true;
                        }
                        break;
                    }
                    // without clip data a single item is taken
                case 136 : // single select
                    // A single file is stored as its path, or as its URI string when typevalue is
                    // "uri".
                    Uri itemUri = data.getData();
                    if (itemUri != null) {
                        String item = AutoListPreference$DocumentUtils.getPath(
                                preference.getContext(), itemUri);
                        if (preference.checkFileType(item)) {
                            runPath = preference.prepareString(item);
                            instanceValue = item;
                            if (preference.mTypeValue != 0) {
                                instanceValue = itemUri.toString();
                            }
                            postRun = true;
                        }
                    }
                    break;
            }
            if (postRun) {
                // For scripts and patches, both folder listings are refreshed first, because
                // handleFile in setASet needs them and the picked folder may differ from the
                // listed one.
                switch (preference.mListType) {
                    case 16 : // specified paths
                    case 17 :
                    case 32 :
                        preference.getDestinationPathFileNameList();
                        preference.getSourcePathFileNameList(runPath);
                        break;
                    default :
                }
                key = AutoSet$Utils.sPreferenceKey;
                if (key != null) {
                    preference.setKey(key);
                    boolean outDependents = preference.setASet(instanceValue);
                    preference.postASet(outDependents);
                    String needReboot = preference.mNeedReboot;
                    if (needReboot != null) {
                        AutoSet$Utils.needRebootDialog(preference.getContext(), needReboot);
                    }
                }
            }
        }

        AutoSet$Utils.sPreferenceKey = null;
        AutoSet$Utils.sPreferenceInstance = null;
    }

    /**
     * Handles results delivered through the PreferenceManager after startActivityForResultSystem
     * registered for them, the same way as onActivityResultStatic. The listener is unregistered
     * first so it fires only once. It returns true only when a picked folder opened the dialog or
     * a saved file led to the reboot dialog.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean r = false;
        AutoListPreference preference = (AutoListPreference) AutoSet$Utils.sPreferenceInstance;

        preference.getPreferenceManager().unregisterOnActivityResultListener(preference);

        if (resultCode == Activity.RESULT_OK && data != null) {
            boolean postRun = false;
            String key = null;
            String instanceValue = null;
            String runPath = null;

            switch (requestCode) {
                case 119 : // folder select
                    Uri singleUri = data.getData();
                    if (singleUri != null) {
                        String list = AutoListPreference$DocumentUtils.getPath(
                                preference.getContext(), singleUri);
                        list = preference.prepareString(list);
                        preference.mPathList = list;
                        key = AutoSet$Utils.sPreferenceKey;
                        if (key != null) {
                            preference.setKey(key);
                            preference.superOnClick();
                            r = true;
                        }
                    }
                    break;
                case 153 : // multi select
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        Context context = preference.getContext();
                        StringBuffer stringValue = new StringBuffer();
                        int count = clipData.getItemCount();
                        if (count != 0) {
                            for (int i = 0; i < count; i++) {
                                Uri uri = clipData.getItemAt(i).getUri();
                                String item = AutoListPreference$DocumentUtils.getPath(context, uri);
                                if (!preference.checkFileType(item)) continue;
                                runPath = preference.prepareString(item);
                                item = uri.toString();
                                stringValue.append(item);
                                if (i + 1 < count) {
                                    stringValue.append(";");
                                }
                            }
                            instanceValue = stringValue.toString();
                            postRun = true;
                        }
                        break;
                    }
                    // without clip data a single item is taken
                case 136 : // single select
                    Uri itemUri = data.getData();
                    if (itemUri != null) {
                        String item = AutoListPreference$DocumentUtils.getPath(
                                preference.getContext(), itemUri);
                        if (preference.checkFileType(item)) {
                            runPath = preference.prepareString(item);
                            instanceValue = item;
                            if (preference.mTypeValue != 0) {
                                instanceValue = itemUri.toString();
                            }
                            postRun = true;
                        }
                    }
                    break;
            }
            if (postRun) {
                switch (preference.mListType) {
                    case 16 : // specified paths
                    case 17 :
                    case 32 :
                        preference.getDestinationPathFileNameList();
                        preference.getSourcePathFileNameList(runPath);
                        break;
                    default :
                }
                key = AutoSet$Utils.sPreferenceKey;
                if (key != null) {
                    preference.setKey(key);
                    boolean outDependents = preference.setASet(instanceValue);
                    preference.postASet(outDependents);
                    String needReboot = preference.mNeedReboot;
                    if (needReboot != null) {
                        AutoSet$Utils.needRebootDialog(preference.getContext(), needReboot);
                        r = true;
                    }
                }
            }
        }

        AutoSet$Utils.sPreferenceKey = null;
        AutoSet$Utils.sPreferenceInstance = null;
        return r;
    }

    /**
     * Returns false for anything that is not an existing plain file. Scripts and patches must
     * yield a title, type 64 accepts any file, and image and audio lists go by the MIME type
     * derived from the file name; other list types give false.
     */
    private boolean checkFileType(String path) {
        boolean a = false;
        if (path != null) {
            File f = new File(path);
            if (f.exists() && f.isFile()) {
                path = f.getAbsolutePath();
            } else {
                return a;
            }
            int type = mListType;
            switch (type) {
            case 16 : // specified path
            case 17 :
            case 18 :
            case 19 :
                a = (getScriptName(f) != null);
                break;
            case 32 :
                a = (getPatchName(f) != null);
                break;
            case 64 :
                a = true;
                break;
            default :
                // The host's MediaFile knows no file types any more (SDK 29 on), so the MIME type
                // of the file name tells the kind.
                String mimeType = MediaFile.getMimeTypeForFile(path);
                if (type == 48) {
                    a = MediaFile.isImageMimeType(mimeType);
                } else if (type == 49) {
                    a = MediaFile.isAudioMimeType(mimeType);
                }
            }
        }
        return a;
    }

    /**
     * Only audio lists play. Starting stops and releases the previous player and plays on the
     * system stream, and the player releases itself when playback ends or fails.
     */
    public void playMedia(String path, boolean start) {
        // Non-audio lists ignore this call entirely. prepare blocks the calling thread until the
        // file is ready to play.
        if (mListType != 49) return;
        if (start) {
            stopMedia();
            MediaPlayer mplayer = new MediaPlayer();
            mMediaPlayer = mplayer;
            try {
                mLastValue = path;
                mplayer.setDataSource(path);
                mplayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mplayer.prepare();
                MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            mp.stop();
                            mp.release();
                        } catch (IllegalStateException callfromcomplete) {
                            return;
                        }
                        mMediaPlayer = null;
                    }
                };
                mplayer.setOnCompletionListener(listener);
                MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        try {
                            mp.stop();
                            mp.release();
                        } catch (IllegalStateException callfromcomplete) {
                            return true;
                        }
                        mMediaPlayer = null;
                        return true;
                    }
                };
                mplayer.setOnErrorListener(errorListener);
                Log.d("AutoListPreferense", "Starting media-file playback");
                mplayer.start();
            } catch (IOException e) {
                Log.d("AudioService", "IOException prevents nxphack file playback");
            } catch (IllegalArgumentException | IllegalStateException e) {
            }
        } else {
            // In multi choice, unchecking a file other than the one playing leaves playback
            // running.
            if (mMultiChoice && mLastValue != null
                    && !mLastValue.equals(path)) {
                return;
            }
            stopMedia();
        }
    }

    private void stopMedia() {
        // stop may throw in some player states; release still runs and the field is cleared.
        if (mMediaPlayer != null) {
            MediaPlayer mediaPlayer = mMediaPlayer;
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Closing the dialog stops playback and the progress timer, and cancels a list that is still
     * loading. The cancel flag ends the loop in createList.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // A task that has already finished is kept, so only a running load is cancelled. The flag
        // also ends the createList loop on its next item.
        super.onDismiss(dialog);
        stopMedia();
        removeRefreshProgressDelayed();
        if (mLoadItems != null) {
            if (mLoadItems.getStatus() == AsyncTask.Status.RUNNING) {
                mLoadItems.cancel(true);
                mCreateListCancel = true;
                mLoadItems = null;
            }
        }
    }

    /**
     * Picks a request code from the list settings: 119 when the list needs a folder (any file is
     * picked and its folder is used), 136 for one file, and 153 for several with
     * EXTRA_ALLOW_MULTIPLE. Image and audio lists restrict the MIME type. The open dialog is
     * dismissed, and the static fields are set before the picker starts so the result can find
     * this preference; without a key nothing starts.
     */
    public void startActivityForResultLocal() {
        String type = "*/*";
        int id = 119;  // set id for folder select
        switch (mListType) {
        case 48 :
            type = "image/*";
            break;
        case 49 :
            type = "audio/*";
        }
        Intent mediaIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mediaIntent.addCategory(Intent.CATEGORY_OPENABLE);
        mediaIntent.setType(type);

        if (mNoList) {
            id = 136;
            if (mMultiChoice) {
                mediaIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                id = 153;
            }
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        String key = getKey();
        if (key != null) {
            AutoSet$Utils.sPreferenceKey = key;
            AutoSet$Utils.sPreferenceInstance = this;
            AutoSet.startActivityForResultStatic(mediaIntent, id);
        }
    }

    /**
     * Sends the same request as startActivityForResultLocal, but the result comes back through
     * onActivityResult after this preference registers with the PreferenceManager. The fragment
     * starts the picker when there is one, otherwise the activity does.
     */
    public void startActivityForResultSystem() {
        String type = "*/*";
        int id = 119;  // set id for folder select
        switch (mListType) {
            case 48 :
                type = "image/*";
                break;
            case 49 :
                type = "audio/*";
        }
        Intent mediaIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mediaIntent.addCategory(Intent.CATEGORY_OPENABLE);
        mediaIntent.setType(type);

        if (mNoList) {
            id = 136;
            if (mMultiChoice) {
                mediaIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                id = 153;
            }
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        String key = getKey();
        if (key != null) {
            AutoSet$Utils.sPreferenceKey = key;
            AutoSet$Utils.sPreferenceInstance = this;
            PreferenceManager prefmanager = getPreferenceManager();
            prefmanager.registerOnActivityResultListener(this);

            PreferenceFragment fragment = prefmanager.getFragment();
            if (fragment != null) {
                fragment.startActivityForResult(mediaIntent, id);
                if (fragment != null) return;
            }
            Activity activity = prefmanager.getActivity();
            if (activity != null) {
                activity.startActivityForResult(mediaIntent, id);
            }
        }
    }

    /**
     * Adds or removes one item in the ';'-joined mValue without saving it. Duplicates are not
     * added and empty items are dropped: with "a;b", adding "c" gives "a;b;c" and removing "a"
     * gives "b". A null value sets mValue to "".
     */
    public void setMultiValue(String value, boolean add) {
        // set object value to ASET
        List itemList = new ArrayList<String>();
        StringBuffer stringValue = new StringBuffer();
        if (value != null) {
            String currentItem = mValue;
            if (currentItem == null) {
                currentItem = "";
            }
            String[] cItems = currentItem.split(";");
            itemList.addAll(Arrays.asList(cItems));
            boolean contains = itemList.contains(value);

            if (!add) {
                if (contains) {
                    itemList.remove(value);
                }
            } else {
                if (!contains) {
                    itemList.add(value);
                }
            }
            int count = itemList.size();
            if (count != 0) {
                String[] items = (String[]) itemList.toArray(new String[count]);
                int itemCount = items.length;
                for (int i = 0; i < itemCount; i++) {
                    String item = items[i];
                    if (item != null) {
                        if (!item.isEmpty()) {
                            stringValue.append(item);
                            if (i + 1 < itemCount) {
                                stringValue.append(";");
                            }
                        }
                    }
                }
            }
        }
        mValue = stringValue.toString();
    }

    /**
     * Returns the folder of a path with a trailing '/': "/sdcard/s/a.sh" gives "/sdcard/s/". The
     * item must contain a '/'.
     */
    private String prepareString(String item) {
        item = item.substring(0, item.lastIndexOf("/"));
        StringBuffer buf = new StringBuffer(item);
        if (!item.endsWith("/")) {
            buf.append("/");
        }
        item = buf.toString();
        return item;
    }

    private String valuePathToUri(String value) {
        String uriString = value;
        if (mTypeValue == 0 || value == null || value.isEmpty()) return uriString;
        StringBuffer item = new StringBuffer();
        String[] values = value.split(";");
        int count = values.length;
        for (int i = 0; i < count; i++) {
            String sValue = values[i];
            try {
                File file = new File(sValue);
                Uri uri = Uri.fromFile(file);
                item.append(uri.toString());
                if (i + 1 < count) {
                    item.append(";");
                }
            } catch (NullPointerException e) {
            }
        }
        uriString = item.toString();
        return uriString;
    }

    /**
     * Reverses valuePathToUri for stored values: each ';' item is parsed as a URI and resolved to
     * a path through AutoListPreference$DocumentUtils. With mTypeValue 0, paths pass through
     * unchanged.
     */
    private String valueUriToPath(String value) {
        String pathString = value;
        if (mTypeValue == 0 || value == null || value.isEmpty()) return pathString;
        StringBuffer item = new StringBuffer();
        String[] values = value.split(";");
        int count = values.length;
        for (int i = 0; i < count; i++) {
            String sValue = values[i];
            Uri uri = Uri.parse(sValue);
            item.append(AutoListPreference$DocumentUtils.getPath(getContext(), uri));
            if (i + 1 < count) {
                item.append(";");
            }
        }
        pathString = item.toString();
        return pathString;
    }
}
