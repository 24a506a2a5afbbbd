package com.miredor.japaneseenglishdictionary;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class MainListActivity extends SingleFragmentActivity {
	private static final String TAG = "MainListActivity";

	//Index within navigation drawer
	private static final int APP_RATE = 0;
	/**
	 * These positions must follow the order of R.array.info_array; reordering that array alone
	 * changes which icon and action each row gets.
	 */
	private static final int ALL_FRIENDS = 1;
    private static final int FEEDBACK = 2;
    private static final int INFO = 3;
    private static final int PRIVACY = 4;
    private static final int VERSION = 5;
    
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	
	/**
	 * Drawer titles are loaded once in onCreate and passed to the adapter as its backing list.
	 */
	private ArrayList<String> mInfoTitles;

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        selectItem(position);
	      }
    }
	
	/**
	 * Keeps its own reference to the title list so getView can read each title by position.
	 */
	private static class DrawerArrayAdapter extends ArrayAdapter {
	    private ArrayList<String>  mObjects;
	    private Context mContext;

	    public DrawerArrayAdapter (Context activity, int textViewResourceId,
	            ArrayList<String> objects) {
	        super(activity, textViewResourceId, objects);
	        this.mObjects = objects;
	        this.mContext= activity;
	      }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View v = convertView;
	        // A new row is inflated only when there is none to recycle; recycled rows are fully
	        // reset below, because text and icon are set on every call.
	        if (v == null) {
	            v = inflater.inflate(R.layout.fragment_drawer_list_item, parent, false);
	        }
	        
	        TextView titleView = (TextView) v.findViewById(R.id.text1);
	        String text1 = mObjects.get(position);
	        // 0 means no drawable for setCompoundDrawablesWithIntrinsicBounds, so positions
	        // outside the constants get text only.
	        int drawableId = 0;
	        
	        switch (position) {
	        case APP_RATE:
	        	drawableId = R.drawable.star;
	        	break;
	        case ALL_FRIENDS:
	        	drawableId = R.drawable.allfriends;
				break;
	        case FEEDBACK:
	        	drawableId = R.drawable.edit;
	        	break;
	        case INFO:
	        case PRIVACY:
	        	drawableId = R.drawable.info;
				break;
	        case VERSION:
	        	drawableId = R.drawable.history;
	        	
	        	try {
	        		PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	        		// U+3000 is the ideographic (full-width) space, used to separate the title
	        		// from the version name.
	        		text1 += "\u3000" + info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
				 	// If the package lookup fails, the title is shown without a version.
				 	Log.e(TAG, e.getLocalizedMessage());
				}
	        	
	        	break;
	        default:
	        	break;
	        }
	        
	        titleView.setText(text1);
	        titleView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
	        // The padding value is in pixels, not dp.
	        titleView.setCompoundDrawablePadding(30);
	        
	        return v;
	      }

	    }
	  
	@Override
    protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		
		Globals g = ((Globals)getApplication());
	    g.setBodyFontSize( g.getBodyFontSize() );
	    
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    mDrawerList = (ListView) findViewById(R.id.left_drawer);
	    
	    String[] menu_items = getResources().getStringArray(R.array.info_array);
	    
	    mInfoTitles = new ArrayList<String>(Arrays.asList(menu_items));
	    
	    mDrawerList.setAdapter(new DrawerArrayAdapter(this,
	              R.layout.fragment_drawer_list_item, mInfoTitles));
	    
	    mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	    
	    // Home-as-up shows the toggle's indicator and lets home taps reach onOptionsItemSelected.
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setHomeButtonEnabled(true);
	    
	    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close){
			@Override
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu(); // onPrepareOptionsMenu() will be called
											// here
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// The keyboard is hidden when the drawer opens so it does not cover the drawer.
				hideSoftKeyboard();
				invalidateOptionsMenu(); // onPrepareOptionsMenu() will be
											// called here
			}
			
			
	    };
	    
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.post(new Runnable() { 
			@Override
			public void run() {
				// Posting defers syncState until after layout and state restore, so the indicator
				// matches whether the drawer is actually open.
				mDrawerToggle.syncState();
			}
		});
		
		// Registering the toggle as a listener makes it follow drags and receive the open and
		// close callbacks above.
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		
    }
	
	@Override
    public void onPause() {
		super.onPause();
    }

	@Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
	@Override
	protected Fragment createFragment(){
		return new MainListFragment();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_main_list;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		// The toggle consumes home-button taps to open or close the drawer; other items fall
		// through to the superclass.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
		
		return super.onOptionsItemSelected(item);
    }
	
	private void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// isAcceptingText limits hiding to when an input field currently holds the keyboard; the
		// window token is taken from the focused view.
		if (inputMethodManager != null && inputMethodManager.isAcceptingText())
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		
	} /* hideSoftKeyboard */
	
	/**
	 * Call when item on list selected
	 * @param position
	 */
	private void selectItem(int position) {
	     switch (position) {
	     case APP_RATE:
	    	 this.openGooglePlayStore();
	    	 break;
	     case ALL_FRIENDS:
	    	 this.sendEmailToFriends();
			 break;
	     case FEEDBACK:
	    	 this.sendFeedback();
	    	 break; 
	     case INFO:
	    	 Intent i = new Intent(this, CopyrightActivity.class);
	    	 startActivity(i);
	    	 break;
	     case PRIVACY:
	    	 this.showPrivacyPolicy();
	    	 break;
	     case VERSION:
	    	 // The version row has no action, so this returns before the drawer is closed and the
	    	 // drawer stays open.
	    	 return;
	     default: break;
	     }
	     
		 // Every other position, including unknown ones, closes the drawer after its action.
		 mDrawerLayout.closeDrawer(mDrawerList);
	    
	} /* selectItem */
	
	private void openGooglePlayStore() {
		try {
		    // The market scheme opens the store app's page for this package; if no app handles it,
		    // the web page for the same id is opened instead.
		    Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
		    Intent myApp = new Intent(Intent.ACTION_VIEW, uri);
		    
		    startActivity(myApp);
		} catch (ActivityNotFoundException e) {
		    startActivity(new Intent(Intent.ACTION_VIEW,
		        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}
	
	/**
	 *  Send feedback to support email
	 */
	private void sendFeedback() {
		 PackageInfo info;
		 
		try {
			info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			
			String version = info.versionName;
			
			// ACTION_SENDTO with a mailto URI limits the choice to email apps, and the subject
			// carries the installed version name.
			Intent i = new Intent(Intent.ACTION_SENDTO);
			i.setData(Uri.parse("mailto:feedback@mail.example"));
			i.putExtra(Intent.EXTRA_SUBJECT, "Japanese Wordbook & Flashcard Ver. " + version + " feedback");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
			 Log.e(TAG, e.getMessage());
		}
	} /* sendFeedback */
	
	/**
	 *  Tell friends about the app by email
	 */
	private void sendEmailToFriends() {
		 PackageInfo info;
		 
		try {
			info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			
			String version = info.versionName;
			
			Intent i = new Intent(Intent.ACTION_SENDTO);
			// An empty mailto leaves the recipient for the user to enter; the version goes in the
			// body instead of the subject.
			i.setData(Uri.parse("mailto:"));
			i.putExtra(Intent.EXTRA_SUBJECT, "Japanese Wordbook & Flashcard Android app");
			
			String text = "Japanese Wordbook & Flashcard Ver. " + version;
			
			i.putExtra(Intent.EXTRA_TEXT, text);
			
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(i);
		} catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
			 Log.e(TAG, e.getMessage());
		}
	} /* sendEmailToFriends */
	
	/**
	 * Display Privacy Policy
	 */
	public void showPrivacyPolicy() { 
        // Opens the policy page in whatever app handles web URLs.
        String url = "http://www.site.example/privacy";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
        
        return;
    }
	
}
