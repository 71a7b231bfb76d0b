/*
 * Lets the user pick cuisines to filter restaurants by. It tallies the cuisines offered across the
 * given branches, lists them with a select-all checkbox, and on apply queries branches again for
 * the chosen cuisine names. The selection is shared with the host MainActivity through its
 * listPosition field, a list of indexes into cuisineTypes; apply reads it and select-all clears
 * it. The query runs in an AsyncTask, and a non-empty result goes to the FiltersCuisinesListener
 * singleton before the dialog closes. Location and branches survive recreation through the
 * saved-state bundle, the branches as JSON.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ordertiger.R;

import java.util.Collection;
import java.util.LinkedList;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.CuisinesAdapter;
import evnelia.com.evnelia.listener.FiltersCuisinesListener;

@SuppressLint("ValidFragment")
public class FiltersCuisinesDialog extends DialogFragment implements View.OnClickListener {
	private MainActivity activity;
	private MaterialToolbar frTitle;
	private ListView listView;
	private Button btnApply;
	private CuisinesAdapter cuisinesAdapter;
	private LatLng latLng;
	private ProgressDialog mProgressBar;
	private CheckBox ckAll;
	private ImageView imgBack;
	private LinearLayout lnContainer;
	/**
	 * Distinct cuisines in first-seen order, each numbered by how many branch entries share its
	 * id; this iteration order gives the indexes stored in activity.listPosition.
	 */
	private Collection<CuisineType> cuisineTypes = new LinkedList<CuisineType>();
	private Collection<Branch> branches;
	public FiltersCuisinesDialog() {
	}
	public FiltersCuisinesDialog(LatLng latLng,Collection<Branch> branches) {
		this.latLng = latLng;
		this.branches = branches;
	}
	public FiltersCuisinesDialog(Collection<Branch> branches) {
		this.branches = branches;
	}
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			latLng = savedInstanceState.getParcelable("latLng");
			// The TypeToken keeps the generic element type, so Gson rebuilds Branch objects rather
			// than plain maps.
			branches = new Gson().fromJson(savedInstanceState.getString("branches"), new TypeToken<LinkedList<Branch>>() {}.getType());
		}
		this.setStyle(STYLE_NORMAL,R.style.DialogStyle);
	}
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("latLng", latLng);
		outState.putString("branches", new Gson().toJson(branches));
	}
	public void onDestroy() {
		super.onDestroy();
	}
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onStart() {
		super.onStart();
		if(getDialog() != null){
			getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity)this.getActivity();
		final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_filters_cuisines, container, false);
		init(view);

		// Without branches no adapter is built, so cuisinesAdapter stays null.
		if(branches!=null){
			getCuisines();
		}
		return view;
	}
	/**
	 * Merges cuisines by id with a linear scan of those already collected. Example: branches
	 * offering ids {1,2} and {2} give id 1 numbered 1 and id 2 numbered 2. The stored entries are
	 * the branches' own CuisineType objects, so their number fields change on those branches too.
	 */
	private void getCuisines() {
		CuisineType cuisineType1 = new CuisineType();
		cuisineType1.setName("All Cuisines");
		cuisineType1.setNumber(1);

		for (Branch branch : branches) {
			if (branch.getCuisineTypes() != null) {
				for (CuisineType cuisineType : branch.getCuisineTypes()) {
						cuisineType.setNumber(1);
						if(cuisineTypes.isEmpty()) {
							cuisineTypes.add(cuisineType);
						}
						else{
							boolean isExist = false;
							for (CuisineType cuisineType2 : cuisineTypes) {
								if(cuisineType2.getId()==cuisineType.getId()){
									cuisineType2.setNumber(cuisineType2.getNumber()+1);
									isExist=true;
								}
							}

							if(!isExist){
								cuisineType.setNumber(1);
								cuisineTypes.add(cuisineType);
							}
						}
				}
			}
		}

		// The adapter gets the select-all checkbox along with the tallied list.
		cuisinesAdapter = new CuisinesAdapter(activity, cuisineTypes,ckAll);
		listView.setAdapter(cuisinesAdapter);
	}

	private void init(View view) {
		frTitle = (MaterialToolbar)view.findViewById(R.id.fr_title);
		listView = (ListView)view.findViewById(R.id.list_view);
		btnApply = (Button)view.findViewById(R.id.btn_apply);
		imgBack = (ImageView)view.findViewById(R.id.img_back);
		lnContainer = (LinearLayout)view.findViewById(R.id.ln_container);
		ckAll = (CheckBox)view.findViewById(R.id.checkboxAll);

		imgBack.setOnClickListener(this);
		btnApply.setOnClickListener(this);
		lnContainer.setOnClickListener(this);

		// If the activity already holds individual picks, select-all is unticked so those picks
		// stay in effect.
		if(activity.listPosition.size()>0)
		ckAll.setChecked(false);

		ckAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A CheckBox toggles before its click listener runs, so isChecked gives the new
				// state; ticking it drops the individual picks and redraws the list.
				if(ckAll.isChecked()) {
					ckAll.setChecked(true);
					activity.listPosition = new LinkedList<Integer>();
					cuisinesAdapter.notifyDataSetChanged();
				}
				else{
					ckAll.setChecked(false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if(v==imgBack){
			this.dismiss();
		}else if(v==lnContainer){
			// Tapping the surrounding row acts like tapping the checkbox, toggling it and running
			// its listener.
			ckAll.performClick();
		}
		else if(v==btnApply){
			// This progress dialog can't be cancelled by the user and stays up until onPostExecute
			// cancels it.
			mProgressBar = new ProgressDialog(activity);
			mProgressBar.setCancelable(false);
			mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
			mProgressBar.show();
			// Select-all sends every cuisine name joined by commas, e.g. Pizza,Sushi, and then
			// clears the individual picks.
			if(ckAll.isChecked()){
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("");
				for (int i = 0; i <cuisineTypes.size() ; i++) {
					// Indexes follow cuisineTypes' iteration order, matching the positions stored
					// in listPosition.
					CuisineType cuisineType = (CuisineType) cuisineTypes.toArray()[i];
					if(i!=0){
						stringBuffer.append("," + cuisineType.getName());
					}else
						stringBuffer.append(cuisineType.getName());
				}
				getBranches(stringBuffer.toString());
				activity.listPosition =  new LinkedList<Integer>();
			}else {
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("");
				for (Integer position : activity.listPosition) {
					CuisineType cuisineType = (CuisineType) cuisineTypes.toArray()[position];
					// A name goes without a leading comma only where its position equals the first
					// stored one; e.g. positions [2,0] give name2,name0. With no positions stored,
					// an empty cuisine string is sent.
					if (position != ((Integer) activity.listPosition.toArray()[0]))
						stringBuffer.append("," + cuisineType.getName());
					else
						stringBuffer.append(cuisineType.getName());
				}
					getBranches(stringBuffer.toString());

			}
		}
	}

	/**
	 * Calls findBranches off the main thread. A missing company, city or area on the activity
	 * becomes an empty string, and any exception gives null, which onPostExecute reports as a
	 * response error.
	 */
	private void getBranches(final String cuisineType) {
		final BranchService branchService = new BranchService();
		new AsyncTask<Void, Void, Collection<Branch>>() {
			@Override
			protected Collection<Branch> doInBackground(Void... params) {
				Collection<Branch> branches = null;
				try {
					branches = branchService.findBranches(597,activity.company!=null?activity.company.getDeliveryZoneType():"",cuisineType,activity.city!=null?activity.city.getCity():"",activity.area!=null?activity.area.getArea():"",latLng);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return branches;
			}

			@Override
			protected void onPostExecute(Collection<Branch> branches) {
				// Returns early if the fragment was removed while the request ran, so getResources
				// and dismiss aren't called on a detached fragment.
				if (!isAdded()) {
					return;
				}
				// A non-empty result is passed on and closes the dialog; an empty one keeps it
				// open with a message so the user can change the selection.
				if (branches != null) {
					if(branches.size()>0){
						FiltersCuisinesListener.getIntance().updateBranches(branches);
						mProgressBar.cancel();
						dismiss();
					}else{
						Toast.makeText(activity,getResources().getString(R.string.no_restaurant_for_cuisines),Toast.LENGTH_SHORT).show();
						mProgressBar.cancel();
					}


				} else{
					mProgressBar.cancel();
					Toast.makeText(activity,getResources().getString(R.string.response_error),Toast.LENGTH_SHORT).show();
				}


			}
		} .execute();
	}
}
