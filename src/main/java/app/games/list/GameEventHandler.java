/*
 * Reacts to a game event by removing the top fragment and, when the channel is a
 * WebSocketConnector, deciding what comes next. PLAYER_LEFT_GAME and GAME_OVER_WITH_WINNER first
 * send a finish message for gameId. DISCONNECTED closes the connector and unwinds the whole back
 * stack. Every other event, including those two, hands the connector to a new InternetClient and
 * pushes a new games list over the content view. For any other channel type, or null, only the
 * fragment is removed.
 */
package app.games.list;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.game.ui.GameEvent;
import app.game.ui.GameEventListener;
import app.games.list.tls.InternetClient;
import app.games.list.tls.WebSocketConnector;
import app.net.message.GameFinishMessage;
import app.net.session.MessageChannel;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class GameEventHandler implements GameEventListener {
    public final InternetGamesListFragment fragment;
    public final String gameId;

    @Override
    public void onEvent(GameEvent event, MessageChannel channel) {
        Intrinsics.checkNotNullParameter(event, "reason");
        List<Fragment> fragments = fragment.getParentFragmentManager().getFragments();
        Intrinsics.checkNotNullExpressionValue(fragments, "parentFragmentManager.fragments");
        // The last fragment in the manager's list is removed; when the list is empty, nothing is
        // removed.
        Fragment topFragment = (Fragment) CollectionsKt.lastOrNull((List)fragments);
        if (topFragment != null) {
            FragmentManager parentFragmentManager = this.fragment.getParentFragmentManager();
            FragmentTransaction backStackRecord = parentFragmentManager.beginTransaction();
            backStackRecord.remove(topFragment);
            // commitNow applies the removal before the new games list is added below. It carries
            // no back stack entry, which commitNow requires.
            backStackRecord.commitNow();
        }

        WebSocketConnector connector = null;
        if (channel instanceof WebSocketConnector) {
            connector = (WebSocketConnector) channel;
        }
        if (connector != null) {
            final InternetGamesListFragment owner = this.fragment;
            if (event == GameEvent.PLAYER_LEFT_GAME || event == GameEvent.GAME_OVER_WITH_WINNER) {
                GameFinishMessage message = new GameFinishMessage(this.gameId);
                connector.sendMessage(message);
            }

            if (event == GameEvent.DISCONNECTED) {
                connector.close();
                owner.getParentFragmentManager().popBackStack((String)null, 1);
            } else {
                // The same connector is reused. handleConnection runs only while the connector
                // reports connected; otherwise the client just records false.
                final InternetClient newClient = new InternetClient();
                newClient.connector = connector;
                if (connector.getConnected()) {
                    newClient.connectionState.tryEmit(Boolean.TRUE);
                    newClient.handleConnection();
                } else {
                    newClient.connectionState.tryEmit(Boolean.FALSE);
                }

                InternetGamesListFragment gamesList = new InternetGamesListFragment();
                gamesList.session = newClient;

                FragmentManager parentFragmentManager2 = owner.getParentFragmentManager();
                FragmentTransaction backStackRecord = parentFragmentManager2.beginTransaction();
                // Because this transaction has a back stack entry, it is committed with the queued
                // commit rather than commitNow.
                backStackRecord.addToBackStack((String)null);
                backStackRecord.add(android.R.id.content, gamesList);
                backStackRecord.commit();
            }

        }
    }

    public GameEventHandler(final String gameId, InternetGamesListFragment fragment) {
        this.fragment = fragment;
        this.gameId = gameId;
    }
}
