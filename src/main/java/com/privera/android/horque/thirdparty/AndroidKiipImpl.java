/*
 * Connects the Kiip rewards SDK to the game's native layer. Init sets up Kiip with the game's key
 * and secret. OnCreate attaches a headless KiipFragmentCompat, or finds the restored one, and
 * registers for MRB messages. OnStart and OnStop open and close a Kiip session, and OnDestroy
 * unregisters and clears the activity. An INVOKE_KIIP_REWARD message saves a moment for the given
 * user, and its outcome and any currency rewards go back to native code through NativeBindings
 * messages.
 */
package com.privera.android.horque.thirdparty;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.HorqueApplication;
import com.privera.android.horque.HorqueGameSwitches;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

public class AndroidKiipImpl implements MRBInterface 
{
	/**
	 * Moment identifier passed to saveMoment for every reward request.
	 */
	private static final String sMomentID = "bops/android";

	/**
	 * The same tag adds the fragment and finds it again after the activity is recreated, so both
	 * uses must match.
	 */
	private static final String KIIP_TAG = "kiip_fragment_tag";
	
	private HorqueActivity mActivity = null;
	
	private KiipFragmentCompat mKiipFragment;
	
	public AndroidKiipImpl()
	{
	}
	
	/**
	 * Must run before OnStart or RespondToMessage can do anything, since both return early while
	 * Kiip.getInstance() is null.
	 */
	public static void Init(HorqueApplication application)
	{
		Kiip.init(application, HorqueGameSwitches.HORQUE_KIIP_KEY, HorqueGameSwitches.HORQUE_KIIP_SECRET);
	}

	public void OnCreate(HorqueActivity activity, Bundle savedInstanceState) 
	{
		mActivity = activity;
		
		// With saved state, the fragment manager has already restored the earlier fragment, so it
		// is looked up by tag instead of adding a second copy.
		if (savedInstanceState != null) 
		{
			mKiipFragment = (KiipFragmentCompat)mActivity.getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
		}
		else
		{
			mKiipFragment = new KiipFragmentCompat();
			// commitAllowingStateLoss lets the add go through even after the activity's state has
			// been saved.
			mActivity.getSupportFragmentManager().beginTransaction().add(mKiipFragment, KIIP_TAG).commitAllowingStateLoss();
		}
				
		mActivity.RegisterForMRBMessages(this);
	}

	public void OnStart() 
	{
		if(mActivity == null || Kiip.getInstance() == null)
		{
			return;
		}
		
        Kiip.getInstance().startSession(
        		new Kiip.Callback()
                {                    
                    @Override                
                    public void onFinished(Kiip kiip, Poptart reward) 
                    {                
                    	// mActivity is cleared in OnDestroy, so a session result that arrives
                    	// after destruction is dropped.
                    	if(mActivity != null)
                    	{
                    		Log.d("Horque", "session callback: onFinished called");			
                    		mKiipFragment.showPoptart(reward);
                    	}
                    }                
                    
                    @Override                
                    public void onFailed(Kiip kiip, Exception exception) 
                    {
                    }
                 }
        );
        
        // Each currency reward is forwarded to native code as KIIP_CURRENCY_REWARD_RECEIVED, with
        // its transaction id, quantity, unit and signature passed unchanged.
        Kiip.OnContentListener contentListener = new Kiip.OnContentListener() 
        {
			@Override
			public void onContent(String transaction_id, final int quantity, final String unit, String signature) 
			{
				NativeBindings.SendNativeMessage("KIIP_CURRENCY_REWARD_RECEIVED", transaction_id, quantity, unit, signature);
			}
		};
		
		Kiip.getInstance().setOnContentListener(contentListener);
	}

	public void OnStop() 
	{
		// Ends the session started in OnStart, with no completion callback.
		Kiip.getInstance().endSession(null);
	}

	public void OnDestroy() 
	{
		//Make sure we don't send callbacks into the Ether
		mActivity.UnregisterForMRBMessages(this);
		mActivity = null;	
	}

	public boolean RespondToMessage(Bundle message) 
	{
		//Don't send callbacks into the Ether
		if(mActivity == null || Kiip.getInstance() == null)
		{
			return false;
		}
		
		String messageId = message.getString("what");
		
		if(messageId == null)
		{
			//Not all of our messages have named arguments in the what field, so bail out with false
			return false;
		}
		
		boolean handled = true;
		// Only this id is handled; any other id returns false.
		if(messageId.equals("INVOKE_KIIP_REWARD"))
		{
			String user = message.getString("arg0");
			
			// The user id comes from arg0 and is set before the moment is saved, so the reward is
			// tied to that user.
			Kiip.getInstance().setUserId(user);
	        Kiip.getInstance().saveMoment(sMomentID, new Kiip.Callback() 
	                {                    
	                    @Override                
	                    public void onFinished(Kiip kiip, Poptart poptart) 
	                    {                
	                    	// A fresh dismiss listener is installed on every finished save,
	                    	// replacing the last one, so KIIP_MOMENT_DISMISSED is sent when the
	                    	// shown poptart closes.
	                    	mKiipFragment.setOnDismissListener(new DialogInterface.OnDismissListener() 
		            		{
								@Override
								public void onDismiss(DialogInterface dialog) 
								{
									NativeBindings.SendNativeMessage("KIIP_MOMENT_DISMISSED");									
								}
							});
                    	
			            	Log.d("Horque", "saveMoment callback: onFinished called");			
			            	
			            	// A null poptart means there is nothing to show. Native code then gets
			            	// false here, the same value the onFailed path sends.
			            	boolean poptartShowing = poptart != null;
			                    
			            	if(poptartShowing)
			            	{
			            		mKiipFragment.showPoptart(poptart);
			            	}
	                    	
	                		NativeBindings.SendNativeMessage("KIIP_MOMENT_ONFINISHED", poptartShowing);
	                    }                
	                    
	                    @Override                
	                    public void onFailed(Kiip kiip, Exception exception) 
	                    {
	                    	Log.d("Horque", "saveMoment callback: onFailed called");			
	                		NativeBindings.SendNativeMessage("KIIP_MOMENT_ONFINISHED", false);
	                    }
	                 }
	              );           
		}
		else
		{
			handled = false;
		}
		
		return handled;
	}
}
