/*
 * Builds the drawer's menu as a ListView filled from the navigation_items string array. On a tap
 * it closes the drawer and turns the row position into a call on one of five methods of the host
 * activity, which must implement NavigationDrawerCallbacks. The activity hands over the drawer and
 * its container view through setUp, which has to run before any row is chosen, since selectItem
 * uses both.
 */
package com.caltemex.cypressblebeacon;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The navigation drawer: a list of the app's screens. Choosing an item closes the drawer and
 * calls the matching method on the activity.
 */
public class Navigation extends Fragment {

    /**
     * Rows 0 to 4 call these methods in this order, so the order of the navigation_items array
     * must match.
     */
    public interface NavigationDrawerCallbacks {
        void dgl();
        void menuSet();
        void about();
        void contact();
        void licenses();
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casting the host here makes an activity that lacks the callbacks fail with
        // ClassCastException as soon as the fragment attaches.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_navigation, container, false);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.navigation_items)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return list;
    }

    public void setUp(View fragmentContainerView, DrawerLayout drawerLayout) {
        mFragmentContainerView = fragmentContainerView;
        mDrawerLayout = drawerLayout;
    }

    private void selectItem(int position) {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        // Positions past 4 only close the drawer and call nothing.
        switch (position) {
            case 0:
                mCallbacks.dgl();
                break;
            case 1:
                mCallbacks.menuSet();
                break;
            case 2:
                mCallbacks.about();
                break;
            case 3:
                mCallbacks.contact();
                break;
            case 4:
                mCallbacks.licenses();
                break;
        }
    }
}
