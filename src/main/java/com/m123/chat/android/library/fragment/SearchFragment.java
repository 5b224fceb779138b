/*
 * Shows a search form and fills it from saved preferences. The user edits gender, chat or dating
 * type, distance or country/department, age range, picture and album filters, nickname and
 * keyword, then saves them back and opens a result screen. onCreate reads the manager and the
 * root-fragment argument. onCreateView binds the widgets, reads the GPS flag, loads the criteria
 * and attaches the listeners, in that order, because loadSearchCriteria writes into widget fields
 * and tests the GPS flag. The country and department dialogs report their picks through
 * ReceiverMessage, which is registered in onResume and unregistered in onPause. The receiver
 * updates the in-memory selection fields that saveSearchCriteria later writes out.
 */
package com.m123.chat.android.library.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.SearchCountryDialogFragment;
import com.m123.chat.android.library.fragment.dialog.SearchDepartmentDialogFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.widget.RangeSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * The distance filter and the country/department filter are kept exclusive: checking one unchecks
 * and hides the other.
 */
public class SearchFragment extends Fragment {
  
	// Widgets Declaration
    private TextView textViewCountry;
    private TextView textViewDepartment;
    /**
     * Shows how many department labels are selected, counted as comma-separated tokens; it is
     * hidden whenever no department is selected.
     */
    private TextView textViewDepartmentBadge;
	private RelativeLayout layoutViewDepartmentBadge;
	private CheckBox genderWomanSearchCheckBox;
	private CheckBox genderManSearchCheckBox;
	private CheckBox distanceSearchCheckBox;
	private CheckBox countryAndDptSearchCheckBox;
	private LinearLayout linearLayoutDistance;
	private LinearLayout countryAndDptSearchLinearLayout;
	/**
	 * Works in kilometres, while preferences store distances in metres, so values are divided or
	 * multiplied by 1000 at the boundary.
	 */
	private RangeSeekBar<Integer> seekBarDistance;
	private TableRow tableRowSearchCountry;
	private TableRow tableRowSearchDepartment;
	/**
	 * Age values are clamped to 18..99 both when loaded and when saved.
	 */
	private RangeSeekBar<Integer> seekBarAge;
	private CheckBox datingTypeChatSearchCheckBox;
	private CheckBox datingTypeSeriousSearchCheckBox;
	private CheckBox datingTypeFunSearchCheckBox;
	private CheckBox pictureProfileSearchCheckBox;	
	private CheckBox albumSearchCheckBox;		
	private EditText pseudoSearchEditText;	
	private EditText keyWordSearchEditText;	
	private Button searchButton;
	
	// Member variables
    private ReceiverMessage receiverMessage;
    /**
     * Guards onResume so the receiver is registered only once, and guards unregisterReceiver so it
     * only unregisters a receiver that was registered.
     */
    private boolean isReceiverRegistered = false;    
	/**
	 * Null means no country is chosen. Set from preferences in loadSearchCriteria, replaced by
	 * ReceiverMessage events and written back by saveSearchCriteria.
	 */
	private Country searchSelectedCountry;
	/**
	 * Comma-separated department identifiers, kept alongside the matching labels below; it is
	 * cleared together with the labels whenever the country is reset or changed.
	 */
	private String searchSelectedDepartmentsIdentifiers;
	/**
	 * Comma-separated department labels; the badge count is the number of tokens in this string,
	 * so "A,B,C" shows 3.
	 */
	private String searchSelectedDepartmentsLabels;
	/**
	 * Created in loadSearchCriteria; ReceiverMessage and saveSearchCriteria both use it, so they
	 * must not run before onCreateView.
	 */
	private AppPreferences appPreferences;	
	/**
	 * Boxed flag read from MenuActivity in onCreateView and refreshed in onResume; it is unboxed
	 * in several conditions.
	 */
	private Boolean isActivatedGPS;
	/**
	 * Kept so a second touch on the distance check box does not stack another GPS dialog while one
	 * is showing.
	 */
	private AlertDialog alertDialogGps;	
	/**
	 * Value from the "ROOT_FRAGMENT" argument, passed unchanged to ResultFragment when a search
	 * starts; it stays 0 when no arguments are set.
	 */
	private int rootFragment;	
	private Manager manager;	

	
	/**
	 * Creates new instance of type SearchFragment.
	 */
	public SearchFragment() {
		super();
	}
	
