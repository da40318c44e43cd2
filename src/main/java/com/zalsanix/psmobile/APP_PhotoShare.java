/*
 * Lets the user send a photo by email, either picked from the gallery or taken with the camera.
 * Both buttons share one click listener, which starts the picker or the camera for a result.
 * onActivityResult then passes the chosen or captured image URI to sendPhotoEmail, which starts
 * the mail activity with its own request code; coming back from mail finishes this screen. For
 * camera shots the target URI is created before launch and kept in imageUri, so the result handler
 * relies on that field still holding the same value. The options menu is rebuilt on each prepare
 * and trimmed according to the category loading state.
 */
package com.zalsanix.psmobile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

import java.io.File;

public class APP_PhotoShare extends MilanGoogleTrackingActivity {
	
	LinearLayout lyShareSelect;
	Button btnSharePhoto;
	Button btnPS_TakePhoto;
	Button btnPS_ChoosePhoto;
	Button btnPS_Cancel; 
	
	/**
	 * Request codes matched in onActivityResult; each launch uses a distinct value so the results
	 * can be told apart.
	 */
	private static final int ACTIVITY_SELECT_IMAGE = 444 ;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 445 ;
	private static final int ACTIVITY_EMAIL_DONE = 446 ;
	/**
	 * MediaStore row inserted before the camera starts; on return it is either mailed or deleted.
	 */
	private Uri imageUri ;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_photo_share);
		
		// Name this screen is reported under by the tracking base class.
		setTrackerName("Photo Share");
		
		btnPS_ChoosePhoto = (Button) findViewById(R.id.photo_share_choose_button);
		btnPS_TakePhoto = (Button) findViewById(R.id.photo_share_take_photo_button);

		btnPS_ChoosePhoto.setOnClickListener (OCL);
		btnPS_TakePhoto.setOnClickListener(OCL);
	}
	
	View.OnClickListener onPhotoClick = new View.OnClickListener () {

		@Override
		public void onClick(View v) 
		{		
			if (lyShareSelect.getVisibility() == View.GONE) {
				
				lyShareSelect.setVisibility(View.VISIBLE);
			}
			else {
				
				lyShareSelect.setVisibility(View.GONE);
			}
		}
		
	};
	
	/**
	 * Handles both photo buttons by view id; each branch launches another activity for a result
	 * rather than acting directly.
	 */
	View.OnClickListener OCL = new View.OnClickListener () {

		@Override
		public void onClick(View v) 
		{
			
			switch (v.getId()) {
			
			case R.id.photo_share_take_photo_button:
				
		        String fileName = "new-photo-name.jpg";					
		        
		        //create parameters for Intent with filename
		        ContentValues values = new ContentValues();
			        values.put(MediaStore.Images.Media.TITLE, fileName);
			        values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
		        //imageUri is the current activity attribute, define and save it for later usage
		        imageUri = getContentResolver().insert(
			            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        // The camera writes the full image to this pre-inserted URI, so the result handler
		        // reads imageUri rather than the returned intent's data.
		        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		        
		        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
				break;
				
			case R.id.photo_share_choose_button:
				
				// ACTION_PICK over external images returns the chosen image's content URI as the
				// result intent's data.
				Intent i = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
				
				break;				
			}			
		}		
	};

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

		switch (requestCode) { 
		
		case ACTIVITY_SELECT_IMAGE:
			
			// A cancelled pick is ignored and the screen stays open.
			if (resultCode == RESULT_OK){
				//user is returning after picking an image from the gallery
				Uri selectedImage = imageReturnedIntent.getData();
				
				sendPhotoEmail(selectedImage);
			    
			}
			break; 
			
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				// После вызова новой activity событие попадет сюда
				if (resultCode == RESULT_OK) { // проверка, что все нормально
					
					sendPhotoEmail(imageUri);
				} 
				else if (resultCode == RESULT_CANCELED) {
					// Deleting removes the placeholder row inserted before launch, so an untaken
					// shot leaves no empty entry in the media store.
					getContentResolver().delete(imageUri, null, null);
					Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
				} 
				
				else {
					// все пошло не так, ошибка
					getContentResolver().delete(imageUri, null, null);
					Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
				}
				break;
				
		case ACTIVITY_EMAIL_DONE:
			
			// Finishes whatever the result code, so any return from the mail activity closes this
			// screen.
			finish();
			
			break;
		
		}
	}
	
	private void sendPhotoEmail(Uri image) {
    	
	 	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
    	emailIntent.setType("text/plain");
    	// Recipient, subject and body all come from string resources; EXTRA_EMAIL takes an array
    	// even for one address.
    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getString(R.string.photo_share_email_to)}); 
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
    			getString(R.string.photo_share_email_subject));
    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
    			getString(R.string.photo_share_email_body));
    	
    	// the receiving app needs read access to the attached image URI
    	emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	emailIntent.setType("image/jpeg");
       
    	emailIntent.putExtra(Intent.EXTRA_STREAM, image);
    	// Each setType replaces the one before, so the intent goes out with type message/rfc822
    	// and not text/plain or image/jpeg.
    	emailIntent.setType("message/rfc822");

    	// Started for a result so the return lands in the ACTIVITY_EMAIL_DONE case.
    	startActivityForResult(emailIntent, ACTIVITY_EMAIL_DONE);
	}
	
	/**
	 * Finds the file behind a MediaStore image URI: returns a File for the DATA column of the
	 * first row, or null when the query yields no rows. getColumnIndexOrThrow throws if a
	 * requested column is absent, and the finally block closes the cursor on every way out.
	 */
	public static File convertImageUriToFile (Uri imageUri, Activity activity)  {
	    Cursor cursor = null;
	    try {       
	        String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION};
	        cursor = activity.managedQuery( imageUri,
	         proj, // Which columns to return
	         null,       // WHERE clause; which rows to return (all rows)
	         null,       // WHERE clause selection arguments (none)
	         null); // Order-by clause (ascending by name) 
	        int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        int orientation_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
	        if (cursor.moveToFirst()) {
	            String orientation =  cursor.getString(orientation_ColumnIndex);
	            return new File(cursor.getString(file_ColumnIndex));
	        }
	        return null;
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // Clearing and reinflating on each prepare stops removals made on earlier calls from
        // sticking once the state changes.
        menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.milan_lib_ui_main_menu, menu);
		
        // The photo entry is dropped because this screen is already that feature.
        menu.removeItem(R.id.menu_app_photo);

        CategoryListManager clm = CategoryListManager.getInstance();
        // Trace: with no categories and no load running, radius select stays and shopping is
        // removed; with no categories during a load, or with a non-empty list, radius select is
        // removed and shopping stays.
        if ( (clm.getCategoryList() == null) || (clm.getCategoryList().size() < 1) ) {
            
            if ( !MilanTaskRunnerManager.getInstance((MilanApp) getApplication()).isLoadCategoriesRunning() ) {
              
                menu.removeItem(R.id.menu_app_shopping);
            }
            else {
                
                menu.removeItem(R.id.menu_app_radius_select);
            }
        }
        else {
        	
            menu.removeItem(R.id.menu_app_radius_select);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.milan_lib_ui_main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        int id = item.getItemId();

        // Every selection is left to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
