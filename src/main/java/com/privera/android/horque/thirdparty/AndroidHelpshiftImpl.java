/*
 * Connects the native game to Helpshift support screens and session callbacks. Init installs the
 * SDK at application level; OnCreate then registers for messages and sets this object as the
 * support delegate. Native code builds the FAQ configuration through a message sequence:
 * INIT_CUSTOM_DATA resets it, the SET_* messages fill metadata, tags and the contact-us option,
 * END_CUSTOM_DATA folds metadata and tags into the config, and SHOW_FAQ opens the screen with it.
 * Only the session-ended callback reports back, as a HELPSHIFT_SESSION_ENDED message.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.Log;

import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueApplication;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;
import com.privera.android.horque.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AndroidHelpshiftImpl implements MRBInterface, Support.Delegate 
{
	private HorqueActivity mActivity = null;
	
	/**
	 * Config handed to Support.showFAQs; it carries metadata and tags only after EndCustomData has
	 * run.
	 */
	private HashMap<String, Object> mConfig         = new HashMap<String, Object>();
	private HashMap<String, Object> mCustomMetadata = new HashMap<String, Object>();
	private ArrayList<String>       mCustomTags = new ArrayList<String>();
	
	static public void Init(HorqueApplication application)
	{
		HashMap<String, Object> helpshiftInstallConfig = new HashMap<String, Object>();
		helpshiftInstallConfig.put("notificationIcon", R.drawable.notification);
		
		// Registers the Support provider with Core before install; an install failure is logged,
		// not rethrown.
		Core.init(Support.getInstance());		
		
		try{
			Core.install(application, 
					HorqueGameSwitches.HORQUE_HELPSHIFT_API_KEY, 
					HorqueGameSwitches.HORQUE_HELPSHIFT_DOMAIN, 
					HorqueGameSwitches.HORQUE_HELPSHIFT_APP_ID, 
					helpshiftInstallConfig);				
				}catch (InstallException e) {
			Log.e("Horque","invalid install credentials : ", e);
		}
	}
	
	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) {
		mActivity = activity;
		mActivity.RegisterForMRBMessages(this);
		
		// Without this delegate, sessionEnded would never reach native code.
		Support.setDelegate(this);
	}
	
	
	public void OnDestroy() {
		mActivity.UnregisterForMRBMessages(this);
	}
	
	/**
	 * Replaces all three collections, so anything set before the latest INIT_CUSTOM_DATA is
	 * discarded, then seeds the default options.
	 */
	private void InitCustomData(){
		mConfig = new HashMap<String, Object>();
		mCustomMetadata = new HashMap<String, Object>();
		mCustomTags = new ArrayList<String>();
		
		mConfig.put("requireEmail", true);	
		mConfig.put("showSearchOnNewConversation",true);
		mConfig.put("showConversationResolutionQuestion",false);
	}
		
	private void SetCustomData(String customKey, String customValue){
		// A repeated key overwrites the earlier value.
		mCustomMetadata.put(customKey, customValue);
	}
	
	private void SetCustomTag(String customTag){
		// Duplicates are kept; tags reach the metadata only through EndCustomData.
		mCustomTags.add(customTag);
	}
	
	private void SetCustomContactUs(String contactUs)
	{
		// Only "hide" and "show" change the option; any other value leaves the current setting.
		if(contactUs.equals("hide"))
			mConfig.put("enableContactUs", Support.EnableContactUs.AFTER_VIEWING_FAQS);
		else if(contactUs.equals("show"))
			mConfig.put("enableContactUs", Support.EnableContactUs.ALWAYS);
	}
	
	private void EndCustomData(){
		// Tags are snapshotted into an array here, so tags added later need another
		// END_CUSTOM_DATA; the metadata map is stored by reference, so later SET_CUSTOM_DATA calls
		// still show up in mConfig.
		String []cTags = new String[mCustomTags.size()];
        cTags = mCustomTags.toArray(cTags);
        mCustomMetadata.put("hs-tags", cTags);
        mConfig.put("hs-custom-metadata", mCustomMetadata);
	}
	
	@Override
	public boolean RespondToMessage(Bundle bundle) 
	{
		boolean responded = false;

		// Returns false for a missing "what" key or an unknown operation, and true for each of the
		// seven handled ones.
		String operation = bundle.getString("what");
		if (operation == null)
			return false;

		if ( operation.equals("HELPSHIFT_SHOW_FAQ") ) 
		{
			responded = true;
			Support.showFAQs( mActivity, mConfig);
		}
		else if ( operation.equals("HELPSHIFT_INIT_CUSTOM_DATA") ) 
		{
			responded = true;
			InitCustomData();
		}
		else if ( operation.equals("HELPSHIFT_SET_CUSTOM_DATA") ) 
		{
			responded = true;
			SetCustomData( bundle.getString("arg0"), bundle.getString("arg1") );
		}
		else if ( operation.equals("HELPSHIFT_SET_CUSTOM_TAG") ) 
		{
			responded = true;
			SetCustomTag( bundle.getString("arg0") );
		}
		else if ( operation.equals("HELPSHIFT_SET_CUSTOM_CONTACTUS") ) 
		{
			responded = true;
			SetCustomContactUs( bundle.getString("arg0") );
		}
		else if ( operation.equals("HELPSHIFT_END_CUSTOM_DATA") )
		{
			responded = true;
			EndCustomData();
		}
		else if ( operation.equals("HELPSHIFT_GET_NOTIFICATION_COUNT") )
		{
			responded = true;
			NativeBindings.PostNativeResult(Support.getNotificationCount());
		}


			
		return responded;
	}

	
	@Override
	public void newConversationStarted(String messageBody) 
	{
	}


	@Override
	public void userRepliedToConversation(String newMessageBody)
	{
	}


	@Override
	public void userCompletedCustomerSatisfactionSurvey(int rating,	String feedback) 
	{
	}


	@Override
	public void didReceiveNotification(int messageCount) 
	{
	}


	@Override
	public void displayAttachmentFile(File downloadedFile) 
	{
	}


	@Override
	public void authenticationFailed(HelpshiftUser user,
			AuthenticationFailureReason reason)
	{
	}


	@Override
	public void sessionBegan()
	{
	}


	@Override
	public void sessionEnded() 
	{
		// The only delegate callback with a body; it tells native code that the support session
		// finished.
		Log.e( "Horque", "helpshiftSessionEnded" );
		
		NativeBindings.SendNativeMessage( "HELPSHIFT_SESSION_ENDED" );
	}  


	@Override
	public void conversationEnded() 
	{
	}
}
