package com.privera.android.horque.thirdparty;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.ImageDownloader;
import com.privera.android.horque.MRBInterface;
import com.privera.android.horque.NativeBindings;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidFacebookImpl implements MRBInterface
{
	// ///////////////////////////////////////////////////////////////////////////////////////////
	// --------------------------------------------------------------------------------------------
	private HorqueActivity mActivity = null;
	private GraphResponse mAboutMe = null;
	private ImageDownloader mImageDownloader = new ImageDownloader();
	private CallbackManager mCallbackManager = null;
	private Map< String, String > mFacebookLikes = new HashMap< String, String >();
	private AccessTokenTracker mAccessTokenTracker = null;
	// --------------------------------------------------------------------------------------------
	// ///////////////////////////////////////////////////////////////////////////////////////////

	// ***************************************************    
	//  Implementation of MRBInterface    
	//***************************************************    
    public void OnCreate( HorqueActivity activity, Bundle savedInstanceState )
    {    
    	// Keep a reference to our activity    
    	mActivity = activity;
    	// Register for message broadcast from Horque
        mActivity.RegisterForMRBMessages( this );
    	
        shareDialog = new ShareDialog( activity );
        
        // Facebook Callbacks    
 	    mCallbackManager = CallbackManager.Factory.create();
 	    LoginManager.getInstance().registerCallback( mCallbackManager,
 	    new FacebookCallback< LoginResult >()
		{
	        @Override
	        public void onSuccess( LoginResult loginResult )
	        {
	    	    LearnAboutMe();
	    	    mFacebookLikes.clear();
	    	    NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", true, false );
	        }

	        @Override
	        public void onCancel()
	        {
	        	NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", false, true );
	        }

	        @Override
	        public void onError( FacebookException e )
	        {
	        	Log.d( "Horque", "<<< FACEBOOK >>> ERROR: " + e.toString() );
	        	NativeBindings.SendNativeMessage("FACEBOOK_LOGGED_IN", false, false );
	        }
		});
        
        mAccessTokenTracker = new AccessTokenTracker()
        {
			@Override
			protected void onCurrentAccessTokenChanged( AccessToken origToken, AccessToken currentToken ) 
			{
				if( sPermissionsCallback != null )
				{
					NativeBindings.SendNativeMessage("FACEBOOK_PERMISSION_CALLBACK", sPermissionsCallback );
					sPermissionsCallback = null;
				}				
			}
        };

    } 

    public void OnPause()
    {
    };

    public void OnResume()
    {
    };

    public void OnDestroy()
    {
        // Unregister ourselves
        mActivity.UnregisterForMRBMessages( this );
        mAccessTokenTracker.stopTracking();
    }

    public void OnStop(){};
    
    public void OnRestart(){};
    
    
    public boolean RespondToMessage( Bundle mrb ) 
    {
    	// sanity check
    	String what = mrb.getString( "what" );
    	if( what == null ) return false;

    	// examine the message
    	switch( what ) 
    	{
    	
    	case "FACEBOOK_LOGIN" : 
    		
    		LoginOrRenewPermissions( Arrays.asList( sPermissionsRead ) );
    		break;

        case "FACEBOOK_IS_LOGGED_IN" : 

        	NativeBindings.PostNativeResult( IsLoggedIn() );
        	break;
            
        case "FACEBOOK_LOAD_SOCIAL_FRIENDS" :

        	LoadSocialFriends();
        	break;
        	
        case "FACEBOOK_GET_USER_NAME" : 
        	
        	String userName = "";
        	if( mAboutMe != null )
        	{
        		try 
        		{
					userName = mAboutMe.getJSONObject().getString("name");
				} 
        		catch( JSONException e ) 
        		{
					userName = ""; // nothing to see here
				}
        	}
        	NativeBindings.PostNativeResult( userName );
        	break;
        
        case "FACEBOOK_GET_USER_ID" : 
        	
        	String userId = "";
        	if( mAboutMe != null )
        	{
        		try 
        		{
        			userId = mAboutMe.getJSONObject().getString("id");
				} 
        		catch(JSONException e) 
        		{
					userId = "";
				}
        	}
        	NativeBindings.PostNativeResult( userId );
        	break;
        	
        case "FACEBOOK_GET_USER_GENDER" :
        	
        	String userGender = "";
        	if( mAboutMe != null  )
        	{
        		try 
        		{
					userGender = mAboutMe.getJSONObject().getString("gender");
				} 
        		catch( JSONException e ) 
        		{
					userGender = "";
				}
        	}
        	NativeBindings.PostNativeResult( userGender );
        	break;
        	
        case "FACEBOOK_GET_USER_EMAIL" :
        	
        	String userEmail = "";
        	if( mAboutMe != null  )
        	{
        		try 
        		{
        			userEmail = mAboutMe.getJSONObject().getString("email");
				} 
        		catch( JSONException e ) 
        		{
        			userEmail = "";
				}
        	}
        	NativeBindings.PostNativeResult( userEmail );
        	break;
        	
        case "FACEBOOK_GET_USER_BDAY" :
        	
        	String userBirthday = "";
        	if( mAboutMe != null  )
        	{
        		try 
        		{
        			userBirthday = mAboutMe.getJSONObject().getString("birthday");
				} 
        		catch( JSONException e ) 
        		{
        			userBirthday = "";
				}
        	}
        	NativeBindings.PostNativeResult( userBirthday );
        	break;

			
        case "FACEBOOK_IS_ID_LIKED" : 
        {
		 	String thePageID = mrb.getString("arg0");
     		boolean refresh = mrb.getBoolean("arg1");
      	   	String result = VerifyPageLike( thePageID, refresh );
	   		NativeBindings.PostNativeResult( result );
           break;
        }
        case "FACEBOOK_SHARE" :

            this.Share( mrb.getString("arg0"), mrb.getString("arg1"), mrb.getString("arg2"), mrb.getString("arg3"), mrb.getString("arg4") );
            break;
         	
        case "FACEBOOK_POST_IMAGE" : 

            break;

        // Returns the current access token, or an empty string when not logged in.
        case "FACEBOOK_GET_OAUTH" :

           	if( IsLoggedIn() )
           		NativeBindings.PostNativeResult( AccessToken.getCurrentAccessToken().getToken() );
           	else
           		NativeBindings.PostNativeResult( "" );
            
           	break;

        case "FACEBOOK_REVOKE_OAUTH" :

           	Logout();
           	break;

        case "FACEBOOK_LIKE_PAGE" :
        {
            mFacebookLikes.clear();
            String thePageID = mrb.getString("arg0");
        	try 
        	{
        		mActivity.getPackageManager().getPackageInfo( "com.facebook.katana", 0 );
        		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "fb://page/" + thePageID ) );
        		mActivity.startActivityForResult( intent, LIKE_PAGE_ACTIVITY );
        	}
        	catch( Exception e )
        	{
        		HorqueActivity.SendMessage( "LAUNCH_WEB_IN_APP", 2l, "https://www.facebook.com/" + thePageID, "FacebookWebViewClosed"  );
        	}
            break;
        }

        case "FACEBOOK_VISIT_PAGE" : 
   	    {
            mFacebookLikes.clear();
            String thePageID = mrb.getString("arg0");
        	try 
        	{
        		mActivity.getPackageManager().getPackageInfo( "com.facebook.katana", 0 );
        		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "fb://page/" + thePageID ) );
        		mActivity.startActivityForResult( intent, LIKE_PAGE_ACTIVITY );
        	}
        	catch( Exception e )
        	{
        		HorqueActivity.SendMessage( "LAUNCH_WEB_IN_APP", 2l, "https://www.facebook.com/" + thePageID, "FacebookWebViewClosed"  );
        	}
            break;
	   	}
	   	
	 	case "FACEBOOK_SEND_FRIEND_REQUEST":    
	 	{
	        sDialogMessageText = mrb.getString("arg0");
	        sData =  mrb.getString("arg1" );
	        if( ( sData != null ) && sData.equals("") )
	        	sData = null;
	        	            
	        int numIds = mrb.getInt( "arg2" );
	        sFriendListSuggestion = new ArrayList< String >( numIds );
	
	        for( int i = 3; i < numIds + 3; i++ ) 
	        {
	            String currentID = mrb.getString( "arg" + i );
	            if( currentID != null )
	            {
	            	sFriendListSuggestion.add( currentID );
	            }
	        }
	        SendFriendRequests( true );
	        break;
	    }
	    
	    case "FACEBOOK_POPULATE_FRIEND_REQUEST":    
	    {
	    	sDialogMessageText = mrb.getString("arg0");
	        
	    	int numIds = mrb.getInt( "arg1" );
	        sFriendListSuggestion = new ArrayList< String >( numIds );
	
	        for( int i = 2; i < numIds + 2; i++ ) 
	        {
	            String currentID = mrb.getString( "arg" + i );
	            if( currentID != null )
	            {
	            	sFriendListSuggestion.add( currentID );
	            }
	        }
	        SendFriendRequests( true );
	        break;
	    }
	    
	    case "FACEBOOK_INVITE_FRIENDS":  
	    {
	        showRequestsDialog( mrb.getString("arg0"), mrb.getString("arg1") );
	        break;
	    }
        
	 	case "FACEBOOK_HAS_PERMISSION" : 

	        NativeBindings.PostNativeResult( HasPermission( mrb.getString( "arg0" ) ) );
	        break;
			    
        case "FACEBOOK_REQUEST_READ_PERMISSIONS" : 
        	
        	String permissions = mrb.getString( "arg0" );
        	sPermissionsCallback = mrb.getString( "arg1" );
        	if( permissions != null )
        		LoginOrRenewPermissions( Arrays.asList( permissions.split(" ") ) );
        	break;
        	
        case "FACEBOOK_GET_PROFILE_PICTURE" :

        	SendProfilePictureRequest( mrb.getString( "arg0" ), mrb.getString( "arg1" ), mrb.getString( "arg2" ) );
        	break;
        
        case "FACEBOOK_GET_NOTIFICATION_DATA" : 

        	NativeBindings.PostNativeResult( sNotificationData == null ? "" : sNotificationData );
           	sNotificationData = null;
        	break;

        case "FACEBOOK_GET_ATTRIBUTION_ID" : 

        	NativeBindings.PostNativeResult("");
        	break;

    	default :
				
			return false;
		} 
		return true;
    }
    
	private static final int LIKE_PAGE_ACTIVITY = 1;