	/**
	 * Creates new instance of SearchFragment.
	 */
	public static SearchFragment newInstance(int fragment) {
		// The int is stored in the arguments bundle, so it is restored along with the fragment,
		// rather than in a field.
		final SearchFragment searchFragment = new SearchFragment();
		final Bundle args = new Bundle();
		args.putInt("ROOT_FRAGMENT", fragment);
		searchFragment.setArguments(args);
		return searchFragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The manager is fetched again in onResume, so the field follows whatever the application
		// holds at that point.
		manager = ChatApplication.getInstance().getManager();
		if (getArguments() != null) {
			rootFragment = getArguments().getInt("ROOT_FRAGMENT");
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_search, container, false);
        
        if (getActivity() != null)
        	// Sets the action bar title
        	getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.searchFragementTitle)));
        	
        // Display the options menu 
        setHasOptionsMenu(true);
        
        // Initializes components graphics
        this.initComponents(rootView);
        
        // Gets flag for GPS utilization
        if (getActivity() != null)
        	isActivatedGPS = ((MenuActivity)getActivity()).isGPSActivated();
       
        // Loads search criteria
        this.loadSearchCriteria();
        
        // Click listener on buttons
        this.onClickListener();	
        
        // Touch listener on the distance check box
        this.initRangeSeekBarListener();
        
        return rootView;
    }
	
	 /**
	  * Initialization of graphical components.
	  * @param rootView The root view.
	  */
	 private void initComponents(ViewGroup rootView) {
		// Widgets initialization
		final TextView textViewGenderSearch = (TextView)rootView.findViewById(R.id.genderSearchTextView);
		// Local only; it is used once, to hide the gender choice when the app is men-only.
		final LinearLayout genderSearchLinearLayout = (LinearLayout)rootView.findViewById(R.id.genderSearchLinearLayout);
		genderWomanSearchCheckBox = (CheckBox)rootView.findViewById(R.id.genderWomanSearchCheckBox);
		genderManSearchCheckBox = (CheckBox)rootView.findViewById(R.id.genderManSearchCheckBox);
		distanceSearchCheckBox = (CheckBox)rootView.findViewById(R.id.distanceSearchCheckBox);
		linearLayoutDistance = (LinearLayout)rootView.findViewById(R.id.linearLayoutDistance);
		seekBarDistance = (RangeSeekBar<Integer>) rootView.findViewById(R.id.seekBarDistance);
		countryAndDptSearchCheckBox = (CheckBox)rootView.findViewById(R.id.countryAndDptSearchCheckBox);
		countryAndDptSearchLinearLayout = (LinearLayout)rootView.findViewById(R.id.countryAndDptSearchLinearLayout);
		textViewCountry = (TextView)rootView.findViewById(R.id.textViewCountry);
        textViewDepartment = (TextView)rootView.findViewById(R.id.textViewDepartment);
        tableRowSearchCountry = (TableRow)rootView.findViewById(R.id.tableRowSearchCountry);
		tableRowSearchDepartment = (TableRow)rootView.findViewById(R.id.tableRowSearchDepartment);
        seekBarAge = (RangeSeekBar<Integer>) rootView.findViewById(R.id.seekBarAge);
		datingTypeChatSearchCheckBox = (CheckBox)rootView.findViewById(R.id.datingTypeChatSearchCheckBox);
		datingTypeSeriousSearchCheckBox = (CheckBox)rootView.findViewById(R.id.datingTypeSeriousSearchCheckBox);
		datingTypeFunSearchCheckBox = (CheckBox)rootView.findViewById(R.id.datingTypeFunSearchCheckBox);
		pictureProfileSearchCheckBox = (CheckBox)rootView.findViewById(R.id.pictureProfileSearchCheckBox);
		albumSearchCheckBox = (CheckBox)rootView.findViewById(R.id.albumSearchCheckBox);
		pseudoSearchEditText = (EditText)rootView.findViewById(R.id.pseudoSearchEditText);
		keyWordSearchEditText = (EditText)rootView.findViewById(R.id.keyWordSearchEditText);
		layoutViewDepartmentBadge = (RelativeLayout)rootView.findViewById(R.id.layoutViewDepartmentBadge);
		textViewDepartmentBadge = (TextView)rootView.findViewById(R.id.textViewDepartmentBadge);
		searchButton = (Button)rootView.findViewById(R.id.searchButton);
		// The progress bar is not kept in a field; it is only passed to
		// ViewUtils.activeProgressBar with false here.
		ViewUtils.activeProgressBar((ProgressBar)rootView.findViewById(R.id.progressBarSearch), false);
		
		// Set text for Search button 
		searchButton.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.searchOk)));
		
		// Sets typeface fonts
		ArrayList<TextView> controlsArrayList = 
				new ArrayList<TextView>(Arrays.asList(textViewGenderSearch, distanceSearchCheckBox, countryAndDptSearchCheckBox, 
						datingTypeChatSearchCheckBox, datingTypeSeriousSearchCheckBox, datingTypeFunSearchCheckBox, pictureProfileSearchCheckBox, 
						albumSearchCheckBox, pseudoSearchEditText, keyWordSearchEditText, searchButton));
		// The list only groups the widgets that get the custom typeface; it is cleared right after
		// since nothing else uses it.
		ViewUtils.updateTypeFace(controlsArrayList);
		controlsArrayList.clear();
		
		// Hides gender selection when the app is only for men
	    if (manager.isAppOnlyForMan()) {
	    	// With the gender section hidden, saveSearchCriteria ignores both gender boxes and
	    	// always stores sex 0.
	    	genderSearchLinearLayout.setVisibility(View.GONE);
	    }
	 }
	 

	/**
	 * Displays search criteria on UI.
	 */
	private void loadSearchCriteria() {
		// Must be created before the receiver or the search button can run, since both read or
		// write these preferences.
		appPreferences = new AppPreferences(ChatApplication.getContext());
	
		// Gets appPreferences
		int sex = -2;
		// Sex is stored as a string. A missing, empty or unparsable value leaves the default -2,
		// which means no gender box is checked.
		try {
			final String sexStr = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_SEX");
			sex = TextUtils.isEmpty(sexStr) ? sex : Integer.parseInt(sexStr);
		} catch (Exception e) {
			
		}
		// Service type 1 means chat only, 2 dating only and 3 both; criteria type 1 means fun, 2
		// serious and 3 both. These codes mirror saveSearchCriteria.
		int serviceType = appPreferences.getIntPrefs("PREFERENCES_SERVICE_TYPE");
		int criteriaType = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_TYPE");
		boolean isByDistance = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE");
		int minDistance = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE");
		int maxDistance = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE");
		// Distances are in metres; 500000 turns into 500 on the kilometre seek bar.
		if (maxDistance <= 0) maxDistance = 500000;
		boolean isByCountryAndDpt =  appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT");
		// The key spellings here, such as "IOS3" and "NLY_WITH_ALBUMS", must match the ones in
		// saveSearchCriteria and ReceiverMessage exactly, or values will not round-trip.
		String countryIsoApha3Code = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3");
		String countryLabel = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL");
		String deptIdentifiers = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER");
		String deptLabels = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_LABEL");
		int ageMin = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE");
		// A stored value of 0 or less means nothing was saved, so the full 18..99 age range is
		// used.
		if (ageMin <= 0) ageMin = 18;
		int ageMax = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE");
		if (ageMax <= 0) ageMax = 99;
		boolean onlyWithPicture = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE");
		boolean onlyWithAlbum = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS");
		String nickname = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_NICKNAME");	
		String keyword = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_KEYWORD");
		
		// Displays gender
		if (sex >= -1) {
			// Sex 0 checks man and 1 checks woman. Any other value of -1 or more, which is saved
			// as -1 when both are chosen, checks both boxes.
			if (sex == 0) {
				genderManSearchCheckBox.setChecked(true);
			} else if (sex == 1)  {
				genderWomanSearchCheckBox.setChecked(true);	
			} else  {
				genderManSearchCheckBox.setChecked(true);
				genderWomanSearchCheckBox.setChecked(true);	
			}
		}

		// Displays dating type
		if (serviceType > -1) {
			// Example: saved serviceType 3 with criteriaType 1 checks chat and fun; serviceType 2
			// with criteriaType 3 checks fun and serious but not chat.
			if (serviceType == 3) {
				datingTypeChatSearchCheckBox.setChecked(true);
				if (criteriaType == 3) { 
					datingTypeFunSearchCheckBox.setChecked(true);
					datingTypeSeriousSearchCheckBox.setChecked(true);						
				} else if (criteriaType == 1) { 
					datingTypeFunSearchCheckBox.setChecked(true);					
				} else if (criteriaType == 2) {
					datingTypeSeriousSearchCheckBox.setChecked(true);						
				}
			} else if (serviceType == 1) {
				datingTypeChatSearchCheckBox.setChecked(true);								
			} else if (serviceType == 2) {
				if (criteriaType == 3) { 
					datingTypeFunSearchCheckBox.setChecked(true);
					datingTypeSeriousSearchCheckBox.setChecked(true);						
				} else if (criteriaType == 1) { 
					datingTypeFunSearchCheckBox.setChecked(true);					
				} else if (criteriaType == 2) {
					datingTypeSeriousSearchCheckBox.setChecked(true);						
				}			
			}
		}

		// Displays distance
		if (isActivatedGPS) {
			// Distance is only restored when GPS is on; otherwise the check box and distance
			// layout keep their layout defaults.
			distanceSearchCheckBox.setChecked(isByDistance);
			if (distanceSearchCheckBox.isChecked()) {
				linearLayoutDistance.setVisibility(View.VISIBLE);
				// Metres become kilometres by integer division, so 25999 shows as 25.
				seekBarDistance.setSelectedMinValue(minDistance > 0 ? minDistance / 1000 : 0);
				seekBarDistance.setSelectedMaxValue(maxDistance > 0 ? maxDistance / 1000 : 500);
			} else {
				linearLayoutDistance.setVisibility(View.GONE);
			}
		}

		// Displays country and dpt
		countryAndDptSearchCheckBox.setChecked(isByCountryAndDpt);
		if (countryAndDptSearchCheckBox.isChecked()) {
			countryAndDptSearchLinearLayout.setVisibility(View.VISIBLE);
			// A country is restored only when both its code and label are non-empty, and
			// departments only alongside a country.
			if (countryIsoApha3Code != null && countryIsoApha3Code.length() > 0	&& countryLabel != null && countryLabel.length() > 0) {
				textViewCountry.setText(countryLabel);
				searchSelectedCountry = new Country(countryIsoApha3Code, countryLabel);
				if (deptIdentifiers != null && deptIdentifiers.length() > 0	&& deptLabels != null && deptLabels.length() > 0) {
					layoutViewDepartmentBadge.setVisibility(View.VISIBLE);
					textViewDepartmentBadge.setVisibility(View.VISIBLE);					
					// StringTokenizer skips empty tokens, so "A,,B" counts as 2.
					StringTokenizer st = new StringTokenizer(deptLabels, ",");
					textViewDepartmentBadge.setText(Integer.toString(st.countTokens()));
					searchSelectedDepartmentsIdentifiers = deptIdentifiers;
					searchSelectedDepartmentsLabels = deptLabels;
					textViewDepartment.setText(deptLabels);
				} else {
					// INVISIBLE keeps the badge's space in the layout, whereas the check box
					// listener uses GONE for the same badge.
					layoutViewDepartmentBadge.setVisibility(View.INVISIBLE);
					textViewDepartmentBadge.setVisibility(View.INVISIBLE);
					textViewDepartment.setText(ChatApplication.getInstance().getString(R.string.searchDepartment));
				}				
			} else {
				// Clears any selection so a partial saved country is not written back later.
				searchSelectedCountry = null;
				layoutViewDepartmentBadge.setVisibility(View.INVISIBLE);
				textViewDepartmentBadge.setVisibility(View.INVISIBLE);				
				textViewCountry.setText(ChatApplication.getInstance().getString(R.string.searchCountry));
				textViewDepartment.setText(ChatApplication.getInstance().getString(R.string.searchDepartment));
			}
		} else {
			countryAndDptSearchLinearLayout.setVisibility(View.GONE);
		}

		// Displays age
		seekBarAge.setSelectedMinValue(Math.max(ageMin, 18));
		seekBarAge.setSelectedMaxValue(Math.min(ageMax, 99));
		pictureProfileSearchCheckBox.setChecked(onlyWithPicture);
		albumSearchCheckBox.setChecked(onlyWithAlbum);

		// Displays pseudo
		if (nickname != null) {
			// Null is skipped, since saveSearchCriteria stores null for empty fields.
			pseudoSearchEditText.setText(nickname);
		}
		
		// Displays keyword
		if (keyword != null) {
			keyWordSearchEditText.setText(keyword);
		}

	}
	 
	
	/**
	 * Click listener on buttons.
	 */
	private void onClickListener() {
		
		// Search Button
		searchButton.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
				// Closes keyboard
                KeyboardUtils.close(pseudoSearchEditText);
                // Both fields are closed because either may hold the focus.
                KeyboardUtils.close(keyWordSearchEditText);
				
				// Saves (or clean) search criteria
				saveSearchCriteria();
				
				// Ask to search user collection to display them
				if (getActivity() != null)
					((MenuActivity)getActivity()).setSearchLaunched(true);

				// Displays search users result UI
				final ResultFragment searchResultFragment  = ResultFragment.newInstance(rootFragment);
		        if (getActivity() != null) {
			        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			        try {
			        	// addToBackStack lets the back button return to this form, and the four
			        	// animations cover entering and popping in both directions.
			        	fragmentManager.beginTransaction()
			        	.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
												R.anim.pull_in_left, R.anim.push_out_right)
								.replace(R.id.content_frame, searchResultFragment)
			        	.addToBackStack(null)
			        	.commit();
			        	
			        } catch (IllegalStateException e) {
			        	// commit throws IllegalStateException once the activity has saved its
			        	// state; commitAllowingStateLoss still runs the transaction but may drop
			        	// it if the state is restored.
			        	fragmentManager.beginTransaction()
		        		.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
											R.anim.pull_in_left, R.anim.push_out_right)
			        	.replace(R.id.content_frame, searchResultFragment)
			        	.addToBackStack(null)
			        	.commitAllowingStateLoss();
			        }
		        }
            }
        });
		
		// Distance CheckBox
		distanceSearchCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// setChecked on the other box does not fire its click listener, so its layout is
            	// hidden here by hand.
            	if (distanceSearchCheckBox.isChecked()) {
    				linearLayoutDistance.setVisibility(View.VISIBLE);
    				countryAndDptSearchCheckBox.setChecked(false);
    				countryAndDptSearchLinearLayout.setVisibility(View.GONE);
    			} else {
    				linearLayoutDistance.setVisibility(View.GONE);
    			}
            }
        });

		// Country and Department CheckBox
		countryAndDptSearchCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The display is rebuilt from the in-memory selection, not from preferences, so
            	// picks made since loading survive toggling the box off and on.
            	if (countryAndDptSearchCheckBox.isChecked()) {
            		countryAndDptSearchLinearLayout.setVisibility(View.VISIBLE);
            		distanceSearchCheckBox.setChecked(false);
    				linearLayoutDistance.setVisibility(View.GONE);
            		if (searchSelectedCountry != null) {
            			textViewCountry.setText(searchSelectedCountry.getLabel());
            			// The badge is shown when identifiers are non-empty, but its number comes
            			// from counting the labels.
            			if (searchSelectedDepartmentsIdentifiers != null && searchSelectedDepartmentsIdentifiers.length() > 0) {
            				layoutViewDepartmentBadge.setVisibility(View.VISIBLE);
            				textViewDepartmentBadge.setVisibility(View.VISIBLE);
            				StringTokenizer st = new StringTokenizer(searchSelectedDepartmentsLabels, ",");
            				textViewDepartmentBadge.setText(Integer.toString(st.countTokens()));
            				textViewDepartment.setText(searchSelectedDepartmentsLabels);
            			} else {
            				// GONE here, while loadSearchCriteria and ReceiverMessage use
            				// INVISIBLE for the same badge.
            				layoutViewDepartmentBadge.setVisibility(View.GONE);
            				textViewDepartmentBadge.setVisibility(View.GONE);
            				textViewDepartment.setText(ChatApplication.getInstance().getString(R.string.searchDepartment));
            			}
            		} else {
        				layoutViewDepartmentBadge.setVisibility(View.GONE);
        				textViewDepartmentBadge.setVisibility(View.GONE);
            			textViewCountry.setText(ChatApplication.getInstance().getString(R.string.searchCountry));
            			textViewDepartment.setText(ChatApplication.getInstance().getString(R.string.searchDepartment));
            		}
    			} else {
    				countryAndDptSearchLinearLayout.setVisibility(View.GONE);
    			}
            }
        });	        

		// Country Table Row
		tableRowSearchCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Shows dialog country selection list
				if (getActivity() != null) {
				    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				    try {
				    	// The current country is handed in so the dialog can start from it. Any
				    	// failure while showing is ignored, so a tap may do nothing.
				    	final SearchCountryDialogFragment dialog = SearchCountryDialogFragment.newInstance(searchSelectedCountry);
				    	dialog.show(fragmentManager, "fragment_search_country");
				    } catch (Exception e) {}
				}
            }
        });	
		

		// Department Table Row
		tableRowSearchDepartment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows dialog department selection list
				if (getActivity() != null) {
				    final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				    try {
				    	// Passes a null country code when none is chosen, plus the currently
				    	// selected department identifiers.
				    	final SearchDepartmentDialogFragment dialog = SearchDepartmentDialogFragment.newInstance(
				    			(searchSelectedCountry != null) ? searchSelectedCountry.getIsoApha3Code() : null, searchSelectedDepartmentsIdentifiers);
				    	dialog.show(fragmentManager, "fragment_search_department");				    	
				    } catch (Exception e) {}
				}
            }
        });	
	}
	 
	
    @Override
	public void onResume() {
		super.onResume();
		
    	// Sends data gathered to Analytics
		if (getActivity() != null)
			AnalyticsUtils.trackScreenView(((MenuActivity)getActivity()).getFirebaseAnalytics(), 
					"Search", getClass().getSimpleName());

		// Refreshed on every resume, so later calls use the application's current manager.
		manager = ChatApplication.getInstance().getManager();
		
		// Checks if the rating dialog is ready
		if (getActivity() != null) {
			((MenuActivity)getActivity()).isRatingDialogReady();
			
			// Manages banner ad visibility and interstitial
			((MenuActivity)getActivity()).manageBannerAdVisibility();
			((MenuActivity)getActivity()).displayInterstitial();	
		}
		
		// Updates Gps flag
		 if (getActivity() != null) {
			 // Refreshed here so that returning from the location settings opened by showDialogGps
			 // is seen by the touch listener and by saveSearchCriteria.
			 isActivatedGPS = ((MenuActivity)getActivity()).isGPSActivated();
		 }
		 			
		// Registers receiver one time
		if (getActivity() != null && !isReceiverRegistered) {
			receiverMessage = new ReceiverMessage();
			// One receiver object is registered under two filters; the single unregisterReceiver
			// call in onPause removes it for both actions.
			getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.SearchCountryInfosEvent"));
			getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.SearchDepartmentsInfosEvent"));
			// Because this flag is reset in onPause, the receiver is active only while the
			// fragment is resumed.
			isReceiverRegistered = true;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver();
	}
	
	
	private void unregisterReceiver() {
		// Skips the call when nothing was registered, so pausing twice is harmless.
		if (isReceiverRegistered && receiverMessage != null) {
			try {
				if (getActivity() != null) {
					getActivity().unregisterReceiver(receiverMessage);
					// The flag is only reset when unregistering ran, which lets the next onResume
					// register again.
					isReceiverRegistered = false;
				}
			} catch (IllegalArgumentException exception) {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; it is logged and the flag is left as it was.
				exception.printStackTrace();
			}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	    // Disables the overflow menu
		if (getActivity() != null) {
			((MenuActivity)getActivity()).setEnabledMenu(R.id.menu_overflow, false);
		}
	    // The overflow item is disabled each time the menu is prepared, so it stays off while this
	    // fragment is shown.
	    super.onPrepareOptionsMenu(menu);
	}
		
			
    /**
     * Receiver Message class.
     */
    public class ReceiverMessage extends BroadcastReceiver {

        /**
         * An inner class, so it writes the fragment's selection fields and widgets directly. Each
         * action is handled independently, and any other action is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returning from a new country selected
            if (intent != null && !TextUtils.isEmpty(intent.getAction())  && 
            		intent.getAction().equals("com.m123.chat.android.library.SearchCountryInfosEvent")) {	
    			// An event without extras clears the country.
    			Bundle extras = intent.getExtras();
    			if (extras != null) {
    				searchSelectedCountry = extras.getParcelable("SEARCH_COUNTRY_SELECTED");					
				} else {
					searchSelectedCountry = null;
	    		}
				// The new country is compared with the saved one, not the in-memory one, to decide
				// whether to keep the departments.
				String countryIsoApha3Code = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3");
				String countryLabel = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL");
				if (searchSelectedCountry == null) {
					layoutViewDepartmentBadge.setVisibility(View.INVISIBLE);
					textViewDepartmentBadge.setVisibility(View.INVISIBLE);
					searchSelectedDepartmentsIdentifiers = null;
					searchSelectedDepartmentsLabels = null;	
					textViewCountry.setText(ChatApplication.getInstance().getString(R.string.searchCountry));
					textViewDepartment.setText(ChatApplication.getInstance().getString(R.string.searchDepartment));	
				} else {
					textViewCountry.setText(searchSelectedCountry.getLabel());
					// Example: saved "France" and picked "france" keeps the departments, since
					// case is ignored; picking "Spain", or having no saved code, clears them.
					if (TextUtils.isEmpty(countryIsoApha3Code) || !searchSelectedCountry.getLabel().equalsIgnoreCase(countryLabel)) {
						layoutViewDepartmentBadge.setVisibility(View.INVISIBLE);
						textViewDepartmentBadge.setVisibility(View.INVISIBLE);
						searchSelectedDepartmentsIdentifiers = null;	
						searchSelectedDepartmentsLabels = null;
						textViewDepartment.setText(ChatApplication.getInstance().getString(R.string.searchDepartment));
					}
				}
            // Returning from a new country selected and its departments
            } else if (intent != null && !TextUtils.isEmpty(intent.getAction())  && 
            		intent.getAction().equals("com.m123.chat.android.library.SearchDepartmentsInfosEvent")) {
            	// Missing extras clear both department strings, which takes the else branch below.
            	Bundle extras = intent.getExtras();
    			if (extras != null) {
    				searchSelectedDepartmentsIdentifiers = extras.getString("SEARCH_DPT_SELECTED_IDENTIFIER");					
    				searchSelectedDepartmentsLabels = extras.getString("SEARCH_DPT_SELECTED_LABEL");					
				} else {
					searchSelectedDepartmentsIdentifiers = null;
					searchSelectedDepartmentsLabels = null;
	    		}
				// Both identifiers and labels must be non-empty to show the badge; otherwise the
				// department row falls back to its placeholder text.
				if (searchSelectedDepartmentsIdentifiers != null && searchSelectedDepartmentsIdentifiers.length() > 0 &&
						searchSelectedDepartmentsLabels != null && searchSelectedDepartmentsLabels.length() > 0) {
					layoutViewDepartmentBadge.setVisibility(View.VISIBLE);
					textViewDepartmentBadge.setVisibility(View.VISIBLE);
					StringTokenizer st = new StringTokenizer(searchSelectedDepartmentsLabels, ",");
					textViewDepartmentBadge.setText(Integer.toString(st.countTokens()));
					textViewDepartment.setText(searchSelectedDepartmentsLabels);
					// extras is non-null here, because non-empty strings can only come from
					// extras. The event may also carry a country, which then replaces the current
					// one.
					if (extras.getParcelable("SEARCH_COUNTRY_SELECTED") != null)  {
	    				searchSelectedCountry = extras.getParcelable("SEARCH_COUNTRY_SELECTED");
						if (searchSelectedCountry != null) textViewCountry.setText(searchSelectedCountry.getLabel());
					}
				} else {
					layoutViewDepartmentBadge.setVisibility(View.INVISIBLE);
					textViewDepartmentBadge.setVisibility(View.INVISIBLE);
					textViewDepartment.setText(ChatApplication.getInstance().getString(R.string.searchDepartment));
				}
            }
        }
    }
	
	
	/**
	 * Sets a touch listener on the distance check box asking to activate the GPS when it is off.
	 */
	private void initRangeSeekBarListener() {
		// Sets a listener on the Distance CheckBox
		distanceSearchCheckBox.setOnTouchListener(new View.OnTouchListener() {
			// Listens on the distance check box, not on a seek bar, and runs for every touch
			// event, so down and up each reach this code.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The isShowing check stops the down and up events of one tap from opening two
				// dialogs.
				if (!isActivatedGPS && !(alertDialogGps  != null && alertDialogGps.isShowing()))
					showDialogGps();
				// True if the listener has consumed the event, false otherwise.
				return (!isActivatedGPS);
			}
		});
	}

	
	/**
	 * Saves the current search criteria on preferences.
	 */
	private void saveSearchCriteria() {
		// Nickname and Keyword Saving appPreferences
		appPreferences.setStringPrefs("PREFERENCES_CRITERIA_NICKNAME", TextUtils.isEmpty(pseudoSearchEditText.getText()) ? 
															null : pseudoSearchEditText.getText().toString());
		// Empty fields are stored as null, and loadSearchCriteria then leaves the text box
		// untouched.
		appPreferences.setStringPrefs("PREFERENCES_CRITERIA_KEYWORD", TextUtils.isEmpty(keyWordSearchEditText.getText()) ? 
				null : keyWordSearchEditText.getText().toString());
		
		// Men only
		if (manager.isAppOnlyForMan()) {
			// In men-only mode the gender boxes are hidden, so sex is forced to 0.
			appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(0));			
		} else { // Man + Woman
			if (genderWomanSearchCheckBox.isChecked() && genderManSearchCheckBox.isChecked()) {
				appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(-1));
			} else if (genderManSearchCheckBox.isChecked()) {
				appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(0));
			} else if (genderWomanSearchCheckBox.isChecked()) {
				appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(1));
			} else {
				// -2 records that no gender was chosen; loadSearchCriteria then checks neither
				// box.
				appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(-2));
			}
		}

		// Type "Chat" or "Dating"; "Serious" and/or "Fun" if "Dating" is selected
		if (datingTypeChatSearchCheckBox.isChecked()) {
			// Chat checked gives service type 3 with fun, serious or both, and 1 with criteria 0
			// otherwise. Without chat, service type 2 is used, and the values are cleared when
			// nothing is checked.
			if (datingTypeFunSearchCheckBox.isChecked() && datingTypeSeriousSearchCheckBox.isChecked()) {
				appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 3);					
				appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 3);					
			} else if (datingTypeFunSearchCheckBox.isChecked() && !datingTypeSeriousSearchCheckBox.isChecked()) {
				appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 3);					
				appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 1);					
			} else if (!datingTypeFunSearchCheckBox.isChecked() && datingTypeSeriousSearchCheckBox.isChecked()) {
				appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 3);					
				appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 2);					
			} else {
				appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 1);					
				appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 0);	
			}
		} else if (datingTypeFunSearchCheckBox.isChecked() && datingTypeSeriousSearchCheckBox.isChecked()) {
			appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 2);					
			appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 3);					
		} else if (datingTypeFunSearchCheckBox.isChecked() && !datingTypeSeriousSearchCheckBox.isChecked()) {
			appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 2);					
			appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 1);					
		} else if (!datingTypeFunSearchCheckBox.isChecked() && datingTypeSeriousSearchCheckBox.isChecked()) {
			appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", 2);					
			appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 2);					
		} else {
			appPreferences.clearPrefs("PREFERENCES_SERVICE_TYPE");					
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_TYPE");					
		}

		// Geolocation by Distance if its criteria is checked and GPS is activated
		if (!isActivatedGPS) {
			// GPS being off clears the distance criteria even when the box shows checked.
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_BYDISTANCE");
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_MINDISTANCE");
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_MAXDISTANCE");
		} else if (distanceSearchCheckBox.isChecked()) {				
			// Kilometres become metres: 25 on the seek bar is saved as 25000.
			int minDistance = seekBarDistance.getSelectedMinValue() * 1000;
			int maxDistance = seekBarDistance.getSelectedMaxValue() * 1000;
			appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE", true);
			appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE", minDistance);
			appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE", maxDistance);
		} else {
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_BYDISTANCE");
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_MINDISTANCE");
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_MAXDISTANCE");		
		}

		// Geolocation by Country and Department if its criteria is checked
		if (countryAndDptSearchCheckBox.isChecked()) {
			appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT", true);
			// When no country is selected, a previously saved country is removed. The department
			// values are still overwritten, possibly with null.
			if (searchSelectedCountry != null)  {
				// Both code and label are saved, since loadSearchCriteria restores a country only
				// when both are present.
				appPreferences.setStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3", searchSelectedCountry.getIsoApha3Code());
				appPreferences.setStringPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL", searchSelectedCountry.getLabel());
			} else {
				appPreferences.clearPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3");
				appPreferences.clearPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL");
			}
			appPreferences.setStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER", searchSelectedDepartmentsIdentifiers);
			appPreferences.setStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_LABEL", searchSelectedDepartmentsLabels);
		} else {
			// Unchecking the filter drops the country and departments, so the next load starts
			// with nothing selected.
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT");
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3");
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL");
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER");
			appPreferences.clearPrefs("PREFERENCES_CRITERIA_DEPARTMENT_LABEL");
		}

		// Age, pictures and albums
		int minAge = (seekBarAge.getSelectedMinValue() > 18) ? seekBarAge.getSelectedMinValue() : 18;
		int maxAge = (seekBarAge.getSelectedMaxValue() < 99) ? seekBarAge.getSelectedMaxValue() : 99;
		appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MINAGE", minAge);
		appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MAXAGE", maxAge);
		appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE", pictureProfileSearchCheckBox.isChecked());
		appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS", albumSearchCheckBox.isChecked());
		
		// Sends data gathered to Analytics
    	if (getActivity() != null)	
    		AnalyticsUtils.trackSearchCriteriaEvent(((MenuActivity) getActivity()).getFirebaseAnalytics(), appPreferences);
	}	
	
	
	/**
	 * Builds a dialog asking to turn GPS on. Cancel closes it, and Activate opens the system
	 * location settings.
	 */
	private void showDialogGps() {
		// Alert dialog 
		final String title = getString(R.string.searchDistanceActivateGPSTitle);
		final String message = getString(R.string.searchDistanceActivateGPS);
		final String nextLabel = getString(R.string.cancel);
		final String okLabel = getString(R.string.activate);
		
		// Cancel button
		DialogInterface.OnClickListener nextListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};

		// Ok button
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// No result handler is shown for request code 1009; the GPS flag is instead
				// re-read in onResume when the user comes back.
				startActivityForResult(intent, 1009);				
			}
		};
		
		if (getActivity() != null) {	
			alertDialogGps = DialogUtils.createStandardAlertDialog(getActivity(), title, message, 
					okLabel, okListener, nextLabel, nextListener, false);
			// The dialog is stored before being shown so the touch listener can check isShowing.
			if (alertDialogGps != null)	alertDialogGps.show();
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			// Any exception, such as ActivityNotFoundException when no settings screen can handle
			// the intent, is logged instead of crashing the app.
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Log.e("SearchFragment", "Error on startActivityForResult(): " + e.toString());
		}
	}
}
