package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.adapters.CountriesA;
import com.quararel.sakonmm.adapters.SCountriesA;
import com.quararel.sakonmm.items.CountryI;
import com.quararel.sakonmm.mystuffs.MyActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lets the user pick countries from the full list into a horizontal strip of selections, then
 * sends the picks to InternationalPlan2 as display text and as a list.
 */
public class Countries extends MyActivity {

    RecyclerView selectedList, countryList;

    SCountriesA selectedAdapter;
    CountriesA countryAdapter;

    LinearLayoutManager selectedLayoutManager, listLayoutManager;

    ArrayList<CountryI> allCountries; // Used for housing and display countries at initial state
    ArrayList<CountryI> selectedCountries; // Used for housing selected countries

    ArrayList<CountryI> filteredCountries; // Used for housing filtered countries

    EditText searchBox;
    ImageButton clearButton;
    Button doneButton;

    /**
     * Nothing in this class sets it back to 0. After the first keystroke, even clearing the box
     * leaves it at 1 for the rest of the activity.
     */
    int searchActive = 0; // Set to 1 once searching has started

    Handler handler = new Handler();
    Countries activity = this;

    String[] countryNames;
    String selectedText = "", phoneNumber = "";

    /**
     * position indexes the list currently on screen: allCountries before any search,
     * filteredCountries after.
     */
    public void selectCountry(String countryName, int position)
    {
        // The strip and Done button appear on the first selection and hide again when the last one
        // is removed.
        if (selectedList.getVisibility() != View.VISIBLE) {
            selectedList.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
        }

        // A new CountryI is built from the name, so the entry in the strip is a different object
        // from the list row.
        selectedCountries.add(new CountryI(countryName));
        selectedAdapter.notifyDataSetChanged();

        /* When users are not searching, the selected item is removed from the full list
        so it can't be selected again in the same session. When search is initiated, the
        list displayed is the filtered one, so the item is removed from that. */

        if (searchActive == 0) allCountries.remove(position);
        else { // If the search is active then the country to be removed not by position in full list but by name
            allCountries.remove(filteredCountries.get(position));
            filteredCountries.remove(position);
        }

        countryAdapter.notifyItemRemoved(position);
    }

    /**
     * Here position indexes selectedCountries, not the country list.
     */
    public void deselectCountry(String countryName, int position) {
        selectedCountries.remove(position);
        selectedAdapter.notifyItemRemoved(position);

        if (selectedCountries.size() == 0)
        {
            selectedList.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
        }

        // allCountries gets the deselected item back, and once a search has been started the
        // filtered list shown gets it too when it matches the query.
        Comparator<CountryI> byName = new Comparator<CountryI>() {
            @Override
            public int compare(CountryI first, CountryI second) {
                return first.getName().compareTo(second.getName());
            }
        };
        // Appending puts the country at the end, so the list is re-sorted to stay in name
        // order. String.compareTo is case-sensitive, so "Zambia" sorts before "aruba".
        CountryI country = new CountryI(countryName);
        allCountries.add(country);
        Collections.sort(allCountries, byName);
        if (searchActive == 1 && countryName.toLowerCase().startsWith(searchBox.getText().toString().toLowerCase())) {
            filteredCountries.add(country);
            Collections.sort(filteredCountries, byName);
        }

        countryAdapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();

        setContentView(R.layout.countries);

        // Setting up back button
        findViewById(R.id.cou_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Finding views
        selectedList = findViewById(R.id.cou_selectedlist);
        countryList = findViewById(R.id.cou_list);
        searchBox = findViewById(R.id.cou_search);
        doneButton = findViewById(R.id.cou_done);
        clearButton = findViewById(R.id.cou_clear);

        clearButton.setVisibility(View.GONE);

        // Initializing previous values and common initializations
        phoneNumber += getIntent().getStringExtra("PhNo");

        countryNames= getResources().getStringArray(R.array.countries);

        allCountries = new ArrayList<CountryI>();
        selectedCountries = new ArrayList<CountryI>();

        selectedLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        listLayoutManager = new LinearLayoutManager(getApplicationContext());

        // Setting up adapters
        selectedList.setHasFixedSize(true);
        countryList.setHasFixedSize(true);

        // This initial order follows the resource array. After any deselect, the order is by name.
        for (String name:countryNames) allCountries.add(new CountryI(name));

        countryAdapter = new CountriesA(activity, allCountries);

        countryList.setLayoutManager(listLayoutManager);
        countryList.setAdapter(countryAdapter);

        selectedAdapter = new SCountriesA(activity, selectedCountries);

        selectedList.setLayoutManager(selectedLayoutManager);
        selectedList.setAdapter(selectedAdapter);

        // Adding text watcher on searchBox
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchActive == 0) searchActive = 1;

                // Both sides are lower-cased, so matching is a case-insensitive prefix test. For
                // example, "un" matches "United States".
                String searchQuery = s.toString().toLowerCase();

                if (searchQuery.length() == 0){ // Hide clearButton if length of searchQuery is zero
                    clearButton.setVisibility(View.GONE);
                } else if (clearButton.getVisibility() != View.VISIBLE) clearButton.setVisibility(View.VISIBLE); // Show clearButton when length of searchQuery is not 0

                // Going through list of countries to find filtered results
                filteredCountries = new ArrayList<CountryI>();

                for (int j=0; j<allCountries.size(); j++) {
                    CountryI country = allCountries.get(j);

                    if (country.getName().toLowerCase().startsWith(searchQuery)) filteredCountries.add(allCountries.get(j));
                }

                // Updating RecyclerView with filtered results
                countryAdapter = new CountriesA(activity, filteredCountries);
                countryList.setAdapter(countryAdapter);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Setting up clearButton
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing triggers onTextChanged with an empty query, which hides this button and
                // shows every remaining country.
                searchBox.getText().clear();
            }
        });

        // Setting up doneButton
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joins names with ", " and puts " & " before the last one. [A, B, C] gives "A, B
                // & C", [A, B] gives "A & B", and [A] gives "A". It appends to selectedText, which
                // onResume empties.
                for (int i=0; i<selectedCountries.size(); i++) selectedText =
                        (i == 0) ?  selectedText + selectedCountries.get(i).getName() :
                                (i == selectedCountries.size()-1) ? selectedText + " & " + selectedCountries.get(i).getName() :
                                        selectedText + ", " + selectedCountries.get(i).getName();

                Intent intent = new Intent(getApplicationContext(), InternationalPlan2.class);
                intent.putExtra("PhNo", phoneNumber);
                intent.putExtra("Countries", selectedText);
                // This resolves to putExtra(String, Serializable), so every CountryI in the list
                // must be serializable for the intent to be sent.
                intent.putExtra("SelectedCountries", selectedCountries);
                // If InternationalPlan2 is already in the task, every activity above it, this one
                // included, is finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        selectedText = "";
    }

    /**
     * Each call posts its own re-enable, so in a burst of calls the lists come back 1000 ms after
     * the first call.
     */
    public void disableListsTemporarily() {
        countryList.setEnabled(false);
        selectedList.setEnabled(false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countryList.setEnabled(true);
                selectedList.setEnabled(true);
            }
        }, 1000);
    }
}
