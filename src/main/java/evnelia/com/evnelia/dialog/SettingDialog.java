/*
 * Lets the user pick the app language from a list of locales shown as radio rows. When the view is
 * built, the saved language is read from the CommonPrefs store, and the matching locale, compared
 * case-insensitively, becomes the selected row. Tapping a row or its radio moves the selection and
 * redraws the list. On confirm, the checked row is read. If its language differs from the saved
 * one, the new locale is applied, the activity restarts with its own intent and the choice is
 * saved; otherwise the dialog just closes.
 */
package evnelia.com.evnelia.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.LanguageLocale;
import com.ordertiger.R;

import java.util.Collection;
import java.util.Locale;

import evnelia.com.evnelia.MainApplication;
import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class SettingDialog extends DialogFragment implements View.OnClickListener {

    private ListView listView;
    private CardView tvYes;
    private CardView tvNo;
    private Collection<LanguageLocale> languageLocales;
    /**
     * Index into languageLocales of the checked row; onCreateView overwrites the constructor's
     * value when the saved language matches a locale.
     */
    private int positionSelect;
    private ProgressDialog mProgressBar;
    private MainActivity activity;
    /**
     * Language read from preferences when the view is created; compared on confirm to decide
     * whether a restart is needed.
     */
    String language = "";

    public SettingDialog() {
    }

    public SettingDialog(Collection<LanguageLocale> languageLocales, int positionSelect) {
        this.languageLocales = languageLocales;
        this.positionSelect = positionSelect;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Falls back to the language resource string when nothing is saved. activity must already be
     * set, which onCreateView does before calling this.
     */
    public String loadLanguage() {
        SharedPreferences sp = activity.getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        return sp.getString("Language", getString(R.string.language));
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Window setup comes before inflating: no title, a transparent background, a full-screen
        // window, and resizing for the soft keyboard.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        activity = (MainActivity) getActivity();
        language = loadLanguage();
        // Only the first matching locale is selected; with no match, the constructor's position
        // stays.
        if (languageLocales != null && languageLocales.size() != 0) {
            for (int i = 0; i < languageLocales.size(); i++) {
                if (((LanguageLocale) languageLocales.toArray()[i]).getLanguage().toLowerCase().equals(language.toLowerCase())) {
                    positionSelect = i;
                    break;
                }
            }
        }

        View view = inflater.inflate(R.layout.dialog_setting, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        SettingAdapter adapter = new SettingAdapter();
        listView.setAdapter(adapter);
        tvYes = (CardView) view.findViewById(R.id.tv_yes);
        tvNo = (CardView) view.findViewById(R.id.tv_no);
        tvYes.setOnClickListener(this);
        tvNo.setOnClickListener(this);

        Util.setListViewHeightBasedOnItems(listView);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == tvNo) {
            dismiss();
        } else if (v == tvYes) {
            // Walks the visible rows and takes the first checked radio. Its child index is used as
            // the position in languageLocales, which matches the adapter position while the first
            // visible row is row 0. If no radio is checked, nothing happens.
            int position = 0;
            RadioButton radioButton = listView.findViewById(com.hbb20.R.id.radio);
            for (int i = 0; i < listView.getChildCount(); i++) {
                if (((RadioButton) listView.getChildAt(i).findViewById(com.hbb20.R.id.radio)).isChecked()) {
                    position = i;
                    LanguageLocale languageLocale = (LanguageLocale) languageLocales.toArray()[position];
                    // Language and country joined by an underscore, so en and GB give en_GB;
                    // saveLocale writes this value.
                    activity.languageCountry = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                    String languageNew = languageLocale.getLanguage();
                    if (!language.toLowerCase().equals(languageNew.toLowerCase())) {
                        updateLanguage(activity, languageLocale.getLanguage());
                    } else {
                        dismiss();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Applies the locale, finishes the activity and starts it again with the same intent, then
     * saves the choice.
     */
    public void updateLanguage(Context ctx, String lang) {
        MainApplication.localeManager.setNewLocale(activity, lang);
        Intent intent = activity.getIntent();
        getActivity().finish();
        startActivity(intent);
        saveLocale(lang);
    }

    /**
     * Writes the language and languageCountry to CommonPrefs, where loadLanguage reads them, and
     * writes languageCountry to the default preferences as well.
     */
    public void saveLocale(String lang) {
        SharedPreferences sp = activity.getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("Language", lang);
        editor.putString("languageCountry", activity.languageCountry);
        editor.apply();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor1 = prefs.edit();
        editor1.putString("languageCountry", activity.languageCountry);
        editor1.apply();

    }

    public class SettingAdapter extends BaseAdapter {

        private int mSelectedPosition = -1;
        private RadioButton mSelectedRB;


        @Override
        public int getCount() {
            // A null collection shows an empty list.
            return languageLocales == null ? 0 : languageLocales.size();

        }

        @Override
        public LanguageLocale getItem(int position) {
            return (LanguageLocale) languageLocales.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Each row is inflated once and then reused through the ViewHolder kept in its
                // tag.
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.item_setting, parent, false);
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.lnContainer = (LinearLayout) convertView
                        .findViewById(R.id.ln_container);
                holder.radio = (RadioButton) convertView
                        .findViewById(com.hbb20.R.id.radio);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Locale loc = new Locale(getItem(position).getLanguage());
            // Each language name is shown in that language itself, so a locale with language de
            // reads Deutsch.
            String displayLanguage = loc.getDisplayLanguage(loc);
            holder.tvName.setText(displayLanguage);
            // A radio click moves positionSelect and redraws all rows, so only the new row is
            // checked and tinted orange while the rest turn grey.
            holder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    positionSelect = position;
                    notifyDataSetChanged();
                }
            });
            if (position == positionSelect) {
                holder.radio.setChecked(true);
                holder.radio.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
            } else {
                holder.radio.setChecked(false);
                holder.radio.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
            }
            holder.lnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap anywhere on the row acts as a tap on its radio.
                    holder.radio.performClick();
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            LinearLayout lnContainer;
            RadioButton radio;
        }

    }
}
