/*
 * Shows reference tables for calorie, body-fat and water readings, filled from string arrays
 * picked by the gender field. When the view is created, intLayout finds the gender button and the
 * three table containers and then fills every table. Each click on the button flips gender, swaps
 * the button picture and refills the tables. setFat, setCal and setWater follow one pattern: clear
 * the container, cut the array into fixed-size rows, inflate one row layout per row and copy the
 * strings into its TextView children in order.
 */
package com.galnovan.boxassistant.healthy.scale.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.widget.BaseFragment;

public class ScalInfoFragment extends BaseFragment implements View.OnClickListener{
	
	 private static final int BOY = 0;
	 private static final int Girl = 1;
	 private LinearLayout calLayout;
	 private LinearLayout fatLayout;
	 private LinearLayout waterLayout;
	 private Button genderBtn;
	 /**
	  * Holds BOY or Girl. Girl picks the *_female arrays and any other value picks the *_male
	  * arrays. It starts at Girl, so the female tables show first.
	  */
	 private int gender = Girl;
		
	@Override
	protected void lazyLoad() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scale_info_fragment, null);
		intLayout(view);
		return view;
	}
	
	/**
	 * 初始化控件
	 */
	private void intLayout(View parentView){
		genderBtn = (Button)parentView.findViewById(R.id.scale_info_gender);
		genderBtn.setOnClickListener(this);
		calLayout = (LinearLayout)parentView.findViewById(R.id.cal_table);
		fatLayout = (LinearLayout)parentView.findViewById(R.id.fat_table);
		waterLayout = (LinearLayout)parentView.findViewById(R.id.water_table);
		setUIView();
	}
	
	/**
	 * Rebuilds every table from the current value of gender. It runs once when the view is created
	 * and again after each gender toggle.
	 */
	void setUIView(){
		setFat();
		setCal();
		setWater();
	}
	
	void setFat(){
        String[] arrayOfFat;
    	if(gender != Girl)
    		arrayOfFat = getActivity().getResources().getStringArray(R.array.fat_table_male);
    	else
    		arrayOfFat = getActivity().getResources().getStringArray(R.array.fat_table_female);
    	
        // Clearing first stops a rebuild after a gender toggle from stacking new rows under the
        // old ones.
        fatLayout.removeAllViews();
        // Five strings make a row, and integer division drops a short tail: 17 strings give 3 rows
        // and the last 2 are never shown.
        for (int k = 0; k < arrayOfFat.length / 5; k++){
            // Inflated against the container with attach set to false, so the row gets the
            // container's layout params but is added only once, by addView below.
            LinearLayout fatLay = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.info_fat_table_item_lay, fatLayout, false);
            for (int j = 0; j < fatLay.getChildCount(); j++){
                TextView localTextView = (TextView)fatLay.getChildAt(j);
                // Cell j of row k reads string j + childCount * k, so with five children row 1
                // cell 2 reads index 7. The bound check skips cells when the row layout has more
                // TextViews than strings remain.
                int i = j + fatLay.getChildCount() * k;
                if ((localTextView != null) && (i < arrayOfFat.length))
                	localTextView.setText(arrayOfFat[i]);
            }
           fatLayout.addView(fatLay);
        }
        
    }
    
    void setCal(){
        String[] arrayOfCal;
    	if(gender != Girl)
    		arrayOfCal = getActivity().getResources().getStringArray(R.array.cal_table_male);
    	else
    		arrayOfCal = getActivity().getResources().getStringArray(R.array.cal_table_female);
    	
        calLayout.removeAllViews();
        // Two strings make a row here, so the cell index below lines up with the array only when
        // the row layout has two TextViews.
        for (int k = 0; k < arrayOfCal.length / 2; k++){
            LinearLayout calLay = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.info_cal_table_item_lay, calLayout, false);
            for (int j = 0; j < calLay.getChildCount(); j++){
                TextView localTextView = (TextView)calLay.getChildAt(j);
                int i = j + calLay.getChildCount() * k;
                if ((localTextView != null) && (i < arrayOfCal.length))
                	localTextView.setText(arrayOfCal[i]);
            }
           calLayout.addView(calLay);
        }
        
    }
    
    void setWater(){
        String[] arrayOfWater;
    	if(gender != Girl)
    		arrayOfWater = getActivity().getResources().getStringArray(R.array.water_table_male);
    	else
    		arrayOfWater = getActivity().getResources().getStringArray(R.array.water_table_female);
    	
        waterLayout.removeAllViews();
        // Four strings make a row; 12 strings give rows 0 to 2, and row 2 starts at index 8 when
        // the row layout has four children.
        for (int k = 0; k < arrayOfWater.length / 4; k++){
            LinearLayout waterLay = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.info_water_table_item_lay, waterLayout, false);
            for (int j = 0; j < waterLay.getChildCount(); j++){
                TextView localTextView = (TextView)waterLay.getChildAt(j);
                int i = j + waterLay.getChildCount() * k;
                if ((localTextView != null) && (i < arrayOfWater.length))
                	localTextView.setText(arrayOfWater[i]);
            }
           waterLayout.addView(waterLay);
        }
        
    }

	@Override
	public void onClick(View v) {
		// Switches to the other gender and puts that gender's picture on the button.
		if(gender != Girl){
			gender = Girl;
			genderBtn.setBackground(getResources().getDrawable(R.drawable.gender_female));
		}else{
			gender = BOY;
			genderBtn.setBackground(getResources().getDrawable(R.drawable.gender_male));
		}
		// Refill every table so the shown data matches the new gender.
		setUIView();
	}

}
