/*
 * Shows a search screen with the user's earlier queries and a search view in the action bar.
 * onCreate injects the list, sets up the action bar, and init loads the stored history through
 * SearchQueryHistoryHelper. When history exists, it is listed between a header and a footer whose
 * clear button wipes it and hides the list. Tapping an entry starts a search through
 * launchQuerySearch, which uses sm, and sm is assigned only in onCreateOptionsMenu.
 */
package com.talderex.group.app;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.adapter.helper.SearchQueryHistoryHelper;
import com.talderex.group.model.SearchQuery;
import com.talderex.group.view.GroupSearchView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class SearchActivity extends BaseActivity {
  
    private final String TAG = SearchActivity.class.getSimpleName();
    
    /**
     * Filled by ButterKnife.inject in onCreate and null before that call.
     */
    @InjectView (R.id.pull_to_refresh_listview)
    PullToRefreshListView mPullListView;
    
    SearchManager sm;
    private SearchQueryHistoryHelper helper;
    ListView actualListView;
    
    private MenuItem mSearchMenu;

	private GroupSearchView sv;
	
	/**
	 * History loaded in init; set to null once the user clears it.
	 */
	private SearchQuery mSearchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_mask);
        
        // Must run before init, which reads mPullListView.
        ButterKnife.inject(this);

        initActionBar();        
        init();
    }
    
    private void initActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }

    private void init(){
    	
    	// Pull-to-refresh is turned off, so the widget works only as a plain list.
    	mPullListView.setMode(PullToRefreshBase.Mode.DISABLED);
    	actualListView = mPullListView.getRefreshableView();
    	
    	helper = new SearchQueryHistoryHelper();
    	mSearchQuery = helper.getData();
    		
    	// Header, footer, adapter and click handling are added only when history has entries; null
    	// or empty history leaves the list without an adapter.
    	if(mSearchQuery != null && mSearchQuery.queries.size() > 0) {
    		// Header and footer are added before setAdapter, the order older ListView versions
    		// require.
    		actualListView.addHeaderView(getHeaderView());
    		actualListView.addFooterView(getFooterView());
    		
	    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
	                R.layout.item_search_history, 
	                R.id.title, 
	                mSearchQuery.queries);
	       
			actualListView.setAdapter(adapter);
			actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long l) {
					// getItemAtPosition counts the header row, so with one header position 1 maps
					// to the first stored query.
					String v = (String)adapterView.getItemAtPosition(i);
					if (v == null) return;
					launchQuerySearch(v);
				}
				
	    	});
    	}
    }
    
    private View getHeaderView(){
    	LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	return mInflater.inflate(R.layout.header_search_history, null);
    }
    
    private View getFooterView() {
    	LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View footerView = mInflater.inflate(R.layout.footer_search_history, null);
    	
    	TextView mClearBtn = (TextView)footerView.findViewById(R.id.clear_search_history);
    	mClearBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
            	// Clears the stored history and the in-memory copy, then hides the list instead of
            	// rebuilding the adapter.
            	helper.clear();
            	mSearchQuery = null;
            	hideListView();
            }
    	});
    	
    	return footerView;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_search, menu);
    	mSearchMenu = menu.findItem(R.id.menu_search);
    	
    	sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE); 
    	// The custom search view becomes the menu item's action view, and the searchable info
    	// links its submissions to the search activity declared for this component.
    	sv = new GroupSearchView(this);
        mSearchMenu.setActionView(sv);	

        sv.setSearchableInfo(sm.getSearchableInfo(getComponentName()));
        sv.setSearchEditViewFocused(true);
        
    	return super.onCreateOptionsMenu(menu);      
	}
	
    /**
     * Builds a SEARCH intent carrying the query as the "query" extra and aims it explicitly at the
     * searchable activity named in sm's info.
     */
    private void launchQuerySearch(String query){
    	String action = "android.intent.action.SEARCH";
    	Intent intent = new Intent(action);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.putExtra("query", query);
        intent.setComponent(sm.getSearchableInfo(getComponentName()).getSearchActivity());
        startActivity(intent);
    }
    
    private void hideListView(){
    	// The null check guards against clearing before init has set actualListView.
    	if(actualListView != null)actualListView.setVisibility(View.GONE);
    }
}
