package com.brivirex.billiards.android;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

import app.game.ui.GameFragment;
import app.menu.MainFragment;
import app.games.list.InternetGameRoomClientFragment;
import app.games.list.GameRoomFragment;
import app.games.list.InternetGamesListFragment;

import kotlin.collections.CollectionsKt;

import java.util.List;

/**
 * Back never finishes this activity: it either pops the back stack or moves the whole task to the
 * background.
 */
public final class MainActivity extends FragmentActivity
        implements AndroidFragmentApplication.Callbacks {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A new MainFragment is created on every onCreate, whether or not savedInstanceState is
        // null.
        transaction.replace(android.R.id.content, new MainFragment());
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // When the back stack is empty, Back always falls through to moving the task to the
        // background.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            final List<Fragment> fragmentList = fragmentManager.getFragments();
            final Fragment currentFrag = CollectionsKt.last(fragmentList);
            // On these four screens Back does not pop; the app goes to the background
            // instead.
            if (!(currentFrag instanceof GameFragment ||
                    currentFrag instanceof InternetGamesListFragment ||
                    currentFrag instanceof GameRoomFragment ||
                    currentFrag instanceof InternetGameRoomClientFragment)) {
                fragmentManager.popBackStack();
                return;
            }
        }
        moveTaskToBack(true);
    }

    @Override
    public void exit() {

    }
}
