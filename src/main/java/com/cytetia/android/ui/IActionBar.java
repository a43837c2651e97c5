/*
 * Click handlers for the logo, movies, people and camera action-bar buttons.
 */
package com.cytetia.android.ui;

import android.view.View;

public interface IActionBar {
    public void onLogoClick(View v);
    public void onMoviesClick(View v);
    public void onPeopleClick(View v);
    public void onCameraClick(View v);
}
