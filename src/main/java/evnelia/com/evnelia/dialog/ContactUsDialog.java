/*
 * Shows a dialog of support contact options for a branch, the host being MainActivity. The branch
 * survives fragment recreation by being stored as JSON in the saved-state bundle and read back in
 * onCreate. init decides which cards are visible from whether that branch has a phone number. The
 * back icon and every card report to one onClick handler, which dismisses the dialog, opens a
 * chat-engine messaging screen, starts an email chooser or passes the phone number to the
 * activity's checkPerCallSuport.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.ordertiger.R;

import evnelia.com.evnelia.activity.MainActivity;

import zendesk.chat.ChatEngine;
import zendesk.messaging.MessagingActivity;

@SuppressLint("ValidFragment")
public class ContactUsDialog extends DialogFragment implements View.OnClickListener {
	private MainActivity activity;
	private MaterialToolbar frTitle;
	private ImageView imgBack;
	private CardView lnLiveChat,lnCallSupport,lnEmailSupport;
	/**
	 * Set only by the one-argument constructor; onCreate restores it from saved JSON because the
	 * framework recreates fragments through the no-argument constructor.
	 */
	private Branch branch;

	public ContactUsDialog() {
	}
	public ContactUsDialog(Branch branch) {
		this.branch = branch;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A missing saved string makes Gson return null here, leaving branch null so the call
			// card is hidden.
			branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
		}
		this.setStyle(STYLE_NORMAL,R.style.Theme_Base);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null branch is written as the JSON text null, which reads back as null in onCreate.
		outState.putString("branch", new Gson().toJson(branch));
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
			// Applied in onStart because the dialog's window exists by then.
			getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
		}

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be a MainActivity or this cast throws; the stored reference is used later
		// by the chat, call and email-toast handlers.
		activity = (MainActivity)this.getActivity();
		final View view = inflater.inflate(R.layout.dialog_contact_us, container, false);
		init(view);
		return view;
	}
	private void init(View view){
		frTitle = (MaterialToolbar)view.findViewById(R.id.fr_title);
		imgBack = (ImageView)view.findViewById(R.id.img_back);
		lnLiveChat = (CardView) view.findViewById(R.id.ln_live_chat);
		lnCallSupport = (CardView) view.findViewById(R.id.ln_call_support);
		lnEmailSupport = view.findViewById(R.id.ln_email_support);
		// Chat and email cards are hidden here and nothing in this class shows them again.
		lnLiveChat.setVisibility(View.GONE);
		lnCallSupport.setVisibility(View.VISIBLE);
		lnEmailSupport.setVisibility(View.GONE);
		// Overrides the VISIBLE just set: the call card stays only when the branch has a non-null
		// phone.
		if(branch!=null && branch.getPhone()!=null){
			lnCallSupport.setVisibility(View.VISIBLE);
		}else
			lnCallSupport.setVisibility(View.GONE);
		imgBack.setOnClickListener(this);
		lnLiveChat.setOnClickListener(this);
		lnEmailSupport.setOnClickListener(this);
		lnCallSupport.setOnClickListener(this);

	}
	@Override
	public void onClick(View v) {
		// Views are compared by reference with the fields set in init, so matching works only
		// after onCreateView has run.
		if(v==imgBack){
			this.dismiss();
		}else if(v==lnLiveChat){
			MessagingActivity.builder()
							 .withEngines(ChatEngine.engine())
							 .show(activity);
		}else if(v==lnEmailSupport){
			emailSupport();
		}else if(v==lnCallSupport){
			// A missing branch or phone still calls the activity, passing null as the number.
			if(branch!=null && branch.getPhone()!=null){
				activity.checkPerCallSuport(branch.getPhone());
			}else
				activity.checkPerCallSuport(null);

		}

	}

	private void callSupport() {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:"+"" ));
		startActivity(callIntent);
	}
	private void emailSupport() {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:" + "")); // only email apps should handle this
		try {
			// If no activity can take the chooser, startActivity throws ActivityNotFoundException,
			// caught below to show a short toast instead.
			startActivity(Intent.createChooser(intent, "Send email using..."));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity,
					"No email clients installed.",
					Toast.LENGTH_SHORT).show();
		}

	}
}
