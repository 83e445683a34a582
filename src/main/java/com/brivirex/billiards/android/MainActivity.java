package com.brivirex.billiards.android;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

import e.l.b.a;
import e.l.b.c0;

import app.game.ui.GameFragment;
import app.menu.MainFragment;
import app.games.list.InternetGameRoomClientFragment;
import app.games.list.GameRoomFragment;
import app.games.list.InternetGamesListFragment;

import kotlin.collections.CollectionsKt;

import java.util.List;

/**
 * Back never finishes this activity: it either runs k().W() or moves the whole task to the
 * background.
 */
public final class MainActivity extends e.l.b.o
        implements AndroidFragmentApplication.Callbacks {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final c0 fragmentManager = k();
        final a transaction = new a(fragmentManager);
        // A new MainFragment is created on every onCreate, whether or not savedInstanceState is
        // null.
        transaction.f(android.R.id.content, new MainFragment());
        transaction.h();
    }

    @Override
    public void onBackPressed() {
        final c0 fragmentManager = k();
        // When d is null or empty, Back always falls through to moving the task to the background.
        if (fragmentManager.d != null && fragmentManager.d.size() > 0) {
            final List<Fragment> fragmentList = k().K();
            final Fragment currentFrag = CollectionsKt.last(fragmentList);
            // On these four screens Back does not call W(); the app goes to the background
            // instead.
            if (!(currentFrag instanceof GameFragment ||
                    currentFrag instanceof InternetGamesListFragment ||
                    currentFrag instanceof GameRoomFragment ||
                    currentFrag instanceof InternetGameRoomClientFragment)) {
                k().W();
                return;
            }
        }
        moveTaskToBack(true);
    }

    @Override
    public void exit() {

    }
}
