/*
 * Supplies a fixed three-page pager: getItem creates a new Org1Fragment, Org2Fragment or
 * Org3Fragment for positions 0 to 2, and getPageTitle labels them "Org 1" to "Org 3".
 */
package com.quanetix.free;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

    class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0: return new Org1Fragment();

                case 1: return new Org2Fragment();

                case 2: return new Org3Fragment();
            }
            // getCount limits positions to 0 through 2, so this null is reached only for other
            // positions.
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0: return "Org 1";

                case 1: return "Org 2";

                case 2: return "Org 3";
            }
            return null;
        }
    }