public void OnActivityResult(int requestCode, int resultCode, Intent data) 
   	{
		if( requestCode == LIKE_PAGE_ACTIVITY )
		{
			NativeBindings.SendNativeMessage("IN_APP_WEB_CLOSED", "FacebookWebViewClosed", true );
		}
		mCallbackManager.onActivityResult( requestCode, resultCode, data );
   }
    
    
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------------------------------------
    // Global definitions
    // ---------------------------------------------------------------------------------------
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private static String sDialogMessageText;
    private static String sData;
    private static final String[] sPermissionsRead = { "public_profile", "user_friends", "email" };
    private static String sPermissionsCallback = null;
    
    private static List< String > sFriendListSuggestion;
    private static String sNotificationData; 
    // ---------------------------------------------------------------------------------------
    // Global definitions
    // ============================================================================

    // ---------------------------------------------------
    // Basic Login / Logout
    // ---------------------------------------------------
    public void Logout()
    {
    	LoginManager.getInstance().logOut();
    	mAboutMe = null;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------------------------------------
    // FACEBOOK LOGIN
    // ---------------------------------------------------------------------------------------
    // ///////////////////////////////////////////////////////////////////////////////////////////
    public Boolean IsLoggedIn()
    {
    	return ( AccessToken.getCurrentAccessToken() != null );
    }

    public void LoginOrRenewPermissions( List< String > permissionsList )
    {
    	if( IsLoggedIn() )
    	{
        	Boolean needPermissions = false;
    		Set< String > grantedPermissions = AccessToken.getCurrentAccessToken().getPermissions();
        	
        	for( String permission : permissionsList )
        	{
        		Boolean hasThisPermission = false;
        		for( String granted : grantedPermissions )
        		{
        			if( permission.compareTo(granted) == 0 )
        			{
        				hasThisPermission = true;
        				break;
        			}
        		}
        		if( !hasThisPermission )
        		{
        			needPermissions = true;
        			break;
        		}
        	}
        	if( needPermissions )
        	{
			    LoginManager.getInstance().logInWithReadPermissions( mActivity, permissionsList );
        	}
        	else if( sPermissionsCallback != null )
        	{
        		// Nothing to ask for, so the token will not change: call back now
        		NativeBindings.SendNativeMessage("FACEBOOK_PERMISSION_CALLBACK", sPermissionsCallback );
        		sPermissionsCallback = null;
        	}
    	}
    	else
    	{
		    LoginManager.getInstance().logInWithReadPermissions( mActivity, permissionsList );
    	}
    }
    //--------------------------------------------------
    // The end of the Login / logout calls...
    // --------------------------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------
   
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------------------------------------
    // FACEBOOK AUXILIARY FUNCTIONS
    // ---------------------------------------------------------------------------------------
    // ///////////////////////////////////////////////////////////////////////////////////////////

    private void SendFriendRequests( boolean to )
    {
	    Bundle params = new Bundle();
	    params.putString( "message", sDialogMessageText );

        List< String > filteredFriendIDs = new ArrayList< String >();
        Iterator< String > iter = sFriendListSuggestion.iterator();
        while( iter.hasNext() )
        {
        	String current = iter.next();
        	if( !filteredFriendIDs.contains( current ) )
        	{
        		filteredFriendIDs.add( current );
        	}
        }

        if( sData != null )
        {
        	params.putString( "data", sData );
        }
        
	    if( !filteredFriendIDs.isEmpty() )
	    {
	    	params.putString(
				( ( to ) ? "to" : "suggestions" ),
				TextUtils.join( ",", filteredFriendIDs.toArray() )
			);
	    }
	    showDialogWithoutNotificationBar( "apprequests", params );
    }

	private WebDialog dialog = null;

	private void showDialogWithoutNotificationBar(String action, Bundle params) 
	{
	        if( !IsLoggedIn() )
	            return;
	        dialog = new WebDialog.Builder( mActivity, AccessToken.getCurrentAccessToken().getApplicationId(), action, params )
	                .setOnCompleteListener( new WebDialog.OnCompleteListener() 
	                {
	                    @Override
	                    public void onComplete(Bundle values, FacebookException error) 
	                    {
	                        if( error != null ) 
	                        {
	                            if( error instanceof FacebookOperationCanceledException ) 
	                            {
	                                // Ignore
	                            } 
	                        } 
	                        dialog = null;
	                    }
	
	                })
	                .build();
	        
	        Window wind = dialog.getWindow();
	        wind.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
	        dialog.show();
	}

	private void showRequestsDialog( String theTitle, String theMessage )
	{
		GameRequestContent.Builder builder = new GameRequestContent.Builder();
		builder.setMessage( theMessage );
		builder.setFilters( GameRequestContent.Filters.APP_NON_USERS );
		builder.setTitle( theTitle );
		GameRequestContent content = builder.build();
		new GameRequestDialog( mActivity );
		GameRequestDialog.show( mActivity, content );
	}
	
	// ***************************************************
	// --------------------------------------------------------------------------------------------------------------------------------
	//  Loading Facebook Friends    
	//***************************************************
		
    private void LoadSocialFriends()
    {
    	if( !IsLoggedIn() )
    		return;

    	GraphRequest request = GraphRequest.newMyFriendsRequest
    	(
            AccessToken.getCurrentAccessToken(),
            new GraphRequest.GraphJSONArrayCallback()
            {
                @Override
                public void onCompleted( JSONArray objects, GraphResponse response )
                {
                    if( response.getError() == null )
                    {
                		JSONObject json = response.getJSONObject();
                		try 
                		{
            				JSONArray friends = json.getJSONArray( "data" );
    
            				// Each listed friend is coded as "<id>\0<name>\0<mobile>\0"
            				String friendString = "";
            				for( int i = 0; i < friends.length(); i++  ) 
            				{
            					try 
            					{
            						JSONObject friend = friends.getJSONObject( i );
            						String name = friend.getString( "name" );
            						String id = friend.getString( "id" );
            						String mobile = "0";
            						
            						JSONArray devices = friend.optJSONArray( "devices" );
            						if( devices != null )
            						{
            							for( int j = 0; j < devices.length(); j++ )
            							{
            								JSONObject device = devices.getJSONObject( j );
            								String os = device.getString("os");
            								if( os.equals("iOS") || os.equals("Android" ) )
            								{
            									mobile = "1";
            									break;
            								}
            							}
            						}
            						friendString += id + "\u0000" + name + "\u0000" + mobile + "\u0000";
            					}
            					catch( JSONException e )
            					{
            						e.printStackTrace();
            					}
            				}
            				NativeBindings.SendNativeMessage( "FACEBOOK_LOAD_SOCIAL_FRIENDS_COMPLETE", friendString.getBytes() );
                		} 
                		catch( JSONException e ) 
                		{
                			e.printStackTrace();
                			NativeBindings.SendNativeMessage( "FACEBOOK_SERVER_ERROR" );
                		}
                	}
                    else
                    {
                    	NativeBindings.SendNativeMessage( "FACEBOOK_SERVER_ERROR" );
                    }
                }
            }
        );
        Bundle params = new Bundle();
        params.putString( "fields", "name,devices" );
        request.setParameters( params );
        request.executeAsync();
    }
  	
	// ***************************************************  	
    //  Share Methods    
   //***************************************************
	private ShareDialog shareDialog = null;
	
    public void Share( String theLink, String theName, String theCaption, String theDescription, String theTitle )
    {
	  	if( ShareDialog.canShow(ShareLinkContent.class) )
	  	{
		    ShareLinkContent linkContent = new ShareLinkContent.Builder()
		        .setContentTitle( theTitle )
		        .setContentDescription( theDescription )
		        .setContentUrl( Uri.parse( theLink  ) )
		        .build();
	
		    shareDialog.show( linkContent );
	  	}
    }
    	
    

    private void LearnAboutMe()
    {
    	if( IsLoggedIn() )
    	{
    	    GraphRequest.Callback aboutMeCallback = new GraphRequest.Callback()
    	    {
    			@Override
    			public void onCompleted(GraphResponse response)
    			{
    				if( response.getError() != null )
    				{
    					NativeBindings.SendNativeMessage( "FACEBOOK_SERVER_ERROR" );
    				}
    				else
    				{
    					mAboutMe = response;
    					NativeBindings.SendNativeMessage( "FACEBOOK_ABOUT_ME_UPDATED" );
    				}
    			} 
    	    };
    	    Bundle parameters = new Bundle();
    	    parameters.putString( "fields", "id,name,email" );
    	    GraphRequest request = new GraphRequest( 
    	    	AccessToken.getCurrentAccessToken(), "/me", parameters, HttpMethod.GET, aboutMeCallback 
    	    );
    	    request.executeAsync();
    	}
    }

    private void SendProfilePictureRequest( String userID, String theFilePath, String theCallback )
    {
    	final String webAddress = "http://graph.facebook.com/" + userID + "/picture?type=square";
    	final String fileName = "profilePic" + userID + ".png";
    	
    	boolean isReady = true;
    	File directory = new File( theFilePath );
    	if( !directory.exists() )
    	{
    		isReady = directory.mkdirs();
    	}
    	
		if( isReady )
		{
			File theImage = new File( directory, fileName );
			
			boolean needToLoad = false;
			if( theImage.exists() )
			{
				// If the image itself is older than 24 hours, let's refresh it
				Calendar cutoff = Calendar.getInstance();
				cutoff.add( Calendar.DAY_OF_YEAR, -1 );				

				try
				{
					if( ( cutoff.getTimeInMillis() < theImage.lastModified() ) )
					{
			    		FileInputStream inputStream = new FileInputStream( theImage );
			    		if( BitmapFactory.decodeStream( inputStream ) == null )
			    		{
			    			needToLoad = true;
			    		}
			    		inputStream.close();
					}
					else 
					{
						needToLoad = true;
					}
				}
				catch( Exception e )
				{
			    	needToLoad = true;
					e.printStackTrace();
				}
			}
			else
			{
				needToLoad = true;
			}
			
			if( !needToLoad )
			{
    			NativeBindings.SendNativeMessage( "DOWNLOAD_IMAGE_FINISHED", true, theImage.getPath(), theCallback );
			}
			else
			{
			   	// Make the thread go off, to get the image from the web.
				if( theImage.exists() )
				{
					needToLoad = theImage.delete();
				}
				mImageDownloader.download( webAddress, theImage, theCallback );
			}
		}
    }
    
    
	private String GetPermissions()
    {
		if( !IsLoggedIn() )
			return "";
		
		String permissions = "";
		Set< String > permissionSet = AccessToken.getCurrentAccessToken().getPermissions();
		Iterator< String > it = permissionSet.iterator();
		while( it.hasNext() )
		{
			String toAdd = it.next();
			permissions += toAdd;
			if( it.hasNext() )
			{
				permissions += " ";
			}
	    }
		return permissions;
    }

    private boolean HasPermission( String thePermission )
    {
    	AccessToken token = AccessToken.getCurrentAccessToken();
    	if( token == null )
    		return false;
    	return token.getPermissions().contains( thePermission );
    }
    
    private String VerifyPageLike( final String thePageID, boolean ignoreCache )
    {
        // Returns "Liked", "Unliked" or "Unknown"; a fresh check answers
        // "Unknown" and reports the result later through FACEBOOK_LIKES_UPDATED.
    	if( ignoreCache || !mFacebookLikes.containsKey( thePageID ) )
    	{
    		mFacebookLikes.put( thePageID, "Unknown" );
    		if( IsLoggedIn() ) 
    		{
    			// Asks for this page alone, so the answer is not cut to a first page of likes
    			Bundle likeParams = new Bundle();
    			likeParams.putString( "target_id", thePageID );
                GraphRequest urlRequest = new GraphRequest(
                    AccessToken.getCurrentAccessToken(), 
                    "me/likes/",
                    likeParams, 
                    HttpMethod.GET, 
                    new GraphRequest.Callback() 
                    {
                        @Override
                        public void onCompleted( GraphResponse response ) 
                        {
                    		if( response.getError() != null )
                    		{
        						NativeBindings.SendNativeMessage( "FACEBOOK_SERVER_ERROR" );
                    		}
                    		else
                    		{
            			        String theValue = "Unliked";
            			        JSONObject data = response.getJSONObject();
            			        try 
            			        {
            						JSONArray likes = data.getJSONArray( "data" );
            						int likesCount = likes.length();
            						for( int i = 0; i < likesCount; ++i ) 
            						{
            							JSONObject like = likes.getJSONObject( i );
            							if( like.has("id") && like.getString("id").equals( thePageID ) ) 
            							{
            								// We've found a like matching our page id.
            								theValue = "Liked";
            								break;
            							}
            						}				
            					}
            			        catch( JSONException e ) 
            			        {
            						e.printStackTrace();
            					}
           			        
            			        mFacebookLikes.put( thePageID, theValue );
            			        NativeBindings.SendNativeMessage( "FACEBOOK_LIKES_UPDATED", thePageID, theValue );
                    		}
                		} 
                	}            		
                );      
                urlRequest.executeAsync();
    		}
    		return "Unknown";
    	}
        
        return mFacebookLikes.get( thePageID ); 
    }

}
