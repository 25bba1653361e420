package com.pelvino.triton;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.FilePathResolver;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.SoundClip;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ValueParser;
import com.pelvino.triton.mystatus.MyStatusHelper;
import com.pelvino.triton.mystatus.StatusPreviewFragment;
import com.pelvino.triton.whiteboard.WhiteboardFragment;
import com.pelvino.tritonsdk.Moca;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mursal.R;

import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
                                                ,ActivityCompat.OnRequestPermissionsResultCallback
                                                ,PageFragment.OnFragmentSelectedListener
                                                ,SystemEventReceiver.ReceiverListener 
{
	private static final String TAG;
	private static String lastLifecycleEvent;
	private static boolean fabExpanded;
	public static ChatData.FragmentType currentScreen;
	private ImageView iconImage;
	private RelativeLayout appInfoLayout;
	private RelativeLayout bottomNavLayout;
	private ImageView secondIconImage;
	private TextView noNetworkText;
	private TextView appInfoText;
	private FloatingActionButton addFab;
	private boolean handledNewIntent=false;
	public Handler uiHandler=new Handler();
    // for focused contact
    private ChatData.Contact selectedBuddy=null;

	private class LoaderTask implements Runnable{
		private SoundClip worker;
		private String accountId;
		private String account;
		private String extraText;
		private int mode;
		public long lastRunTime=-1L;
		/** stop the running task */
		private void cancelTask(){
			if(worker!=null){
				worker.stop();
			}
		}
		// set the parameters needed by this task
		private void configure(String accountId,
									String account,
									int mode,
									String extraText)
		{
			this.accountId=accountId;
			this.account=account;
			this.mode=mode;
			this.extraText=extraText;
		}
		// returns true while the current clip is playing
		private boolean isCallActive(){
			if(worker!=null){
				return worker.isPlaying();				
			}
			return false;
		}
		@Override
		public void run(){
			// Stops any clip still playing from an earlier run, so only one SoundClip plays at a
			// time.
			cancelTask();
			worker=new SoundClip(accountId,account,mode,extraText);
			worker.setLooping(false);
			if(!TextUtils.isEmpty(extraText)){
				// A clip with extra text starts after a five second delay; without extra text it
				// plays at once.
				worker.setDelaySeconds(5);
			} 
			worker.play();
			// Stays -1 until the first run. It is set after play() is called, not when playback
			// ends.
			lastRunTime=System.currentTimeMillis();
		}
	}

	@Override
	public void onActivityResult(final int requestCode,
										int resultCode,
										Intent data)
	{
		lastLifecycleEvent="onActivityResult";
		switch (requestCode){
		case 1001:{
			AppUtils.handleIntent(TAG+"->onActivityResult",data);
			if(resultCode==RESULT_OK){
				Moca.instance().syncContacts(true);
			}
			return;
		}
		case 1002:{
			return;
		}
		case 1099:
		case 1107:{
			if(resultCode!=RESULT_OK){
				PermissionHelper.pendingTarget="";
				return;
			}
			if(!MediaStorage.isReadableFile(PermissionHelper.pendingTarget)){
			    return; 
			}
			// The path is read from PermissionHelper.pendingTarget when the runnable runs 200 ms
			// later, not captured now. Only the first showing screen receives it, and the value is
			// cleared afterwards.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(ProfileActivity.isShowing()){
						ProfileActivity.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}else if(BuddyProfileActivity.isViewingProfile(null,null)){
						BuddyProfileActivity.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}else 
					if(ProfileImageFragment.isShowing()){
						ProfileImageFragment.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}
					PermissionHelper.pendingTarget="";
		    	}
			}, 200);
			return;
		}
		case 1100:
		case 1101:
		case 1102:
		case 1103:
		case 1104:{
			if(resultCode!=RESULT_OK){
				return;
			}
			if(data==null){
				return;
			}
			// Set before the result is checked for URIs, so it stays set even when no URI is
			// returned.
			handledNewIntent=true;
			List<Uri>uris=AppUtils.getSharedUris(data);
			if(uris==null){
				return;
			}
			if(ChatViewFragment.getInstance()!=null){
				ChatViewFragment.getInstance().handleSelectedUris(uris,requestCode);
			}
			return;
		}
		case 1105:{
			if(resultCode!=RESULT_OK){
				return;
			}
			List<Uri>uris=AppUtils.getSharedUris(data);
			if(uris==null){
				return;
			}
			int failCount=0;
			for(Uri uri:uris){
				String path=FilePathResolver.getPath2(getInstance(),uri);
				// URIs that do not resolve to a readable file are counted and skipped; the rest
				// each become one status.
				if(!MediaStorage.isReadableFile(path)){
					++failCount;
					continue;
				}
				if(StatusPreviewFragment.statuses!=null){
					ChatData.MyStatus s=MyStatusHelper.createStatus(path);
					StatusPreviewFragment.statuses.add(s);
				}
			}
			if(failCount>0){
				ToastHelper.showOnMainThread(LanguageUtils.formatString("",
										"%s invalid files ignored",
										String.valueOf(failCount)), -1);
			}
			// The preview opens only when the list holds at least one status, counting ones added
			// earlier.
			if(StatusPreviewFragment.statuses.size()==0){
				return;
			}
			openConversation(ChatData.FragmentType.MyStatusPreview);
			return;
		}
		case 1106:{
			if(resultCode!=RESULT_OK){
				return;
			}
			List<Uri>uris=AppUtils.getSharedUris(data);
			if(uris==null){
				return;
			}
			// Only the first returned URI is used; its path is resolved again below for the
			// hand-over.
			if(!MediaStorage.isReadableFile(
					FilePathResolver.getPath2(getInstance(),uris.get(0)))){
				return;
			}
			PermissionHelper.pendingTarget=FilePathResolver.getPath2(getInstance(),uris.get(0)); 
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(ProfileActivity.isShowing()){
						ProfileActivity.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}else if(BuddyProfileActivity.isViewingProfile(null,null)){
						BuddyProfileActivity.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}else
					if(ProfileImageFragment.isShowing()){
						ProfileImageFragment.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
					}
					PermissionHelper.pendingTarget="";
		    	}
			}, 200);
			return;
		}
		case 1109:{
    		if(resultCode!=RESULT_OK||TextUtils.isEmpty(
    				PermissionHelper.pendingTarget)){
    			return;
    		}
    		try {
    			if(StatusPreviewFragment.statuses!=null){
    				ExifInterface exif=new ExifInterface(PermissionHelper.pendingTarget);
					int rotation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,0);
					if(rotation!=0){
						// Source and destination are the same path, so the photo is rewritten in
						// place with its orientation corrected.
						BitmapUtils.correctOrientationAndSave(PermissionHelper.pendingTarget,
									PermissionHelper.pendingTarget, -1, -1);
							}
					ChatData.MyStatus s=MyStatusHelper.createStatus
							(PermissionHelper.pendingTarget);
							StatusPreviewFragment.statuses.add(s);
				}
				if(StatusPreviewFragment.statuses.size()!=0){
					openConversation(ChatData.FragmentType.MyStatusPreview);
				}
				// Any exception above skips this line, so pendingTarget keeps its value.
				PermissionHelper.pendingTarget="";
			} catch (Exception ex1) {
				// ignored
			}
			return;
		}
		case 1110:
		case 1111:{
			if(resultCode!=RESULT_OK){
				return;
			}
			Uri uri=null;
    		try {
				uri=data.getData();
				if(uri==null){
					// When getData() is empty, the result's action string is tried as the URI of
					// the cropped file.
					String uriText=data.getAction();
					if(!TextUtils.isEmpty(uriText)){
						uri=Uri.parse(uriText);
					}else{
						ToastHelper.show2(LanguageUtils.formatString("","Cropping process skipped"));
					}
				}
				File file;
				if(uri!=null){
					if(!TextUtils.isEmpty(uri.getPath())){
						file=new File(uri.getPath());
	    			    if(MediaStorage.isReadableFile(file.getAbsolutePath())){
	    			    	PermissionHelper.pendingTarget=file.getAbsolutePath();
	    			    }
				    }
		    	}
    		} catch (Exception ex) {
    			// the fallback path below is used instead
			} finally{
				// the result is handed over once, whatever happened above
				if(TextUtils.isEmpty(PermissionHelper.pendingTarget)){
					// When no readable file came back from the crop result, the path saved in
					// pendingRequest before the request is delivered instead.
					PermissionHelper.pendingTarget=PermissionHelper.pendingRequest;
				}
				uiHandler.postDelayed(new Runnable() {
					@Override
			    	public void run() {
    					// Code 1110 goes to the own profile screens and code 1111 to the buddy
    					// profile. Both clear pendingTarget and pendingRequest after handing over.
    					if(requestCode==1110){ 
    						if(ProfileActivity.isShowing()){
    							ProfileActivity.getInstance().onImageResult(
    									requestCode,PermissionHelper.pendingTarget);
    						}else 
    						if(ProfileImageFragment.isShowing()){
    							ProfileImageFragment.getInstance().onImageResult(
    									requestCode,PermissionHelper.pendingTarget);
    						}
    					}else
    					if(BuddyProfileActivity.isViewingProfile(null,null)){
    						BuddyProfileActivity.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
    					}else
    					if(ProfileImageFragment.isShowing()){
    						ProfileImageFragment.getInstance().onImageResult(requestCode,PermissionHelper.pendingTarget);
    					}
    					PermissionHelper.pendingTarget="";
    					PermissionHelper.pendingRequest="";   		
    		    	}
				}, 200);
			}
    		return;
		}
		// both request codes deliver a picked tone to the settings screen
		case 1112:
		case 1114:{
			if(resultCode==RESULT_OK){
				if(data==null){
					return;
				}
				// Only tone and greeting settings accept a picked file; for any other setting the
				// result is dropped.
				switch(ChatData.CurrentSetting.type){
				case Notifications_MsgNotificationTone:
				case Notifications_CallRingtone:
				case Notifications_GroupNotificationTone:
				case Custom_Notifications_CallRingtone:
				case Custom_Notifications_MsgNotificationTone:
				case CC_VM_GREETING_CUSTOM:
					break;
				default:{
					return;
				}
				}
				handledNewIntent=true;
				List<Uri>uris=AppUtils.getSharedUris(data);
				if(uris==null){
					return;
				}
				if(SettingsFragment.getInstance()!=null){
					SettingsFragment.getInstance().handlePickedUris(uris,requestCode);
				}
			}
			return;
		}
		// Unknown request codes go to the base class.
		default:{
			super.onActivityResult(requestCode,resultCode,data);
		}
		}
	}

	@Override
	public void onBackPressed() {
		handleBack(TAG); 
	}

	@Override
	public void onClick(View view) {
      switch (view.getId()) {
      case R.id.cmTabTvContacts:
  	case R.id.cmTabTvChats:
  	case R.id.cmTabTvConference:
  	case R.id.cmTabTvRecent:{
  	  // ignore repeated taps on a tab within two seconds
  	  String tt=(String)view.getTag(R.id.cmTabTvConference);
	  long ts=System.currentTimeMillis();
  	  // With -1 as the fallback, a tab that was never tapped always passes the two-second check.
  	  long lastClick=ValueParser.parseLong(tt,-1L);
	  if((ts-lastClick)<2000L){
		  return;
	  } 
	  view.setTag(R.id.cmTabTvConference,""+ts);
      break;
  	}
      }
      switch(view.getId()){
      case R.id.abmFabAdd:{
	          // The expanded state is read from the add button's current visibility before the
	          // animation toggles it.
	          fabExpanded=addFab.getVisibility()==View.VISIBLE;
	          animateFabs(fabExpanded);
	          return;
      }
	  case R.id.abmIvBack:{
	    onBackPressed();
	    return;
	 }
	  case R.id.abmTvChar:
	  case R.id.abmIvIcon: {
		// Blast contacts and hidden contacts never open a chat; with no selected buddy nothing
		// happens.
		if(selectedBuddy!=null){
			if(selectedBuddy.isBlastContact()){
				return; 
			}
			if(selectedBuddy.hidden){
				return;
			}
			MainActivity.getInstance().startChat(
					MainActivity.getInstance(),
					selectedBuddy, selectedBuddy.chatId);
		}
	    return;
	  }
	  case R.id.cmIvAppInfoClose:
	    appInfoLayout.setVisibility(View.GONE);
	    appInfoText.setText("");
	    return;
	  case R.id.cmIvNoNetworkMsgHide:
		bottomNavLayout.setVisibility(View.GONE);
	    noNetworkText.setText("");
	    return;
	  case R.id.cmTabTvContacts:
		getInstance().openConversation(ChatData.FragmentType.Contacts);
	    return;
	  case R.id.cmTabTvChats:
		getInstance().openConversation(ChatData.FragmentType.Chats);
	    return; 
	  case R.id.abmLlTitle:{
		// The cases match on enum ordinals, not names, so reordering or inserting FragmentType
		// constants changes which screens react to a title tap.
		switch (currentScreen.ordinal()) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			break;
		// With no selected buddy this still opens BuddyProfile, passing null.
		case 9:{
			if(selectedBuddy!=null){
				if(selectedBuddy.isBlastContact()){
					return; 
				}
				if(selectedBuddy.hidden){
					return;
				}
			}
			getInstance().showScreen(ChatData.FragmentType.BuddyProfile,selectedBuddy);
			return;
		}
		default:{
			return;
		}
		}
		// Ordinals 2 to 7 open the profile only from a list page.
		if(!isListPage(currentScreen)){
			return;
		}
		getInstance().openConversation(ChatData.FragmentType.Profile);
	    return; 
	  }
	  case R.id.cmTabTvRecent:
		getInstance().openConversation(ChatData.FragmentType.Calls);
	    return;
	  case R.id.cmTabTvConference:
		getInstance().openConversation(ChatData.FragmentType.Conferences);
	    return; 
	  case R.id.abmFabDialer:{
		  getInstance().openConversation(ChatData.FragmentType.Dialer);
		  return;	
	  }
	  case R.id.abmFabVoiceMail:{
		  openConversation(ChatData.FragmentType.VisualVoiceMail);
		  return;	
	  }
      case R.id.abmFabChat: {
    	  ContactsPickerFragment.sendFromFab(ContactsPickerFragment.PickerType.FabAction,null,null,"chat",null);
		  return;	
      }
      case R.id.abmFabVideo:{
    	  ContactsPickerFragment.sendFromFab(ContactsPickerFragment.PickerType.FabAction,null,null,"video call",null);
		  return;	
      }
      case R.id.abmFabAudio:{
    	  ContactsPickerFragment.sendFromFab(ContactsPickerFragment.PickerType.FabAction,null,null,"audio call",null);
		  return;	
      }
    }
  }

	@Override
	public void onConfigurationChanged(Configuration configuration) {
    	super.onConfigurationChanged(configuration);
    	// Only the first active screen in this chain gets the new configuration. The camera
    	// preview and video overlay below are re-laid out in every case.
    	if(ChatViewFragment.isChatOpen()){
    		ChatViewFragment.getInstance().onConfigurationChanged(configuration);
        } else
    	if (CreateMeetingFragment.isActive()) {
		    CreateMeetingFragment.getInstance().onConfigurationChanged(configuration);	
		} else
    	if (DoNotDisturbFragment.isActive()) {
		    	DoNotDisturbFragment.getInstance().onConfigurationChanged(configuration);	
		}else
    	if (WhiteboardFragment.isActive()) {
    		WhiteboardFragment.getInstance().onConfigurationChanged(configuration);	
		} else		
    	if(HttpRequest.isActive()){
    		HttpRequest.getInstance().onConfigurationChanged(configuration);
    	}
    	CameraPreview.getInstance().resetLayout();
    	VideoOverlayManager.measureContainer();
    }
}
